/*
 * Shows every product of one shop in a wide, scrollable price table that can be filtered, edited
 * and given a new barcode. onCreate builds the views, then load() fetches the products on a single
 * background thread and hands them to render() on the UI thread. Tapping a row opens edit(), and
 * scanning opens confirmBarcodeChange(); both end in a PUT through req() and then call load()
 * again, so the table is redrawn from a fresh fetch. All network and image work shares one
 * single-thread executor, which onDestroy shuts down.
 */
package com.dordalio.roadsidestore;

import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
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
import java.nio.charset.StandardCharsets;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProductInventoryActivity extends AppCompatActivity {
    /**
     * One worker thread runs requests and image downloads strictly in submission order, so an
     * image queued before an update delays that update.
     */
    final ExecutorService net = Executors.newSingleThreadExecutor();
    /**
     * Filled and read only on the UI thread; each entry is one product object exactly as the
     * server returned it.
     */
    final List<JSONObject> products = new ArrayList<>();
    /**
     * shopId falls back to 0 and token to an empty string when absent; both are built into every
     * request path and header.
     */
    long shopId; String token, storeName; EditText search; ProgressBar loading; LinearLayout grid;

    @Override public void onCreate(Bundle b) {
        ThemeHelper.apply(this); super.onCreate(b);
        shopId = getIntent().getLongExtra("shopId", 0);
        storeName = getIntent().getStringExtra("storeName");
        token = SecurePreferences.get(this).getString("token", "");
        // build() must run first, because load() and render() use the loading, search and grid
        // views it creates.
        build(); load();
    }

    void build() {
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(getColor(R.color.brand_surface));
        LinearLayout top = new LinearLayout(this); top.setGravity(Gravity.CENTER_VERTICAL); top.setPadding(dp(8), dp(8), dp(10), dp(8));
        top.setBackgroundColor(getColor(R.color.brand_primary));
        // An icon-only round button with a translucent white fill and outline on the coloured bar;
        // the content description gives screen readers a label.
        MaterialButton back = new MaterialButton(this); back.setText("");
        back.setIconResource(R.drawable.ic_back); back.setIconTint(ColorStateList.valueOf(Color.WHITE));
        back.setCornerRadius(dp(18)); back.setStrokeWidth(dp(1));
        back.setStrokeColor(ColorStateList.valueOf(0x70FFFFFF));
        back.setBackgroundTintList(ColorStateList.valueOf(0x26FFFFFF));
        back.setContentDescription("Back");
        back.setOnClickListener(v -> finish());
        top.addView(back, new LinearLayout.LayoutParams(dp(52), dp(52)));
        TextView title = t("All Products", 21, true); title.setTextColor(Color.WHITE);
        top.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        root.addView(top);

        // Each keystroke re-renders the table from the cached list, so filtering never triggers a
        // network call.
        search = new EditText(this); search.setHint("Search by product name or code"); search.setSingleLine(true);
        search.setBackgroundResource(R.drawable.bg_auth_card);
        search.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_search, 0, 0, 0);
        search.setCompoundDrawablePadding(dp(8));
        search.setPadding(dp(14), dp(8), dp(14), dp(8));
        LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(54)); sp.setMargins(dp(12), dp(10), dp(12), dp(8));
        root.addView(search, sp);
        loading = new ProgressBar(this); root.addView(loading, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(32)));

        HorizontalScrollView h = new HorizontalScrollView(this); ScrollView s = new ScrollView(this);
        grid = new LinearLayout(this); grid.setOrientation(LinearLayout.VERTICAL); grid.setPadding(dp(10), dp(4), dp(10), dp(18));
        // The horizontal scroller holds a 710dp-wide area: the columns add up to 685dp
        // (190+85+100+100+90+120), the five dividers to 5dp and the grid padding to 20dp.
        s.addView(grid); h.addView(s, new FrameLayout.LayoutParams(dp(710), ViewGroup.LayoutParams.MATCH_PARENT));
        root.addView(h, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        // Registered after the views exist; typing before the first load finishes shows the
        // empty-result message, since the list is still empty.
        search.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) { render(s.toString()); }
            @Override public void afterTextChanged(Editable s) {}
        });
        setContentView(root);
    }

    void load() {
        loading.setVisibility(View.VISIBLE);
        net.execute(() -> {
            try {
                // availableOnly=false asks for unavailable products too, so the table lists the
                // full inventory.
                JSONArray a = new JSONArray(req("GET", "/api/shops/" + shopId + "/products?availableOnly=false", null));
                runOnUiThread(() -> {
                    // The list is replaced on each load, on the UI thread that render() reads it on,
                    // so rows from an earlier load never linger.
                    products.clear();
                    for (int i = 0; i < a.length(); i++) { JSONObject o = a.optJSONObject(i); if (o != null) products.add(o); }
                    // The current search text is re-applied, so a reload after an edit keeps the
                    // user's filter.
                    loading.setVisibility(View.GONE); render(search.getText().toString());
                });
            } catch (Exception e) { runOnUiThread(() -> { loading.setVisibility(View.GONE); toast(ApiErrors.message(e)); }); }
        });
    }

    void render(String query) {
        // The query is trimmed and lower-cased once; for example " MILK " becomes "milk" and
        // matches a name like "Milk 1L" or a code containing "milk".
        final String q = query == null ? "" : query.trim().toLowerCase(Locale.US);
        // The table is rebuilt from scratch on every call, header included, rather than updated in
        // place.
        grid.removeAllViews();
        // The header row is shaded, and because visible starts at 0 the first data row is shaded
        // too; after that, shading alternates.
        LinearLayout h = row(true);
        addGridCell(h, cell("PRODUCT", 190, true)); addGridCell(h, cell("AVAILABLE", 85, true));
        addGridCell(h, cell("BUY", 100, true)); addGridCell(h, cell("SELL", 100, true));
        addGridCell(h, cell("DISCOUNT", 90, true)); addGridCell(h, cell("PROFIT", 120, true));
        grid.addView(h);
        int visible = 0;
        for (JSONObject p : products) {
            String name = p.optString("name");
            String code = p.optString("productCode");
            // A blank query keeps every product; otherwise a product stays if either its name or
            // its code contains the query.
            if (!q.isBlank()
                    && !name.toLowerCase(Locale.US).contains(q)
                    && !code.toLowerCase(Locale.US).contains(q)) {
                continue;
            }
            BigDecimal buy = decimal(p, "buyingPrice");
            BigDecimal sell = decimal(p, "price");
            BigDecimal effective = decimal(p, "effectivePrice");
            // Profit uses the effective price, not the listed selling price, so a discount lowers
            // it. For example, buy 80 and effective 92 give profit 12, and 12 × 100 / 80 = 15.0%.
            BigDecimal profit = effective.subtract(buy);
            // The percentage is rounded half-up to one decimal; with a buying price of zero or
            // below it is shown as 0 to avoid dividing by zero.
            BigDecimal pct = buy.signum() > 0
                    ? profit.multiply(new BigDecimal("100")).divide(buy, 1, RoundingMode.HALF_UP)
                    : BigDecimal.ZERO;
            LinearLayout r = row(visible++ % 2 == 0);
            addGridCell(r, productCell(p)); addGridCell(r, cell(number(decimal(p, "availableQuantity")), 85, false));
            addGridCell(r, cell("Rs. " + money(buy), 100, false));
            addGridCell(r, cell("Rs. " + money(sell), 100, false));
            addGridCell(r, cell(number(decimal(p, "discountPercent")) + "%", 90, false));
            addGridCell(r, cell("Rs. " + money(profit) + "\n" + number(pct) + "%", 120, true));
            // Each row's listener captures that row's product object, so after a reload the dialog
            // edits the freshly fetched copy.
            r.setOnClickListener(v -> edit(p)); grid.addView(r);

            View gridLine = new View(this); gridLine.setBackgroundColor(0xFF87998E);
            grid.addView(gridLine, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(1)));
        }
        if (visible == 0) grid.addView(t("No matching products found.", 15, false));
    }

    /**
     * Inserts a 1dp vertical divider before every cell except the first, so six cells get five
     * dividers, matching the 5dp allowed for in the scroller width.
     */
    void addGridCell(LinearLayout row, View cell) {
        if (row.getChildCount() > 0) {
            View divider = new View(this);
            divider.setBackgroundColor(0xFFA1AFA7);
            row.addView(divider, new LinearLayout.LayoutParams(dp(1), ViewGroup.LayoutParams.MATCH_PARENT));
        }
        row.addView(cell);
    }

    /**
     * Built at the same 190dp width as the PRODUCT header so the columns line up. The storefront
     * icon stays as a placeholder unless the image download succeeds.
     */
    View productCell(JSONObject p) {
        LinearLayout box = new LinearLayout(this); box.setGravity(Gravity.CENTER_VERTICAL); box.setPadding(dp(4), dp(3), dp(4), dp(3));
        box.setLayoutParams(new LinearLayout.LayoutParams(dp(190), ViewGroup.LayoutParams.WRAP_CONTENT));
        ImageView img = new ImageView(this); img.setScaleType(ImageView.ScaleType.CENTER_CROP); img.setBackgroundResource(R.drawable.bg_category_image); img.setImageResource(R.drawable.ic_storefront);
        box.addView(img, new LinearLayout.LayoutParams(dp(42), dp(42)));
        TextView label = t(p.optString("name") + "\n" + p.optString("productCode"), 11, true); label.setMaxLines(2);
        box.addView(label, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        String url = p.optString("imageUrl", "");
        // A path starting with "/" is prefixed with the same API host that req() uses; any other
        // value is fetched as a full address.
        if (!url.isBlank()) loadImage(img, url.startsWith("/") ? "https://api.shop.example" + url : url);
        return box;
    }

    /**
     * Fields are pre-filled from the loaded product, with "0" for any missing value. The barcode
     * line reads "Not assigned" when the field is JSON null.
     */
    void edit(JSONObject p) {
        LinearLayout box = new LinearLayout(this); box.setOrientation(LinearLayout.VERTICAL); box.setPadding(dp(14), dp(6), dp(14), dp(4));
        TextView barcode = t("Current barcode: " + (p.isNull("barcode") ? "Not assigned" : p.optString("barcode")), 13, true);
        box.addView(barcode);
        MaterialButton scan = new MaterialButton(this); scan.setText("Scan and change barcode"); scan.setAllCaps(false);
        scan.setIconResource(R.drawable.ic_scan); scan.setOnClickListener(v -> scanReplacementBarcode(p));
        box.addView(scan, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        TextInputEditText qty = input(box, "Available quantity", p.optString("availableQuantity", "0"));
        TextInputEditText buy = input(box, "Buying price", p.optString("buyingPrice", "0"));
        TextInputEditText sell = input(box, "Selling price", p.optString("price", "0"));
        TextInputEditText disc = input(box, "Special discount %", p.optString("discountPercent", "0"));
        AlertDialog d = new MaterialAlertDialogBuilder(this).setTitle(p.optString("name", "Edit product")).setView(box)
                .setNegativeButton("Cancel", null).setPositiveButton("Update", null).create();
        // The Update button gets its click handler after the dialog is shown, which replaces the
        // default one that would dismiss the dialog. Invalid input therefore leaves the dialog
        // open, and it closes only after a successful update.
        d.setOnShowListener(x -> d.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            // Quantity allows three decimals and prices two. Only the selling price must be above
            // zero; the other values may be zero.
            BigDecimal q = parse(text(qty), 3, false), bp = parse(text(buy), 2, false), sp = parse(text(sell), 2, true), dc = parse(text(disc), 2, false);
            // parse() does not cap the discount, so the upper limit of 100 is checked here; 100
            // itself is accepted.
            if (q == null || bp == null || sp == null || dc == null || dc.compareTo(new BigDecimal("100")) > 0) { toast("Enter valid quantity, prices and discount between 0 and 100"); return; }
            update(d, p, q, bp, sp, dc);
        }));
        d.show();
    }

    void loadImage(ImageView image, String url) {
        // The tag records which address this view is waiting for, so a late download for an
        // earlier address is discarded.
        image.setTag(url);
        net.execute(() -> {
            try (InputStream in = new URL(url).openStream()) {
                Bitmap bitmap = BitmapFactory.decodeStream(in);
                // The view may have been reused for another product meanwhile
                runOnUiThread(() -> { if (url.equals(image.getTag()) && bitmap != null) image.setImageBitmap(bitmap); });
            } catch (Exception ignored) {}
        });
    }

    void scanReplacementBarcode(JSONObject product) {
        // Any barcode format is accepted, and auto-zoom is enabled for small or distant codes.
        GmsBarcodeScannerOptions options = new GmsBarcodeScannerOptions.Builder()
                .setBarcodeFormats(Barcode.FORMAT_ALL_FORMATS)
                .enableAutoZoom()
                .build();
        GmsBarcodeScanning.getClient(this, options).startScan()
                .addOnSuccessListener(barcode -> confirmBarcodeChange(product, barcode.getRawValue()))
                .addOnFailureListener(error -> toast("Could not scan barcode"));
    }

    void confirmBarcodeChange(JSONObject product, String newBarcode) {
        // An empty or unreadable scan is dropped without any message.
        if (newBarcode == null || newBarcode.isBlank()) return;
        String current = product.optString("barcode", "");
        // The comparison ignores case, so a scan that differs from the current barcode only in
        // letter case is rejected as the same code.
        if (newBarcode.equalsIgnoreCase(current)) {
            toast("This product already has this barcode. Scan another barcode.");
            return;
        }
        new MaterialAlertDialogBuilder(this)
                .setTitle("Change product barcode?")
                .setMessage("Product: " + product.optString("name")
                        + "\nCurrent: " + current
                        + "\nNew: " + newBarcode
                        + "\n\nThe old generated label will become available again.")
                .setNegativeButton("Cancel", null)
                .setPositiveButton("Change", (d, w) -> assignBarcode(product, newBarcode))
                .show();
    }

    /**
     * Sends the product id and the scanned code; on success load() refreshes the table, so the new
     * barcode appears in the edit dialog the next time it is opened.
     */
    void assignBarcode(JSONObject product, String code) {
        loading.setVisibility(View.VISIBLE);
        net.execute(() -> {
            try {
                req("PUT", "/api/shops/" + shopId + "/barcodes/assign",
                        new JSONObject().put("productId", product.getLong("id")).put("code", code));
                runOnUiThread(() -> { loading.setVisibility(View.GONE); toast("Barcode updated"); load(); });
            } catch (Exception e) {
                runOnUiThread(() -> { loading.setVisibility(View.GONE); toast(ApiErrors.message(e)); });
            }
        });
    }

    TextInputEditText input(LinearLayout box, String hint, String value) {
        TextInputLayout layout = new TextInputLayout(this); layout.setHint(hint);
        layout.setBoxBackgroundMode(TextInputLayout.BOX_BACKGROUND_OUTLINE);
        TextInputEditText edit = new TextInputEditText(this);
        // The number keyboard allows a decimal point but no minus sign, although parse() checks
        // the sign anyway.
        edit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        edit.setText(value); layout.addView(edit);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); lp.setMargins(0, dp(7), 0, 0);
        box.addView(layout, lp); return edit;
    }

    void update(AlertDialog dialog, JSONObject p, BigDecimal qty, BigDecimal buy, BigDecimal sell, BigDecimal disc) {
        loading.setVisibility(View.VISIBLE);
        net.execute(() -> {
            try {
                // The PUT carries every product field, not just the edited ones. Untouched fields
                // are copied from the loaded object, with defaults (unit "kg", available true,
                // trending false) where it lacks them; a null description or image URL goes as "".
                JSONObject body = new JSONObject().put("name", p.optString("name")).put("description", p.isNull("description") ? "" : p.optString("description"))
                        .put("price", sell).put("buyingPrice", buy).put("discountPercent", disc)
                        .put("availableQuantity", qty).put("notifyQuantity", decimal(p, "notifyQuantity"))
                        .put("unit", p.optString("unit", "kg")).put("available", p.optBoolean("available", true))
                        .put("imageUrl", p.isNull("imageUrl") ? "" : p.optString("imageUrl")).put("trending", p.optBoolean("trending", false))
                        .put("gstRate", decimal(p, "gstRate"));
                req("PUT", "/api/shops/" + shopId + "/products/" + p.getLong("id"), body);
                // The spinner is not hidden here; it stays visible until the load() that follows
                // hides it.
                runOnUiThread(() -> { dialog.dismiss(); toast("Product updated"); load(); });
            } catch (Exception e) { runOnUiThread(() -> { loading.setVisibility(View.GONE); toast(ApiErrors.message(e)); }); }
        });
    }

    /**
     * A missing field reads as "0", and any text BigDecimal cannot parse falls back to zero, so a
     * bad value never breaks the table.
     */
    static BigDecimal decimal(JSONObject p, String field) {
        try { return new BigDecimal(p.optString(field, "0")); } catch (Exception ignored) { return BigDecimal.ZERO; }
    }

    /**
     * Always shows exactly two decimals, grouped per the en-IN locale, so 5 becomes "5.00".
     */
    static String money(BigDecimal v) { NumberFormat f = NumberFormat.getNumberInstance(new Locale("en", "IN")); f.setMinimumFractionDigits(2); f.setMaximumFractionDigits(2); return f.format(v); }
    /**
     * Drops trailing zeros without switching to exponent form: 12.50 shows as "12.5" and 100 stays
     * "100".
     */
    static String number(BigDecimal v) { return v.stripTrailingZeros().toPlainString(); }
    /**
     * A comma is read as a decimal point, so "12,5" parses as 12.5. It returns null for text that
     * is not a number, a wrong sign, or too many decimals, so "1.234" fails as a price with scale
     * 2. An empty field throws and therefore also returns null.
     */
    static BigDecimal parse(String s, int scale, boolean positive) { try { BigDecimal v = new BigDecimal(s.replace(',', '.')); return (positive ? v.signum() > 0 : v.signum() >= 0) && v.scale() <= scale ? v : null; } catch (Exception ignored) { return null; } }
    static String text(EditText e) { return e.getText() == null ? "" : e.getText().toString().trim(); }
    TextView cell(String s, int w, boolean heading) { TextView c = t(s, 11, heading); c.setGravity(Gravity.CENTER_VERTICAL); c.setPadding(dp(5), dp(3), dp(5), dp(3)); c.setLayoutParams(new LinearLayout.LayoutParams(dp(w), ViewGroup.LayoutParams.WRAP_CONTENT)); return c; }
    /**
     * Converts density-independent units to pixels for the current screen; for example, 10 at
     * density 2.0 gives 20 pixels.
     */
    int dp(int v) { return Math.round(v * getResources().getDisplayMetrics().density); }

    /**
     * shutdownNow interrupts the running task and drops queued ones, so pending loads, updates and
     * images are abandoned when the screen closes.
     */
    @Override protected void onDestroy() { super.onDestroy(); net.shutdownNow(); }

    /**
     * Every call sends the bearer token and a JSON content type. A body is written only when one
     * is given, so the GET sends none.
     */
    String req(String method, String path, JSONObject body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("https://api.shop.example" + path).openConnection();
        // A slow server fails after 8 seconds while connecting or 12 seconds while reading; the
        // exception reaches the caller's catch block.
        c.setRequestMethod(method); c.setConnectTimeout(8000); c.setReadTimeout(12000);
        c.setRequestProperty("Authorization", "Bearer " + token); c.setRequestProperty("Content-Type", "application/json");
        if (body != null) { c.setDoOutput(true); try (OutputStream o = c.getOutputStream()) { o.write(body.toString().getBytes(StandardCharsets.UTF_8)); } }
        // The success stream is read only below 300; for any other code the error stream is read,
        // so the server's error text can become the exception message.
        int code = c.getResponseCode(); String text = read(code < 300 ? c.getInputStream() : c.getErrorStream());
        // Any code outside 200–299, including redirects, throws; an empty error body is replaced
        // by a generic message.
        if (code < 200 || code >= 300) throw new IOException(text.isBlank() ? "Product request failed" : text);
        return text;
    }

    static String read(InputStream in) throws Exception {
        // The error stream can be null when the server sends no body, and that case reads as an
        // empty string.
        if (in == null) return "";
        ByteArrayOutputStream out = new ByteArrayOutputStream(); byte[] data = new byte[8192]; int n;
        // Reads in 8 KB chunks until end of stream, and try-with-resources closes the stream even
        // if a read fails.
        try (InputStream i = in) { while ((n = i.read(data)) != -1) out.write(data, 0, n); }
        return out.toString("UTF-8");
    }

    /**
     * Rows centre their cells vertically so a two-line cell, such as the profit cell, does not
     * misalign its neighbours.
     */
    LinearLayout row(boolean shaded) { LinearLayout l = new LinearLayout(this); l.setGravity(Gravity.CENTER_VERTICAL); l.setPadding(0, dp(3), 0, dp(3)); if (shaded) l.setBackgroundColor(getColor(R.color.table_stripe)); return l; }
    /**
     * All table and dialog text goes through here, so the colour, padding and bold style stay
     * uniform.
     */
    TextView t(String s, int sp, boolean bold) { TextView x = new TextView(this); x.setText(s); x.setTextSize(sp); x.setTextColor(getColor(R.color.text_primary)); if (bold) x.setTypeface(x.getTypeface(), Typeface.BOLD); x.setPadding(dp(8), dp(7), dp(8), dp(7)); return x; }
    void toast(String s) { Toast.makeText(this, s, Toast.LENGTH_LONG).show(); }
}
