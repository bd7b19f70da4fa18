/*
 * Runs a vendor checkout screen where products are added by camera scan or typed code and priced
 * by the server. They collect in an in-memory cart, which is totalled with GST split evenly into
 * CGST and SGST and saved as a server invoice. That invoice is then drawn to a bitmap and handed
 * to the Android print framework. Every network call goes through one single-thread executor,
 * mostly via req, and results return through runOnUiThread, where the cart and views are changed.
 * A code is first offered to the web billing endpoint and only added to the local cart when the
 * reply is not marked routed. Today's invoices can be listed, previewed and reprinted from server
 * data.
 */
package com.dordalio.roadsidestore;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.print.PrintHelper;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.codescanner.GmsBarcodeScannerOptions;
import com.google.mlkit.vision.codescanner.GmsBarcodeScanning;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/** Native vendor billing: builds a cart from product codes and prints invoices saved on the server. */
public class BillingActivity extends AppCompatActivity {
    /**
     * One worker thread serves every network task, so requests run one at a time in submission
     * order; scanned codes are looked up in the order they were read, and onDestroy stops the
     * thread.
     */
    final ExecutorService net = Executors.newSingleThreadExecutor();
    /**
     * The shop fields start from the intent extras and may be replaced by loadStoreIdentity on the
     * worker thread; the preview and the printout read whatever values are current at that moment.
     */
    String token; long shopId; String shopName; String shopAddress; String shopContact;
    /**
     * Keyed by product id, so scanning the same product again raises its quantity instead of
     * adding a row; the linked map keeps first-add order for both the screen rows and the
     * printout. It is only changed on the UI thread.
     */
    final LinkedHashMap<Long, Item> cart = new LinkedHashMap<>();
    /**
     * Kept as fields so render, loadStoreIdentity and loadStoreLogo can update these views after
     * onCreate has returned.
     */
    LinearLayout rows; TextView empty; TextView totals; MaterialButton save; ImageView storeLogo; TextView storeTitle;

    @Override public void onCreate(Bundle b) {
        ThemeHelper.apply(this);
        super.onCreate(b);
        // A missing shopId extra gives 0, which makes loadStoreIdentity skip its request; the
        // other endpoints still receive 0 in their path.
        shopId = getIntent().getLongExtra("shopId", 0);
        shopName = getIntent().getStringExtra("storeName");
        // A null or blank name falls back to a fixed label, so the header and the receipt have a
        // name to draw before the shop record loads.
        if (shopName == null || shopName.isBlank()) shopName = "Vendor Store";
        shopAddress = getIntent().getStringExtra("storeAddress");
        shopContact = getIntent().getStringExtra("storeContact");
        token = SecurePreferences.get(this).getString("token", "");
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL);

        LinearLayout head = new LinearLayout(this); head.setGravity(Gravity.CENTER_VERTICAL);
        head.setPadding(dp(8), dp(8), dp(8), dp(8)); head.setBackgroundColor(getColor(R.color.brand_primary));
        View scan = headerAction(R.drawable.ic_scan, "SCAN");
        // SCAN opens the three-way chooser for scanning, typing or device linking; HISTORY fetches
        // the invoices saved today.
        scan.setOnClickListener(v -> showScanOptions()); head.addView(scan, new LinearLayout.LayoutParams(dp(68), dp(58)));
        View historyButton = headerAction(R.drawable.ic_bill_history, "HISTORY");
        historyButton.setOnClickListener(v -> loadHistory());
        LinearLayout.LayoutParams historyParams = new LinearLayout.LayoutParams(dp(78), dp(58));
        historyParams.setMarginStart(dp(4));
        head.addView(historyButton, historyParams);
        // White-tinted placeholder icon; loadStoreLogo clears the tint and the padding once a real
        // image has been decoded.
        storeLogo = new ImageView(this); storeLogo.setImageResource(R.drawable.ic_storefront);
        storeLogo.setColorFilter(0xffffffff); storeLogo.setBackgroundResource(R.drawable.bg_logo_circle);
        storeLogo.setPadding(dp(9), dp(9), dp(9), dp(9));
        LinearLayout.LayoutParams logoParams = new LinearLayout.LayoutParams(dp(46), dp(46));
        logoParams.setMargins(dp(6), 0, dp(7), 0); head.addView(storeLogo, logoParams);
        storeTitle = text(shopName, 18, true); storeTitle.setTextColor(0xffffffff); storeTitle.setGravity(Gravity.CENTER_VERTICAL);
        storeTitle.setMaxLines(2); head.addView(storeTitle, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        MaterialButton back = new MaterialButton(this); back.setText(""); back.setTextColor(0xffffffff);
        back.setIconResource(R.drawable.ic_back); back.setIconTint(ColorStateList.valueOf(0xffffffff));
        back.setCornerRadius(dp(18)); back.setStrokeWidth(dp(1)); back.setStrokeColor(ColorStateList.valueOf(0x70ffffff));
        back.setBackgroundTintList(ColorStateList.valueOf(0x26ffffff));
        back.setOnClickListener(v -> finish()); head.addView(back, new LinearLayout.LayoutParams(dp(58), dp(54)));
        root.addView(head);

        empty = text("Scan or enter a product code to start billing.", 15, false);
        empty.setPadding(dp(16), dp(14), dp(16), dp(8)); root.addView(empty);
        // The scroll view gets 0 height with weight 1, so it takes whatever space the header,
        // totals and button leave; render rebuilds its rows on every cart change.
        ScrollView scroll = new ScrollView(this); rows = new LinearLayout(this); rows.setOrientation(LinearLayout.VERTICAL);
        rows.setPadding(dp(16), 0, dp(16), 0); scroll.addView(rows); root.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        // Placeholder shown only before the first render, which hides this view and inserts its
        // own summary block right after it.
        totals = text("Subtotal: Rs. 0.00\nCGST: Rs. 0.00   SGST: Rs. 0.00\nTotal: Rs. 0.00", 18, true);
        totals.setPadding(dp(16), dp(8), dp(16), dp(8)); root.addView(totals);
        // Starts disabled; render enables it only while the cart holds items. A tap leads to sale
        // type, then payment mode, then save.
        save = new MaterialButton(this); save.setText("Print Bill"); save.setEnabled(false);
        save.setOnClickListener(v -> choosePaymentMode());
        LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); sp.setMargins(dp(16), 0, dp(16), dp(12));
        root.addView(save, sp); setContentView(root);
        // Called last so storeTitle and storeLogo already exist when the worker posts results
        // back.
        loadStoreIdentity();
    }

    /**
     * Fetches the shop record on its own connection without the bearer header used by req. A
     * non-2xx status or any exception is swallowed and leaves the intent values in place.
     */
    void loadStoreIdentity() {
        if (shopId <= 0) return;
        net.execute(() -> {
            try {
                HttpURLConnection c = (HttpURLConnection) new URL("https://store-api.example/api/shops/" + shopId).openConnection();
                c.setConnectTimeout(8000); c.setReadTimeout(10000);
                // Statuses of 300 and above read the error stream, which may be null; read turns
                // that into an empty body.
                int code = c.getResponseCode(); String body = read(code < 300 ? c.getInputStream() : c.getErrorStream()); c.disconnect();
                if (code < 200 || code >= 300) return;
                JSONObject shop = new JSONObject(body);
                String name = shop.optString("name", "Vendor Store");
                String address = shop.optString("address", "");
                String contact = shop.optString("contactPhone", "");
                String imageUrl = shop.optString("imageUrl", "");
                // Assigned on the worker thread; an absent address or contact becomes blank, which
                // the preview and the printout then leave out.
                shopName = name; shopAddress = address; shopContact = contact;
                runOnUiThread(() -> storeTitle.setText(name));
                // Still on the worker thread, so the blocking image download in loadStoreLogo
                // stays off the UI thread.
                if (!imageUrl.isBlank()) loadStoreLogo(imageUrl);
            } catch (Exception ignored) {}
        });
    }
    /**
     * Builds a vertical header tile with a 21dp white icon over a 9sp white label, used for the
     * SCAN and HISTORY actions.
     */
    View headerAction(int icon, String text) {
        LinearLayout item = new LinearLayout(this); item.setOrientation(LinearLayout.VERTICAL); item.setGravity(Gravity.CENTER);
        item.setBackgroundResource(R.drawable.bg_header_action); item.setPadding(dp(5), dp(4), dp(5), dp(3));
        ImageView img = new ImageView(this); img.setImageResource(icon); img.setColorFilter(0xffffffff);
        item.addView(img, new LinearLayout.LayoutParams(dp(21), dp(21)));
        TextView label = text(text, 9, false); label.setTextColor(0xffffffff); label.setGravity(Gravity.CENTER);
        label.setPadding(0, dp(2), 0, 0); item.addView(label, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)); return item;
    }
    void loadStoreLogo(String url) {
        // Paths starting with "/" are resolved against the API host, for example "/img/a.png"
        // becomes host plus "/img/a.png"; any other value is opened as a full URL.
        try { String full = url.startsWith("/") ? "https://store-api.example" + url : url;
            try (InputStream in = new URL(full).openStream()) { android.graphics.Bitmap bitmap = BitmapFactory.decodeStream(in);
                // BitmapFactory returns null for undecodable data, in which case the placeholder
                // icon stays.
                if (bitmap != null) runOnUiThread(() -> { storeLogo.clearColorFilter(); storeLogo.setPadding(0, 0, 0, 0);
                    storeLogo.setScaleType(ImageView.ScaleType.CENTER_CROP); storeLogo.setClipToOutline(true); storeLogo.setImageBitmap(bitmap); }); } }
        catch (Exception ignored) {}
    }

    void loadHistory() {
        net.execute(() -> {
            try {
                // Any failure, including a non-2xx reply turned into an IOException by req, ends
                // in a toast built by ApiErrors.
                JSONArray invoices = new JSONArray(req("GET", "/api/shops/" + shopId + "/billing/invoices/today", null));
                runOnUiThread(() -> showHistory(invoices));
            } catch (Exception failed) { runOnUiThread(() -> toast(ApiErrors.message(failed))); }
        });
    }

    /**
     * Lists one button per invoice in a scrollable dialog; tapping one loads that invoice and
     * opens its preview.
     */
    void showHistory(JSONArray invoices) {
        LinearLayout content = new LinearLayout(this); content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(dp(12), dp(4), dp(12), dp(4));
        if (invoices.length() == 0) content.addView(text("No bills created today.", 15, false));
        for (int i = 0; i < invoices.length(); i++) {
            JSONObject invoice = invoices.optJSONObject(i);
            MaterialButton button = new MaterialButton(this); button.setAllCaps(false); button.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            // Any fulfillmentType other than HOME_DELIVERY, including a missing one, is labelled
            // counter sale; the total passes through formatAmount, so non-numeric text is shown as
            // sent.
            button.setText(invoice.optString("invoiceNumber") + "  •  " + ("HOME_DELIVERY".equals(invoice.optString("fulfillmentType")) ? "HOME DELIVERY" : "COUNTER SALE")
                    + "\nTotal: Rs. " + formatAmount(invoice.optString("total")));
            // The id is copied into a local per iteration, so each button's listener opens its own
            // invoice.
            long invoiceId = invoice.optLong("id"); button.setOnClickListener(v -> loadInvoice(invoiceId));
            content.addView(button, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        ScrollView scroll = new ScrollView(this); scroll.addView(content);
        new MaterialAlertDialogBuilder(this).setTitle("Today's Bills").setView(scroll)
                .setPositiveButton("Close", null).show();
    }

    void loadInvoice(long invoiceId) {
        net.execute(() -> {
            try {
                JSONObject invoice = new JSONObject(req("GET", "/api/shops/" + shopId + "/billing/invoices/" + invoiceId, null));
                runOnUiThread(() -> showInvoicePreview(invoice));
            } catch (Exception failed) { runOnUiThread(() -> toast(ApiErrors.message(failed))); }
        });
    }

    /**
     * The header uses the activity's current shop fields, not anything stored in the invoice; the
     * payment line shows CASH when paymentMode is absent.
     */
    void showInvoicePreview(JSONObject invoice) {
        LinearLayout preview = new LinearLayout(this); preview.setOrientation(LinearLayout.VERTICAL);
        preview.setPadding(dp(20), dp(18), dp(20), dp(18)); preview.setBackgroundColor(getColor(R.color.brand_card));
        TextView shop = text(shopName, 22, true); shop.setGravity(Gravity.CENTER); preview.addView(shop);
        TextView info = text((shopAddress == null ? "" : shopAddress)
                + (shopContact == null || shopContact.isBlank() ? "" : "\nContact: " + shopContact), 13, false);
        info.setGravity(Gravity.CENTER); preview.addView(info);
        TextView invoiceNo = text("Invoice: " + invoice.optString("invoiceNumber") + "\nPayment: " + invoice.optString("paymentMode", "CASH"), 15, true);
        invoiceNo.setGravity(Gravity.CENTER); preview.addView(invoiceNo);
        preview.addView(text("────────────────────────", 15, false));
        LinearLayout head = new LinearLayout(this);
        // Column weights .46, .14, .18 and .22 add up to 1, so the four columns fill the row
        // width.
        head.addView(cell("PRODUCT", .46f, Gravity.START, true)); head.addView(cell("QTY", .14f, Gravity.CENTER, true));
        head.addView(cell("RATE", .18f, Gravity.END, true)); head.addView(cell("AMOUNT", .22f, Gravity.END, true));
        preview.addView(head);
        JSONArray items = invoice.optJSONArray("items");
        // A missing items array leaves only the column header, followed directly by the totals.
        if (items != null) for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i); LinearLayout row = new LinearLayout(this);
            row.setPadding(0, dp(6), 0, dp(6));
            row.addView(cell(item.optString("productName"), .46f, Gravity.START, false));
            // Quantity is shown as the server's raw string, without formatting.
            row.addView(cell(item.optString("quantity"), .14f, Gravity.CENTER, false));
            row.addView(cell(formatAmount(item.optString("unitPrice")), .18f, Gravity.END, false));
            row.addView(cell(formatAmount(item.optString("lineTotal")), .22f, Gravity.END, false)); preview.addView(row);
        }
        preview.addView(text("────────────────────────", 15, false));
        addPreviewTotal(preview, "Subtotal", invoice.optString("subtotal"), false);
        addPreviewTotal(preview, "CGST", invoice.optString("cgst"), false);
        addPreviewTotal(preview, "SGST", invoice.optString("sgst"), false);
        addPreviewTotal(preview, "TOTAL", invoice.optString("total"), true);
        ScrollView scroll = new ScrollView(this); scroll.addView(preview);
        new MaterialAlertDialogBuilder(this).setTitle("Receipt Preview").setView(scroll)
                .setNegativeButton("Close", null)
                .setPositiveButton("Print", (d, w) -> printHistoryInvoice(invoice)).show();
    }

    /**
     * Adds one label and amount row split 55 to 45, bold for the grand total line.
     */
    void addPreviewTotal(LinearLayout preview, String label, String amount, boolean total) {
        LinearLayout row = new LinearLayout(this);
        row.addView(cell(label, .55f, Gravity.START, total)); row.addView(cell("Rs. " + formatAmount(amount), .45f, Gravity.END, total));
        preview.addView(row);
    }

    /**
     * Parses the server string and formats it with money; text that is not a number, such as
     * "N/A", is returned unchanged.
     */
    String formatAmount(String raw) { try { return money(new BigDecimal(raw)); } catch (Exception ignored) { return raw; } }

    /**
     * Converts server line items into Item objects so the same printReceipt drawing code serves
     * both reprints and new sales. Item reads productName and unitPrice through its fallback
     * chain, and quantity defaults to 1 when absent.
     */
    void printHistoryInvoice(JSONObject invoice) {
        JSONArray source = invoice.optJSONArray("items");
        ArrayList<Item> items = new ArrayList<>();
        if (source != null) for (int i = 0; i < source.length(); i++) {
            JSONObject raw = source.optJSONObject(i); Item item = new Item(raw); item.qty = new BigDecimal(raw.optString("quantity", "1")); items.add(item);
        }
        // Totals on the printout come from the invoice JSON, while each line amount is recomputed
        // from price times quantity.
        printReceipt(invoice, items);
    }

    void showScanOptions() {
        new MaterialAlertDialogBuilder(this).setTitle("Add product or link billing")
                .setItems(new String[]{"Scan products continuously", "Enter product codes continuously", "Link web billing device"}, (d, index) -> {
                    // Index 0 starts the continuous camera loop, 1 opens the typing dialog, and 2
                    // shows a hint and runs a single scan that is read as a pairing code.
                    if (index == 1) enterCode();
                    else if (index == 2) { toast("Open web.store-api.example and scan the QR code"); scan(false); }
                    else scan(true);
                }).show();
    }

    void enterCode() {
        EditText input = new EditText(this);
        input.setHint("Product code, for example AB001");
        input.setSingleLine(true);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        // AllCaps and a 64-character limit apply while typing; the value is upper-cased again with
        // Locale.US so locale casing rules cannot change letters (a Turkish locale would turn i
        // into a dotted capital).
        input.setFilters(new InputFilter[]{new InputFilter.AllCaps(), new InputFilter.LengthFilter(64)});
        input.setPadding(dp(18), dp(8), dp(18), dp(8));
        AlertDialog dialog = new MaterialAlertDialogBuilder(this).setTitle("Enter product codes")
                .setMessage("Add products one by one. This window stays open until you close it.")
                .setView(input)
                .setNegativeButton("Close", null).setPositiveButton("Add", null).create();
        // The Add listener is replaced after the dialog shows, because the button exists only
        // then; the builder's own listener would dismiss the dialog, and this one keeps it open
        // for the next code.
        dialog.setOnShowListener(shown -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            String code = input.getText().toString().trim().toUpperCase(Locale.US);
            if (code.isBlank()) return;
            lookup(code);
            // Clearing and refocusing the field readies it for the next code without reopening the
            // dialog.
            input.setText("");
            input.requestFocus();
        }));
        dialog.show();
    }

    void scan(boolean continuous) {
        // Uses the ML Kit code scanner with every barcode format and auto-zoom enabled.
        GmsBarcodeScannerOptions options = new GmsBarcodeScannerOptions.Builder().setBarcodeFormats(Barcode.FORMAT_ALL_FORMATS).enableAutoZoom().build();
        GmsBarcodeScanning.getClient(this, options).startScan()
                .addOnSuccessListener(barcode -> { String value = barcode.getRawValue();
                    if (value == null || value.isBlank()) { toast("Barcode could not be read. Try again with better light."); return; }
                    // In pairing mode the value never reaches lookup; it either links a device or
                    // shows a toast when no pairing code can be extracted.
                    value = value.trim(); if (!continuous) { String pairCode = pairCode(value); if (pairCode.isBlank()) toast("This is not a RoadsideStore web billing QR code"); else linkWeb(pairCode); return; }
                    // In continuous mode each read is looked up and a new scan is posted on the
                    // main looper 350 ms later; the loop ends only when a scan fails or is closed,
                    // which reaches the failure listener.
                    lookup(value); new Handler(Looper.getMainLooper()).postDelayed(() -> scan(true), 350); })
                .addOnFailureListener(e -> toast("Scanner closed"));
    }
    String pairCode(String value) { try { String query = Uri.parse(value).getQueryParameter("pair"); if (query != null && !query.isBlank()) return query.trim(); } catch (Exception ignored) {}
        String plain = value.trim(); return plain.matches("(?i)[0-9a-f]{36}") ? plain : ""; }
    /**
     * Sends the pairing code with the shop id and reports success or the ApiErrors message in a
     * toast.
     */
    void linkWeb(String pairCode) { net.execute(() -> { try { req("POST", "/api/web-billing/link", new JSONObject().put("pairCode", pairCode).put("shopId", shopId));
            runOnUiThread(() -> toast("Web billing device linked successfully")); } catch (Exception e) { runOnUiThread(() -> toast(ApiErrors.message(e))); } }); }

    /**
     * Null or blank codes are dropped before any request is queued.
     */
    void lookup(String code) {
        if (code == null || code.isBlank()) return;
        net.execute(() -> {
            try {
                JSONObject link = new JSONObject(req("POST", "/api/web-billing/mobile-scans", new JSONObject().put("shopId", shopId).put("code", code)));
                // When the reply says routed, the product went to web billing and the local cart
                // is left alone; a false flag, or any failure of this call, falls through to the
                // local lookup on the same worker thread.
                if (link.optBoolean("routed")) { runOnUiThread(() -> toast("Product sent to web billing")); return; }
            } catch (Exception ignored) { }
            lookupMobile(code);
        });
    }
    /**
     * Performs a blocking request, so it must run on the worker thread; it is only called from
     * lookup's task.
     */
    void lookupMobile(String code) {
        try {
            // The code is URL-encoded so slashes and other reserved characters stay inside one
            // path segment.
            JSONObject fresh = new JSONObject(req("GET", "/api/shops/" + shopId + "/billing/product/" + URLEncoder.encode(code, "UTF-8"), null));
            // Merges by product id: scanning AB001 twice gives one row with quantity 2 rather than
            // two rows.
            runOnUiThread(() -> { long id = fresh.optLong("id"); Item item = cart.get(id); if (item == null) cart.put(id, new Item(fresh)); else item.qty = item.qty.add(BigDecimal.ONE); render(); });
        } catch (Exception e) { runOnUiThread(() -> toast(ApiErrors.message(e))); }
    }

    /**
     * Rebuilds every row from the cart and recomputes all totals; it is called after each cart
     * change, and each row's buttons capture that row's Item.
     */
    void render() {
        rows.removeAllViews(); empty.setVisibility(cart.isEmpty() ? View.VISIBLE : View.GONE);
        if (!cart.isEmpty()) {
            TextView bill = text("BILLING RECEIPT", 19, true); bill.setGravity(Gravity.CENTER); rows.addView(bill);
            LinearLayout head = new LinearLayout(this); head.setPadding(0, dp(8), 0, dp(8));
            head.addView(cell("PRODUCT", .40f, Gravity.START, true)); head.addView(cell("QTY", .22f, Gravity.CENTER, true));
            head.addView(cell("RATE", .18f, Gravity.END, true)); head.addView(cell("AMOUNT", .20f, Gravity.END, true));
            rows.addView(head); View headerLine = new View(this); headerLine.setBackgroundColor(0xffb9c4bd); rows.addView(headerLine, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(1)));
        }
        BigDecimal sub = zero(), cg = zero(), sg = zero();
        for (Item x : cart.values()) {
            // Each line is rounded before GST: price 49.99 with quantity 3 gives 149.97.
            BigDecimal item = x.price.multiply(x.qty).setScale(2, RoundingMode.HALF_UP);
            // Half the rate goes to each of CGST and SGST, hence the division by 200: 149.97 × 18
            // / 200 = 13.4973, rounded HALF_UP to 13.50 for each.
            BigDecimal oneGst = item.multiply(x.gst).divide(new BigDecimal("200"), 2, RoundingMode.HALF_UP);
            sub = sub.add(item); cg = cg.add(oneGst); sg = sg.add(oneGst);
            LinearLayout row = new LinearLayout(this); row.setGravity(Gravity.CENTER_VERTICAL); row.setPadding(0, dp(9), 0, dp(9));
            row.addView(cell(x.name + "\nGST " + x.gst.stripTrailingZeros().toPlainString() + "%", .40f, Gravity.START, false));
            LinearLayout qty = new LinearLayout(this); qty.setGravity(Gravity.CENTER);
            // Minus lowers quantity by one and removes the product when it reaches zero, then
            // rebuilds the list.
            TextView minus = cell("−", 0, Gravity.CENTER, true); minus.setTextSize(21); minus.setOnClickListener(v -> { x.qty = x.qty.subtract(BigDecimal.ONE); if (x.qty.signum() <= 0) cart.remove(x.id); render(); }); qty.addView(minus, new LinearLayout.LayoutParams(dp(28), dp(38)));
            TextView value = cell(x.qty.stripTrailingZeros().toPlainString(), 0, Gravity.CENTER, true); qty.addView(value, new LinearLayout.LayoutParams(dp(35), ViewGroup.LayoutParams.WRAP_CONTENT));
            TextView plus = cell("+", 0, Gravity.CENTER, true); plus.setTextSize(21); plus.setOnClickListener(v -> { x.qty = x.qty.add(BigDecimal.ONE); render(); }); qty.addView(plus, new LinearLayout.LayoutParams(dp(28), dp(38))); row.addView(qty, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, .22f));
            row.addView(cell(money(x.price), .18f, Gravity.END, false)); row.addView(cell(money(item), .20f, Gravity.END, true)); rows.addView(row);
            View itemLine = new View(this); itemLine.setBackgroundColor(0xffe2e8e4); rows.addView(itemLine, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(1)));
        }
        // Total is subtotal plus both halves; with the example line above, 149.97 + 13.50 + 13.50
        // = 176.97.
        BigDecimal gst = cg.add(sg), total = sub.add(gst);
        LinearLayout summary = new LinearLayout(this); summary.setOrientation(LinearLayout.VERTICAL); summary.setPadding(dp(16), dp(10), dp(16), dp(10));
        addTotal(summary, "Subtotal", sub, false); addTotal(summary, "GST", gst, false); addTotal(summary, "CGST", cg, false); addTotal(summary, "SGST", sg, false);
        View line = new View(this); line.setBackgroundColor(0xff809188); summary.addView(line, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(1))); addTotal(summary, "TOTAL AMOUNT", total, true);
        // The summary is placed right after the hidden placeholder; any earlier summary carrying
        // the same tag is removed first, so repeated renders replace it instead of stacking
        // copies.
        totals.setVisibility(View.GONE); LinearLayout parent = (LinearLayout) totals.getParent(); int index = parent.indexOfChild(totals);
        View old = parent.findViewWithTag("receipt_summary"); if (old != null) parent.removeView(old); summary.setTag("receipt_summary"); parent.addView(summary, index + 1);
        // An empty cart disables printing, which also covers the state right after a saved invoice
        // clears the cart.
        save.setEnabled(!cart.isEmpty());
    }

    /**
     * A weight of 0 leaves the layout params to the caller, as the quantity controls do with fixed
     * sizes; bold cells use 13sp and regular ones 14sp.
     */
    TextView cell(String value, float weight, int gravity, boolean bold) { TextView t = text(value, bold ? 13 : 14, bold);
        t.setGravity(gravity | Gravity.CENTER_VERTICAL); if (weight > 0) t.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, weight)); return t; }
    void choosePaymentMode() {
        new MaterialAlertDialogBuilder(this).setTitle("Sale type")
                .setItems(new String[]{"Normal counter sale", "Home delivery"}, (d, which) -> {
                    // Counter sales pass null customer fields, and home delivery first collects
                    // them in deliveryDetails.
                    if (which == 0) paymentFor("WALK_IN", null, null, null); else deliveryDetails();
                }).show();
    }
    /**
     * The three inputs are not checked here; whatever is typed, blank included, is passed on to
     * paymentFor.
     */
    void deliveryDetails() {
        LinearLayout box = new LinearLayout(this); box.setOrientation(LinearLayout.VERTICAL);
        EditText name = new EditText(this); name.setHint("Customer name");
        EditText phone = new EditText(this); phone.setHint("Mobile number"); phone.setInputType(InputType.TYPE_CLASS_PHONE);
        EditText address = new EditText(this); address.setHint("Delivery address"); address.setMinLines(2);
        box.addView(name); box.addView(phone); box.addView(address);
        new MaterialAlertDialogBuilder(this).setTitle("Home delivery details").setView(box).setNegativeButton("Cancel", null)
                .setPositiveButton("Continue", (d, w) -> paymentFor("HOME_DELIVERY", name.getText().toString(), address.getText().toString(), phone.getText().toString())).show();
    }
    void paymentFor(String fulfillment, String customer, String address, String phone) {
        new MaterialAlertDialogBuilder(this).setTitle("Payment mode")
                .setItems(new String[]{"Cash", "UPI"}, (d, which) -> save(which == 1 ? "UPI" : "CASH", fulfillment, customer, address, phone)).show();
    }
    /**
     * The bold variant marks the grand total, with a 19sp amount and larger top padding.
     */
    void addTotal(LinearLayout parent, String label, BigDecimal value, boolean bold) { LinearLayout r = new LinearLayout(this); r.setPadding(0, dp(bold ? 8 : 3), 0, dp(bold ? 5 : 3));
        r.addView(cell(label, .58f, Gravity.START, bold)); TextView amount = cell("Rs. " + money(value), .42f, Gravity.END, bold); if (bold) amount.setTextSize(19); r.addView(amount); parent.addView(r); }

    void handleBillingError(Exception e) {
        String msg = ApiErrors.message(e);
        // A message containing UPGRADE_REQUIRED opens a plan dialog instead of a toast, with the
        // prefix removed: "UPGRADE_REQUIRED: limit reached" becomes "limit reached".
        if (msg.contains("UPGRADE_REQUIRED")) {
            msg = msg.replace("UPGRADE_REQUIRED:", "").trim();
            new MaterialAlertDialogBuilder(this)
                    .setTitle("Upgrade to Growth")
                    .setMessage(msg)
                    .setNegativeButton("Not now", null)
                    .setPositiveButton("View Premium plans", (d, w) -> startActivity(new Intent(this, StoreManagementActivity.class)))
                    .show();
        } else {
            toast(msg);
        }
    }

    void save(String paymentMode, String fulfillment, String customer, String address, String phone) {
        // The button is disabled first to block a second submit while the request runs. It is
        // re-enabled only on failure; on success render() sets it from the now-empty cart. The
        // copied items keep the request and the printout independent of later cart changes on the
        // UI thread.
        save.setEnabled(false); ArrayList<Item> snapshot = new ArrayList<>(); for (Item i : cart.values()) snapshot.add(new Item(i));
        // Runs on the worker thread; the snapshot is read here while the UI thread may already be
        // changing the cart.
        net.execute(() -> { try {
            // Only product ids and quantities are sent, so the server sets prices and totals for
            // the invoice.
            JSONArray items = new JSONArray(); for (Item i : snapshot) items.put(new JSONObject().put("productId", i.id).put("quantity", i.qty));
            // With org.json, putting a null value removes the key, so counter sales send no
            // customer, address or phone fields.
            JSONObject invoice = new JSONObject(req("POST", "/api/shops/" + shopId + "/billing/invoices",
                    new JSONObject().put("items", items).put("paymentMode", paymentMode)
                            .put("fulfillmentType", fulfillment).put("customerName", customer)
                            .put("deliveryAddress", address).put("contactPhone", phone)));
            runOnUiThread(() -> {
                // The printout uses the server's totals with the snapshot's lines, and runs before
                // the cart is cleared.
                printReceipt(invoice, snapshot);
                cart.clear();
                render();
                toast("Invoice saved. Select your Bluetooth printer or Save as PDF.");
            });
        } catch (Exception e) { runOnUiThread(() -> { save.setEnabled(true); handleBillingError(e); }); } });
    }

    /**
     * Draws a receipt 1000 px wide whose height grows 82 px per line. With three items the height
     * is 766; rows sit at y 310, 392 and 474, and the totals follow at 581, 623, 665 and finally
     * 738. Any exception while drawing or printing becomes a toast.
     */
    void printReceipt(JSONObject invoice, List<Item> items) {
        try {
            int width = 1000, rowH = 82, height = 520 + items.size() * rowH;
            android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(width, height, android.graphics.Bitmap.Config.ARGB_8888);
            android.graphics.Canvas c = new android.graphics.Canvas(bitmap); c.drawColor(android.graphics.Color.WHITE);
            android.graphics.Paint p = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG); p.setColor(android.graphics.Color.BLACK); p.setTextAlign(android.graphics.Paint.Align.CENTER);
            p.setTypeface(Typeface.DEFAULT_BOLD); p.setTextSize(44); c.drawText(shopName, width / 2f, 65, p);
            p.setTypeface(Typeface.DEFAULT); p.setTextSize(26); c.drawText(shopAddress == null ? "" : shopAddress, width / 2f, 105, p);
            c.drawText(shopContact == null || shopContact.isBlank() ? "" : "Contact: " + shopContact, width / 2f, 140, p);
            p.setTypeface(Typeface.DEFAULT_BOLD); p.setTextSize(30); c.drawText("Invoice: " + invoice.optString("invoiceNumber"), width / 2f, 190, p);
            p.setStrokeWidth(2); c.drawLine(45, 220, width - 45, 220, p); c.drawLine(45, 226, width - 45, 226, p);
            p.setTextAlign(android.graphics.Paint.Align.LEFT); p.setTextSize(25); c.drawText("PRODUCT", 55, 265, p); c.drawText("QTY", 530, 265, p); c.drawText("RATE", 680, 265, p);
            p.setTextAlign(android.graphics.Paint.Align.RIGHT); c.drawText("AMOUNT", 945, 265, p); int y = 310;
            // The line amount is price times quantity, left unrounded until money rounds it
            // HALF_UP to two places.
            for (Item item : items) { BigDecimal line = item.price.multiply(item.qty);
                // Names longer than 30 characters are cut so they do not run into the QTY column
                // at x 530.
                p.setTypeface(Typeface.DEFAULT); p.setTextAlign(android.graphics.Paint.Align.LEFT); c.drawText(trimPrint(item.name, 30), 55, y, p);
                c.drawText(item.qty.stripTrailingZeros().toPlainString(), 535, y, p); c.drawText(money(item.price), 680, y, p);
                p.setTextAlign(android.graphics.Paint.Align.RIGHT); c.drawText(money(line), 945, y, p); c.drawLine(45, y + 24, width - 45, y + 24, p); y += rowH; }
            y += 25; p.setTypeface(Typeface.DEFAULT); drawReceiptTotal(c, p, "Subtotal", invoice.optString("subtotal"), y); y += 42;
            drawReceiptTotal(c, p, "CGST", invoice.optString("cgst"), y); y += 42;
            drawReceiptTotal(c, p, "SGST", invoice.optString("sgst"), y); y += 25; c.drawLine(500, y, width - 45, y, p); y += 48;
            p.setTypeface(Typeface.DEFAULT_BOLD); p.setTextSize(34); drawReceiptTotal(c, p, "TOTAL", invoice.optString("total"), y);
            // Fit mode scales the whole bitmap onto the page, and monochrome mode suits receipt
            // printers; printBitmap opens the system print flow.
            PrintHelper helper = new PrintHelper(this); helper.setScaleMode(PrintHelper.SCALE_MODE_FIT); helper.setColorMode(PrintHelper.COLOR_MODE_MONOCHROME);
            helper.printBitmap("Invoice " + invoice.optString("invoiceNumber"), bitmap);
        } catch (Exception e) { toast("Invoice saved, but print preview could not open"); }
    }

    /**
     * Formats with exactly two decimals using the en-IN number format after HALF_UP rounding:
     * 1234.5 gives "1,234.50", and 2.345 gives "2.35".
     */
    static String money(BigDecimal value) { java.text.NumberFormat format = java.text.NumberFormat.getNumberInstance(new Locale("en", "IN"));
        format.setMinimumFractionDigits(2); format.setMaximumFractionDigits(2); return format.format(value.setScale(2, RoundingMode.HALF_UP)); }
    /**
     * Scale 2 makes an empty cart's sums print as "0.00".
     */
    static BigDecimal zero() { return new BigDecimal("0.00"); }
    /**
     * Text within the limit is kept as is; longer text keeps max − 1 characters plus an ellipsis,
     * so a 35-character name becomes 29 characters and "…".
     */
    String trimPrint(String value, int max) { return value == null ? "" : value.length() <= max ? value : value.substring(0, max - 1) + "…"; }
    /**
     * Labels start at x 550 and amounts end at x 945; an amount that does not parse as a number is
     * drawn as received.
     */
    void drawReceiptTotal(android.graphics.Canvas c, android.graphics.Paint p, String label, String amount, int y) {
        p.setTextAlign(android.graphics.Paint.Align.LEFT); c.drawText(label, 550, y, p);
        p.setTextAlign(android.graphics.Paint.Align.RIGHT); String value; try { value = money(new BigDecimal(amount)); } catch (Exception ignored) { value = amount; }
        c.drawText("Rs. " + value, 945, y, p);
    }
    /**
     * shutdownNow interrupts the running task and drops any queued ones.
     */
    @Override public void onDestroy() { super.onDestroy(); net.shutdownNow(); }
    /**
     * Converts dp to pixels with rounding: at density 2.75, dp(16) gives 44.
     */
    int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }

    /**
     * Sends JSON with the bearer token to the API host. Any status outside 200–299 throws an
     * IOException carrying the response body, or a fixed message when the body is blank; otherwise
     * it returns the body text.
     */
    String req(String method, String path, JSONObject body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("https://store-api.example" + path).openConnection();
        c.setRequestMethod(method); c.setConnectTimeout(8000); c.setReadTimeout(12000);
        c.setRequestProperty("Authorization", "Bearer " + token); c.setRequestProperty("Content-Type", "application/json");
        if (body != null) { c.setDoOutput(true); try (OutputStream out = c.getOutputStream()) { out.write(body.toString().getBytes(StandardCharsets.UTF_8)); } }
        int code = c.getResponseCode(); String text = read(code < 300 ? c.getInputStream() : c.getErrorStream());
        if (code < 200 || code >= 300) throw new IOException(text.isBlank() ? "Billing request failed" : text); return text;
    }
    /**
     * A null stream, as from getErrorStream, gives an empty string; otherwise the bytes are read
     * fully, the stream is closed, and the result is decoded as UTF-8.
     */
    static String read(InputStream in) throws Exception { if (in == null) return ""; ByteArrayOutputStream out = new ByteArrayOutputStream(); byte[] buf = new byte[8192];
        try (InputStream stream = in) { int n; while ((n = stream.read(buf)) != -1) out.write(buf, 0, n); } return out.toString("UTF-8"); }
    /**
     * Base label helper that sets size in sp, the theme text colour, optional bold and 6dp
     * vertical padding.
     */
    TextView text(String value, int sp, boolean bold) { TextView t = new TextView(this); t.setText(value); t.setTextSize(sp); t.setTextColor(getColor(R.color.text_primary)); if (bold) t.setTypeface(t.getTypeface(), Typeface.BOLD); t.setPadding(0, dp(6), 0, dp(6)); return t; }
    void toast(String value) { Toast.makeText(this, value, Toast.LENGTH_LONG).show(); }
    /**
     * Holds one cart or invoice line. The name comes from name or else productName, the price from
     * effectivePrice, then price, then unitPrice, then 0; gstRate defaults to 0 and qty starts at
     * 1. For example, {"id":7,"productName":"Tea","unitPrice":"10.00"} gives Tea at 10.00 with 0%
     * GST.
     */
    static class Item { long id; String name; BigDecimal price; BigDecimal gst; BigDecimal qty = BigDecimal.ONE; Item(JSONObject o) { id = o.optLong("id"); name = o.optString("name", o.optString("productName")); price = new BigDecimal(o.optString("effectivePrice", o.optString("price", o.optString("unitPrice", "0")))); gst = new BigDecimal(o.optString("gstRate", "0")); }
        /**
         * The copy shares the BigDecimal values, which cannot change; the cart's plus and minus
         * reassign qty on the original object, so a snapshot copy keeps its own quantity.
         */
        Item(Item o) { id = o.id; name = o.name; price = o.price; gst = o.gst; qty = o.qty; } }
}
