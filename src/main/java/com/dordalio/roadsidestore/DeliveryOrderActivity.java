/*
 * Runs a delivery ordering screen for one shop. onCreate reads the shop id, shop name and customer
 * coordinates from the intent and the token from SecurePreferences, builds the views in code, then
 * load fetches the shop and its available products on a three-thread pool. render rebuilds the
 * product rows from the in-memory products list on every search keystroke, and Add opens a
 * quantity dialog that writes into cart, after which updateCart refreshes the cart button. The
 * cart button opens checkout, whose dialog passes address and phone to place; place posts a copy
 * of the cart and, on success, clears the cart and shows the totals the server returned. Network
 * work runs on the pool, and view, products and cart changes are posted back with runOnUiThread.
 */
package com.dordalio.roadsidestore;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class DeliveryOrderActivity extends AppCompatActivity {
    /**
     * Shared by the initial load, every product image download and order placement; onDestroy
     * calls shutdownNow, which drops queued tasks and interrupts running ones.
     */
    final ExecutorService net = Executors.newFixedThreadPool(3);
    long shopId;
    /**
     * token is read once in onCreate and defaults to an empty string, which is still sent by req
     * as a "Bearer " header.
     */
    String storeName, token;
    LinearLayout list;
    ProgressBar loading;
    EditText search;
    MaterialButton cartButton;
    /**
     * Replaced wholesale by load; render, updateCart and product all read it, and cart entries
     * whose id is not found here are left out of counts, totals and the checkout summary.
     */
    final List<JSONObject> products = new ArrayList<>();
    // product id -> quantity, in the order items were added
    final LinkedHashMap<Long, Integer> cart = new LinkedHashMap<>();
    /**
     * NaN means no coordinates arrived in the intent; place refuses to order while either value is
     * NaN.
     */
    double customerLat = Double.NaN, customerLon = Double.NaN;

    @Override public void onCreate(Bundle savedInstanceState) {
        // ThemeHelper.apply is called before super.onCreate, so whatever it sets is in place
        // before any view is created.
        ThemeHelper.apply(this); super.onCreate(savedInstanceState);
        // A missing extra gives shopId 0, and requests then go to /api/shops/0.
        shopId = getIntent().getLongExtra("shopId", 0);
        storeName = getIntent().getStringExtra("storeName");
        customerLat = getIntent().getDoubleExtra("customerLatitude", Double.NaN);
        customerLon = getIntent().getDoubleExtra("customerLongitude", Double.NaN);
        token = SecurePreferences.get(this).getString("token", "");
        // build must run first, because load and render use the loading, list and cartButton views
        // it creates.
        build(); load();
    }

    void build() {
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(getColor(R.color.brand_surface));
        LinearLayout header = new LinearLayout(this); header.setGravity(android.view.Gravity.CENTER_VERTICAL);
        header.setPadding(dp(8), dp(8), dp(10), dp(8)); header.setBackgroundColor(getColor(R.color.brand_primary));
        MaterialButton back = new MaterialButton(this); back.setText(""); back.setIconResource(R.drawable.ic_back);
        back.setIconTint(ColorStateList.valueOf(0xffffffff)); back.setCornerRadius(dp(18));
        // The cart lives only in this activity's field, so leaving through back discards it.
        back.setBackgroundTintList(ColorStateList.valueOf(0x26FFFFFF)); back.setOnClickListener(v -> finish());
        header.addView(back, new LinearLayout.LayoutParams(dp(52), dp(52)));
        TextView title = t("Order from " + (storeName == null ? "Store" : storeName), 19, true); title.setTextColor(0xffffffff);
        header.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1)); root.addView(header);
        search = new EditText(this); search.setHint("Search products"); search.setSingleLine(true);
        search.setBackgroundResource(R.drawable.bg_auth_card);
        search.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_search, 0, 0, 0);
        search.setCompoundDrawablePadding(dp(8));
        search.setPadding(dp(14), 0, dp(14), 0);
        LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(52)); sp.setMargins(dp(12), dp(9), dp(12), dp(6));
        root.addView(search, sp);
        loading = new ProgressBar(this); root.addView(loading, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(30)));
        ScrollView scroll = new ScrollView(this); list = new LinearLayout(this); list.setOrientation(LinearLayout.VERTICAL); list.setPadding(dp(12), 0, dp(12), dp(12));
        // Height 0 with weight 1 gives the scroll view all space left between the search box and
        // the cart button.
        scroll.addView(list); root.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        // Stays disabled until updateCart counts at least one item, so checkout cannot be opened
        // from an empty cart.
        cartButton = new MaterialButton(this); cartButton.setText("Cart is empty"); cartButton.setEnabled(false);
        cartButton.setOnClickListener(v -> checkout());
        LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(54)); cp.setMargins(dp(12), dp(5), dp(12), dp(12));
        root.addView(cartButton, cp);
        // Every text change re-runs render with the full text, and render does the trimming and
        // lowercasing.
        search.addTextChangedListener(new TextWatcher() { public void beforeTextChanged(CharSequence s,int a,int b,int c) {} public void onTextChanged(CharSequence s,int a,int b,int c) { render(s.toString()); } public void afterTextChanged(Editable s) {} });
        setContentView(root);
    }

    void load() {
        loading.setVisibility(View.VISIBLE);
        net.execute(() -> {
            try {
                JSONObject shop = new JSONObject(req("GET", "/api/shops/" + shopId, null));
                // optBoolean returns false when the field is missing, so such shops also end in
                // the catch below with this message; render is then never called, so the list
                // stays empty until the user types.
                if (!shop.optBoolean("deliveryAvailable")) throw new IOException("Home delivery is not available");
                JSONArray data = new JSONArray(req("GET", "/api/shops/" + shopId + "/products?availableOnly=true", null));
                // products is swapped on the UI thread, so it is never changed while render is
                // iterating it.
                runOnUiThread(() -> { products.clear();
                    // Array entries that are not JSON objects are skipped.
                    for (int i = 0; i < data.length(); i++) { JSONObject p = data.optJSONObject(i); if (p != null) products.add(p); }
                    loading.setVisibility(View.GONE); render(""); });
            } catch (Exception e) { runOnUiThread(() -> { loading.setVisibility(View.GONE); toast(ApiErrors.message(e)); }); }
        });
    }

    void render(String queryText) {
        // For example "  Milk " becomes "milk"; Locale.US keeps lowercasing independent of the
        // device language.
        String q = queryText == null ? "" : queryText.trim().toLowerCase(Locale.US); list.removeAllViews();
        int rows = 0;
        for (JSONObject p : products) {
            // Products whose availableQuantity is missing, zero or negative are hidden even though
            // the request already asked for available items only.
            if (p.optDouble("availableQuantity", 0) <= 0) continue;
            // A blank query keeps every row; otherwise the query must be a substring of the
            // lowercased name or productCode, so "mi" matches "Milk" and also a code such as
            // "MI-204".
            if (!q.isBlank() && !p.optString("name").toLowerCase(Locale.US).contains(q) && !p.optString("productCode").toLowerCase(Locale.US).contains(q)) continue;
            LinearLayout row = new LinearLayout(this); row.setGravity(android.view.Gravity.CENTER_VERTICAL); row.setPadding(dp(10), dp(9), dp(10), dp(9)); row.setBackgroundResource(R.drawable.bg_auth_card);
            // The storefront icon stays as the placeholder when imageUrl is blank or the download
            // fails.
            ImageView image = new ImageView(this); image.setImageResource(R.drawable.ic_storefront); image.setScaleType(ImageView.ScaleType.CENTER_CROP); row.addView(image, new LinearLayout.LayoutParams(dp(62), dp(62))); String imageUrl = p.optString("imageUrl", ""); if (!imageUrl.isBlank()) loadImage(image, imageUrl);
            // The shown price is effectivePrice, falling back to price; the rating has one
            // decimal, so 3.66 shows as "3.7".
            TextView info=t(p.optString("name")+"\n₹"+p.optString("effectivePrice", p.optString("price"))+" / "+p.optString("unit", "item")+"\n★ "+String.format(Locale.getDefault(),"%.1f",p.optDouble("averageRating",0))+"  •  "+p.optString("monthlyPurchaseCount","0")+" purchased this month",14,true);
            LinearLayout priceColumn=new LinearLayout(this); priceColumn.setOrientation(LinearLayout.VERTICAL); priceColumn.addView(info);
            double discount=p.optDouble("discountPercent",0);
            // Whole discounts drop the decimals, so 15.0 shows "15% OFF" and 12.5 shows "12.5%
            // OFF"; the badge scales between 1 and 1.08 every 850 ms without end, and each render
            // starts new animators for the rows it creates.
            if(discount>0){ TextView badge=t((discount==(long)discount?String.valueOf((long)discount):String.format(Locale.getDefault(),"%.1f",discount))+"% OFF",21,true); badge.setTextColor(0xffffffff); badge.setBackgroundResource(R.drawable.bg_discount_badge); priceColumn.addView(badge,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT)); ObjectAnimator pulse=ObjectAnimator.ofPropertyValuesHolder(badge,PropertyValuesHolder.ofFloat(View.SCALE_X,1f,1.08f),PropertyValuesHolder.ofFloat(View.SCALE_Y,1f,1.08f)); pulse.setDuration(850); pulse.setRepeatMode(ValueAnimator.REVERSE); pulse.setRepeatCount(ValueAnimator.INFINITE); pulse.start(); }
            row.addView(priceColumn, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            MaterialButton add = new MaterialButton(this); add.setText("Add"); add.setAllCaps(false);
            // The lambda captures this row's own product object, which chooseQuantity uses for
            // name, id and stock.
            add.setOnClickListener(v -> chooseQuantity(p)); row.addView(add, new LinearLayout.LayoutParams(dp(70), dp(46)));
            LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); rowParams.setMargins(0, dp(5), 0, dp(5));
            list.addView(row, rowParams); rows++;
        }
        // Shown when no row survives the filters, including when every product is out of stock.
        if (rows == 0) { TextView empty = t("No matching products", 15, false); list.addView(empty); }
    }

    void chooseQuantity(JSONObject p) {
        EditText input = new EditText(this); input.setInputType(InputType.TYPE_CLASS_NUMBER); input.setText("1"); input.setSelectAllOnFocus(true);
        new MaterialAlertDialogBuilder(this).setTitle(p.optString("name")).setMessage("Available: " + p.optString("availableQuantity", "0"))
                .setView(input).setNegativeButton("Cancel", null).setPositiveButton("Add to cart", (d, w) -> {
                    try {
                        int wanted = Integer.parseInt(input.getText().toString());
                        // The check covers what is already in the cart plus the new amount: with 3
                        // in the cart and 5 available, adding 3 gives 6 > 5 and is rejected.
                        int current = cart.getOrDefault(p.optLong("id"), 0);
                        // BigDecimal allows a fractional stock such as "2.5"; a non-numeric
                        // availableQuantity, empty input or a number too large for int throws and
                        // ends in "Enter a valid quantity".
                        if (wanted < 1 || new BigDecimal(current + wanted).compareTo(new BigDecimal(p.optString("availableQuantity", "0"))) > 0) { toast("Requested quantity is not available"); return; }
                        // put overwrites the quantity, and LinkedHashMap keeps the item where it
                        // was first added.
                        cart.put(p.optLong("id"), current + wanted); updateCart();
                    } catch(Exception e) { toast("Enter a valid quantity"); }
                }).show();
    }

    void updateCart() {
        int count = 0; BigDecimal total = BigDecimal.ZERO;
        // Each line adds price × quantity in BigDecimal: effectivePrice "45.50" with quantity 3
        // gives 136.50, and the scale is kept, so the button shows "₹136.50".
        for (Map.Entry<Long,Integer> e : cart.entrySet()) { JSONObject p = product(e.getKey()); if (p == null) continue; count += e.getValue(); total = total.add(new BigDecimal(p.optString("effectivePrice", p.optString("price", "0"))).multiply(new BigDecimal(e.getValue()))); }
        cartButton.setEnabled(count > 0); cartButton.setText(count == 0 ? "Cart is empty" : "View cart • " + count + " items • ₹" + total);
    }

    /**
     * Linear scan that returns the first product with the id, or null if that id is not in the
     * loaded list.
     */
    JSONObject product(long id) { for (JSONObject p : products) if (p.optLong("id") == id) return p; return null; }

    void checkout() {
        LinearLayout box = new LinearLayout(this); box.setOrientation(LinearLayout.VERTICAL); box.setPadding(dp(12), dp(5), dp(12), 0);
        StringBuilder summary = new StringBuilder();
        // Line totals use the same price fallback and multiplication as updateCart.
        for (Map.Entry<Long,Integer> e : cart.entrySet()) { JSONObject p=product(e.getKey()); if(p!=null){ BigDecimal total=new BigDecimal(p.optString("effectivePrice", p.optString("price","0"))).multiply(new BigDecimal(e.getValue())); summary.append(p.optString("name")).append("\nQty: ").append(e.getValue()).append("     Price: ₹").append(total).append("\n\n"); } }
        summary.append("\nPayment: Cash on Delivery");
        // The fee table is fixed text only; the charge actually applied is the deliveryCharge that
        // place reads from the server's reply.
        summary.append("\n\nDelivery charges\nUp to 1 km  ₹40\n1–2 km  ₹60\n2–3 km  ₹80\n3–4 km  ₹100\n4–5 km  ₹120\nOrders beyond 5 km are unavailable.");
        box.addView(t(summary.toString(),14,true));
        TextInputEditText addressInput = input(box, "Delivery address", false);
        TextInputEditText phoneInput = input(box, "Contact mobile number", true);
        // The positive button closes the dialog before place validates, so invalid input gives
        // only a toast and the user must reopen checkout; the cart is kept.
        new MaterialAlertDialogBuilder(this).setTitle("Confirm order").setView(box).setNegativeButton("Cancel", null)
                .setPositiveButton("Place COD order", (d, w) -> place(addressInput.getText() == null ? "" : addressInput.getText().toString(), phoneInput.getText() == null ? "" : phoneInput.getText().toString())).show();
    }

    /**
     * Phone fields use the phone keypad; the address field allows several lines and is at least
     * two lines tall.
     */
    TextInputEditText input(LinearLayout box, String hint, boolean phone) { TextInputLayout layout=new TextInputLayout(this); layout.setHint(hint); layout.setBoxBackgroundMode(TextInputLayout.BOX_BACKGROUND_OUTLINE); TextInputEditText edit=new TextInputEditText(this); edit.setInputType(phone?InputType.TYPE_CLASS_PHONE:InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_FLAG_MULTI_LINE); if(!phone) edit.setMinLines(2); layout.addView(edit); box.addView(layout,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT)); return edit; }

    void place(String address, String phone) {
        // Spaces, brackets and hyphens are removed, so "(012) 345-6789" becomes "0123456789".
        String clean = phone.replaceAll("[\\s()-]","");
        if(Double.isNaN(customerLat)||Double.isNaN(customerLon)){ toast("Current location is required to calculate delivery distance"); return; }
        // Needs a trimmed address of at least 5 characters and an optional "+" followed by 10 to
        // 15 digits; the example above has 10 digits and passes.
        if(address.trim().length()<5||!clean.matches("\\+?[0-9]{10,15}")){ toast("Enter delivery address and valid mobile number"); return; }
        loading.setVisibility(View.VISIBLE);
        // Items go out in the order they were added to the cart, with the quantities as stored
        // when the order is placed.
        LinkedHashMap<Long,Integer> placed=new LinkedHashMap<>(cart);
        // Each cart entry becomes {"productId", "quantity"}, in the order the items were added.
        net.execute(()->{ try{ JSONArray items=new JSONArray(); for(Map.Entry<Long,Integer> e:placed.entrySet()) items.put(new JSONObject().put("productId",e.getKey()).put("quantity",e.getValue()));
            JSONObject order=new JSONObject().put("items",items).put("deliveryAddress",address.trim()).put("contactPhone",clean).put("deliveryLatitude",customerLat).put("deliveryLongitude",customerLon);
            // req throws on any non-2xx status, so created is parsed only from a successful reply.
            JSONObject created=new JSONObject(req("POST","/api/shops/"+shopId+"/delivery-orders",order));
            // The cart is cleared only after the server accepted the order; Done closes the
            // screen.
            runOnUiThread(()->{ loading.setVisibility(View.GONE); cart.clear(); updateCart(); new MaterialAlertDialogBuilder(DeliveryOrderActivity.this).setTitle("Order placed").setMessage(created.optString("orderNumber")+"\n"+"Distance: "+created.optString("distanceKm")+" km\nDelivery: ₹"+created.optString("deliveryCharge")+"\nTotal bill: ₹"+created.optString("total")+"\nPayment: Cash on Delivery").setPositiveButton("Done",(d,w)->finish()).show(); });
        }catch(Exception e){ runOnUiThread(()->{ loading.setVisibility(View.GONE); toast(ApiErrors.message(e)); }); } });
    }

    /**
     * Converts dp to pixels with the screen density: 52 dp at density 2.75 is 143 px.
     */
    int dp(int value){ return Math.round(value * getResources().getDisplayMetrics().density); }
    // Relative image paths are served by the API host; the tag guards against recycled views getting stale images
    void loadImage(ImageView image,String value){ String imageUrl=value.startsWith("/")?"https://market-backend.example"+value:value; image.setTag(imageUrl); net.execute(()->{ try(InputStream stream=new URL(imageUrl).openStream()){ Bitmap bitmap=BitmapFactory.decodeStream(stream); runOnUiThread(()->{ if(imageUrl.equals(image.getTag())&&bitmap!=null) image.setImageBitmap(bitmap); }); }catch(Exception ignored){} }); }
    /**
     * Interrupts pending loads and image downloads once the activity is gone.
     */
    @Override protected void onDestroy(){ super.onDestroy(); net.shutdownNow(); }

    /**
     * Sends the bearer token and a JSON content type on every call; for a status of 300 or more it
     * reads the error stream, and any status outside 200–299 becomes an IOException carrying the
     * response body, or "Order request failed" when the body is blank.
     */
    String req(String method,String path,JSONObject body) throws Exception { HttpURLConnection c=(HttpURLConnection)new URL("https://market-backend.example"+path).openConnection(); c.setRequestMethod(method); c.setConnectTimeout(8000); c.setReadTimeout(12000); c.setRequestProperty("Authorization","Bearer "+token); c.setRequestProperty("Content-Type","application/json"); if(body!=null){ c.setDoOutput(true); try(OutputStream out=c.getOutputStream()){ out.write(body.toString().getBytes(StandardCharsets.UTF_8)); } } int code=c.getResponseCode(); String response=read(code<300?c.getInputStream():c.getErrorStream()); if(code<200||code>=300) throw new IOException(response.isBlank()?"Order request failed":response); return response; }
    /**
     * A null stream yields "" (getErrorStream can return null); otherwise the whole stream is read
     * in 8 KB chunks, decoded as UTF-8 and closed.
     */
    static String read(InputStream in) throws Exception { if(in==null) return ""; ByteArrayOutputStream out=new ByteArrayOutputStream(); byte[] b=new byte[8192]; int n; try(InputStream c=in){ while((n=c.read(b))!=-1) out.write(b,0,n); } return out.toString("UTF-8"); }
    /**
     * Builds a TextView in the app's primary text color with size in sp and 7 dp by 6 dp padding,
     * bold when asked.
     */
    TextView t(String v,int sp,boolean bold){ TextView x=new TextView(this); x.setText(v); x.setTextSize(sp); x.setTextColor(getColor(R.color.text_primary)); if(bold) x.setTypeface(x.getTypeface(), android.graphics.Typeface.BOLD); x.setPadding(dp(7),dp(6),dp(7),dp(6)); return x; }
    /**
     * Uses the long duration, so error messages from the server stay readable.
     */
    void toast(String v){ Toast.makeText(this,v,Toast.LENGTH_LONG).show(); }
}
