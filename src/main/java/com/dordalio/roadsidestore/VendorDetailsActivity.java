/*
 * Shows one store's details and its in-stock products, and lets the customer search them, open a
 * product card, share a product, build a cash-on-delivery cart and place the order. onCreate reads
 * the shop id, an optional product id and the customer coordinates from the intent, wires the
 * buttons and calls load(). load() fetches the shop and its products on a background pool and
 * hands both to render() on the UI thread. render() fills the header and refills allProducts,
 * which renderProducts filters into the list. The cart map is shared by chooseQuantity,
 * updateCartButton, showCart and placeOrder, and a successful order clears it and reloads the
 * store so stock figures refresh.
 */
package com.dordalio.roadsidestore;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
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

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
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
import org.json.JSONException;
import org.json.JSONObject;

public class VendorDetailsActivity extends AppCompatActivity {
    /**
     * A three-thread pool shared by page loads, image downloads, view pings, chat posts and order
     * posts, so several images can download alongside a data request; onDestroy shuts it down.
     */
    private final ExecutorService network = Executors.newFixedThreadPool(3);
    private ProgressBar loading;
    private ImageView storeImage;
    private TextView name, meta, address, delivery, noProducts;
    private LinearLayout products;
    /**
     * shopId is 0 when the intent carries no extra. pendingProductId names a product whose card
     * opens after the first render, and 0 means none.
     */
    private long shopId, pendingProductId;
    /**
     * Store coordinates set by render and used only by navigate. They stay 0.0 before render, and
     * optDouble without a fallback makes them NaN when the response lacks them.
     */
    private double lat, lon;
    /**
     * NaN marks an unknown customer location. It is forwarded as-is to the order screen and left
     * out of the order request.
     */
    private double customerLat = Double.NaN, customerLon = Double.NaN;
    /**
     * shopName keeps "Store" until render replaces it, and it feeds the chat and order intents and
     * the share text. The token is sent as a bearer header on every request.
     */
    private String shopName = "Store", token = "";
    /**
     * Controls whether the Order button and the card's "Add to cart" button appear.
     */
    private boolean deliveryAvailable;
    /**
     * Every product object from the last load, in response order; search re-filters this list
     * without another request.
     */
    private final List<JSONObject> allProducts = new ArrayList<>();
    /**
     * Maps product id to total units. Insertion order makes the cart summary and the order's items
     * list products in the order they were first added.
     */
    private final LinkedHashMap<Long, Integer> cart = new LinkedHashMap<>();

    /**
     * bind() must run before load(), because load() shows the loading view immediately. The token
     * is read first because every request sends it.
     */
    @Override protected void onCreate(Bundle state) {
        ThemeHelper.apply(this); super.onCreate(state);
        setContentView(R.layout.activity_vendor_details);
        shopId = getIntent().getLongExtra("shopId", 0);
        pendingProductId = getIntent().getLongExtra("productId", 0);
        customerLat = getIntent().getDoubleExtra("customerLatitude", Double.NaN);
        customerLon = getIntent().getDoubleExtra("customerLongitude", Double.NaN);
        token = SecurePreferences.get(this).getString("token", "");
        bind();
        findViewById(R.id.vendorBackButton).setOnClickListener(v -> finish());
        findViewById(R.id.vendorNavigateButton).setOnClickListener(v -> navigate());
        findViewById(R.id.vendorCartButton).setOnClickListener(v -> showCart());
        // The coordinates are forwarded even when NaN, so the receiving screen sees the same
        // unknown marker.
        findViewById(R.id.vendorOrderButton).setOnClickListener(v -> startActivity(
                new Intent(this, DeliveryOrderActivity.class)
                        .putExtra("shopId", shopId)
                        .putExtra("storeName", shopName)
                        .putExtra("customerLatitude", customerLat)
                        .putExtra("customerLongitude", customerLon)));
        ((TextInputEditText) findViewById(R.id.vendorProductSearch)).addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s,int a,int b,int c) {}
            // Each keystroke rebuilds the whole product list from allProducts.
            @Override public void onTextChanged(CharSequence s,int a,int b,int c) {renderProducts(s.toString());}
            @Override public void afterTextChanged(Editable s) {}
        });
        findViewById(R.id.vendorChatButton).setOnClickListener(v -> startActivity(
                new Intent(this, ChatActivity.class).putExtra("shopId", shopId).putExtra("shopName", shopName)));
        load();
    }

    private void bind() {
        loading = findViewById(R.id.vendorLoading);
        storeImage = findViewById(R.id.vendorStoreImage);
        name = findViewById(R.id.vendorStoreName); meta = findViewById(R.id.vendorStoreMeta);
        address = findViewById(R.id.vendorStoreAddress); delivery = findViewById(R.id.vendorDeliveryBadge);
        noProducts = findViewById(R.id.vendorNoProducts); products = findViewById(R.id.vendorProductList);
    }

    /**
     * Both GETs run one after the other on a single worker, the shop first and then its available
     * products. render runs only when both succeed. Any failure, whether network, a non-2xx status
     * or unparsable JSON, hides the spinner and shows a toast instead.
     */
    private void load() {
        loading.setVisibility(View.VISIBLE);
        network.execute(() -> {
            try {
                JSONObject shop = new JSONObject(get("/api/shops/" + shopId));
                JSONArray items = new JSONArray(get("/api/shops/" + shopId + "/products?availableOnly=true"));
                // Views may only be touched on the UI thread, so the parsed results are posted
                // back there.
                runOnUiThread(() -> render(shop, items));
            } catch (Exception e) { runOnUiThread(() -> { loading.setVisibility(View.GONE); Toast.makeText(this, "Could not load store details", Toast.LENGTH_LONG).show();});}
        });
    }

    private void render(JSONObject s, JSONArray items) {
        loading.setVisibility(View.GONE);
        // Missing latitude or longitude yields NaN here rather than 0.
        shopName=s.optString("name","Store"); lat=s.optDouble("latitude"); lon=s.optDouble("longitude");
        name.setText(shopName);
        ((TextView)findViewById(R.id.vendorToolbarTitle)).setText(shopName);
        // pretty() turns a category such as "GENERAL_STORE" into "General store". With openNow
        // true and averageRating 4.26, the line reads "General store • Open • ★ 4.3" in a
        // dot-decimal locale.
        meta.setText(pretty(s.optString("category"))+" • "+(s.optBoolean("openNow")?"Open":"Closed")+" • ★ "+String.format(Locale.getDefault(),"%.1f",s.optDouble("averageRating",0)));
        String storeAddress = s.optString("address", "");
        // A blank or missing address falls back to the fixed label.
        address.setText(storeAddress.isBlank() ? "Saved store location" : storeAddress);
        deliveryAvailable = s.optBoolean("deliveryAvailable");
        // Without delivery, the badge lists the payment modes via paymentLabel instead.
        delivery.setText(deliveryAvailable ? "Home delivery available • Cash on Delivery" : paymentLabel(s.optString("paymentModes", "")));
        // The cart button shows only while the cart holds something.
        updateCartButton();
        findViewById(R.id.vendorOrderButton).setVisibility(deliveryAvailable ? View.VISIBLE : View.GONE);
        delivery.setVisibility(View.VISIBLE);
        String image=s.optString("imageUrl",""); if(!image.isBlank()) loadImage(storeImage,image);
        // Clearing first keeps the reload after an order from duplicating products.
        allProducts.clear();
        // Array entries that are not objects are skipped.
        for(int i=0;i<items.length();i++){JSONObject item=items.optJSONObject(i); if(item!=null)allProducts.add(item);}
        renderProducts("");
        // Open the product card requested by the launching intent once
        if(pendingProductId>0){JSONObject target=product(pendingProductId); pendingProductId=0;
            if(target!=null)openProductCard(target);}
    }

    private void renderProducts(String query){
        // A null query counts as empty. Lowercasing with a fixed locale keeps matching independent
        // of device language.
        String q=query==null?"":query.trim().toLowerCase(Locale.US);
        products.removeAllViews(); int shown=0;
        for(JSONObject p:allProducts){
            // Items with zero or missing stock are hidden even though the request already asked
            // for available products only.
            if(p.optDouble("availableQuantity",0)<=0) continue;
            // A product is shown when the query is a substring of its name, product code, category
            // label or subcategory, and skipped only when all four miss.
            if(!q.isBlank()&&!p.optString("name").toLowerCase(Locale.US).contains(q)
                    &&!p.optString("productCode").toLowerCase(Locale.US).contains(q)
                    && !StoreCategories.label(p.optString("category")).toLowerCase(Locale.US).contains(q)
                    && !p.optString("subcategory").toLowerCase(Locale.US).contains(q)) continue;
            addProduct(p); shown++;
        }
        // The empty message depends on whether a query is active; it shows only when no row was
        // added.
        noProducts.setText(q.isBlank()?"No products added yet":"No matching products");
        noProducts.setVisibility(shown==0?View.VISIBLE:View.GONE);
    }

    private void addProduct(JSONObject p) {
        // Passing the parent with attachToRoot false gives the row the list's layout params, and
        // the row is attached explicitly at the end.
        View v=getLayoutInflater().inflate(R.layout.item_vendor_product,products,false);
        ((TextView)v.findViewById(R.id.vendorProductName)).setText(p.optString("name","Product"));
        ((TextView)v.findViewById(R.id.vendorProductPrice)).setText(productListText(p));
        TextView discount=v.findViewById(R.id.vendorProductDiscount);
        showDiscount(discount,p.optDouble("discountPercent",0));
        ImageView image=v.findViewById(R.id.vendorProductImage); String imageUrl=p.optString("imageUrl","");
        if(!imageUrl.isBlank()) loadImage(image,imageUrl);
        v.setClickable(true);
        // Tapping the row opens the card, while the share icon inside it shares directly.
        v.setOnClickListener(open -> openProductCard(p));
        v.findViewById(R.id.vendorProductShare).setOnClickListener(share -> shareProduct(p));
        products.addView(v);
    }

    /**
     * Whole values print without decimals, so 10.0 gives "10% OFF" and 12.5 gives "12.5% OFF". A
     * zero or negative value hides the badge. The animator pulses scale from 1 to 1.09 and alpha
     * from 1 to 0.82 over 850 ms, reversing forever.
     */
    private void showDiscount(TextView view,double value){
        if(value<=0){view.setVisibility(View.GONE);return;}
        view.setText((value==(long)value?String.valueOf((long)value):String.format(Locale.getDefault(),"%.1f",value))+"% OFF");
        view.setVisibility(View.VISIBLE);
        ObjectAnimator discountAnimation = ObjectAnimator.ofPropertyValuesHolder(view,
                PropertyValuesHolder.ofFloat(View.SCALE_X, 1F, 1.09F),
                PropertyValuesHolder.ofFloat(View.SCALE_Y, 1F, 1.09F),
                PropertyValuesHolder.ofFloat(View.ALPHA, 1F, 0.82F));
        discountAnimation.setDuration(850);discountAnimation.setRepeatMode(ValueAnimator.REVERSE);
        discountAnimation.setRepeatCount(ValueAnimator.INFINITE);discountAnimation.start();
    }

    /**
     * Recording the view first increments the local viewCount, so the stats line below already
     * shows the new count.
     */
    private void openProductCard(JSONObject p){
        recordProductView(p);
        // The card is built in code inside a ScrollView so long descriptions can scroll within the
        // dialog.
        ScrollView scroll=new ScrollView(this); LinearLayout box=new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL); box.setPadding(dp(14),dp(8),dp(14),dp(8));
        scroll.addView(box); ImageView image=new ImageView(this);
        image.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,dp(220))); image.setBackgroundResource(R.drawable.bg_category_image);
        image.setScaleType(ImageView.ScaleType.CENTER_CROP); String imageUrl=p.optString("imageUrl","");
        if(!imageUrl.isBlank())loadImage(image,imageUrl); box.addView(image);
        TextView price=new TextView(this);
        // effectivePrice is preferred and falls back to price, then to "0". The discount text is
        // the raw JSON string, so "15" reads "15% off".
        price.setText("₹"+p.optString("effectivePrice",p.optString("price","0"))+" / "+p.optString("unit","item")
                +(p.optDouble("discountPercent",0)>0?"  •  "+p.optString("discountPercent")+"% off":""));
        price.setTextColor(getColor(R.color.brand_primary_dark)); price.setTextSize(20); price.setTypeface(null,Typeface.BOLD);
        price.setPadding(0,dp(12),0,0); box.addView(price);
        // The large pulsing badge appears only for a positive discount.
        if(p.optDouble("discountPercent",0)>0){
            TextView discount=new TextView(this); discount.setTextColor(getColor(R.color.white));
            discount.setTextSize(25); discount.setTypeface(null,Typeface.BOLD);
            discount.setBackgroundResource(R.drawable.bg_discount_badge);
            LinearLayout.LayoutParams badgeParams=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
            badgeParams.setMargins(0,dp(10),0,dp(3)); box.addView(discount,badgeParams);
            showDiscount(discount,p.optDouble("discountPercent",0));
        }
        String description=p.optString("description",""); if(!description.isBlank()){
            TextView desc=new TextView(this);desc.setText(description); desc.setTextColor(getColor(R.color.text_primary));
            desc.setTextSize(15); desc.setPadding(0,dp(8),0,0); box.addView(desc);}
        TextView stats=new TextView(this);
        stats.setText(productStats(p)+purchaseSuffix(p)); stats.setTextColor(getColor(R.color.text_secondary));
        stats.setPadding(0,dp(10),0,0); box.addView(stats);
        MaterialButton share=new MaterialButton(this);
        share.setText("Share product");share.setIconResource(R.drawable.ic_share);share.setAllCaps(false);
        share.setOnClickListener(v->shareProduct(p));box.addView(share,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,dp(50)));
        // Chat opens the chat screen with a draft naming the product already filled in.
        MaterialAlertDialogBuilder dialog=new MaterialAlertDialogBuilder(this).setTitle(p.optString("name","Product details"))
                .setView(scroll).setNegativeButton("Close",null).setNeutralButton("Chat",(d,w)->startActivity(new Intent(this,ChatActivity.class)
                        .putExtra("shopId",shopId).putExtra("shopName",shopName)
                        .putExtra("draft","Regarding "+p.optString("name")+": ")));
        // Without delivery the card offers no way to add to the cart.
        if(deliveryAvailable) dialog.setPositiveButton("Add to cart",(d,w)->chooseQuantity(p));
        dialog.show();
    }

    /**
     * For subcategory "Leafy", effectivePrice "40", unit "kg", no ratings and monthlyPurchaseCount
     * 12, the text is the category label plus " - Leafy", then "₹40 / kg", then "★ New product  •
     * 12 purchased this month".
     */
    private String productListText(JSONObject p) {
        double purchased = p.optDouble("monthlyPurchaseCount", 0);
        String category = StoreCategories.label(p.optString("category", "OTHER"));
        String subcategory = p.optString("subcategory", "");
        String text = category + (subcategory.isBlank() ? "" : " - " + subcategory)
                + "\n₹" + p.optString("effectivePrice", p.optString("price", "0"))
                + " / " + p.optString("unit", "item") + "\n" + productRating(p);
        if (purchased > 0) text += "  •  " + quantityLabel(purchased) + " purchased this month";
        if (p.optDouble("discountPercent", 0) > 0) text += "\n" + p.optString("discountPercent") + "% discount";
        return text;
    }

    /**
     * Products with no ratings show "New product" instead of a 0.0 average.
     */
    private String productRating(JSONObject p) {
        long count = p.optLong("ratingCount", 0);
        return count > 0 ? String.format(Locale.getDefault(), "★ %.1f (%d)",
                p.optDouble("averageRating", 0), count) : "★ New product";
    }

    /**
     * Returns an empty string when there are no purchases this month, so the card adds no blank
     * line.
     */
    private String purchaseSuffix(JSONObject p) {
        double purchased = p.optDouble("monthlyPurchaseCount", 0);
        return purchased > 0 ? "\n" + quantityLabel(purchased) + " purchased this month" : "";
    }

    /**
     * 3.0 becomes "3" and 2.5 stays "2.5", because fractional quantities keep one decimal.
     */
    private static String quantityLabel(double value) {
        return value == (long) value ? String.valueOf((long) value)
                : String.format(Locale.getDefault(), "%.1f", value);
    }

    /**
     * The link carries the shop id and the product id, and the product id becomes 0 when the
     * object lacks one.
     */
    private void shareProduct(JSONObject product) {
        String link = "https://shop-backend.example/open/product/" + shopId
                + "/" + product.optLong("id");
        String text = "Check out " + product.optString("name", "this product")
                + " at " + shopName + " on RoadsideStore\n" + link;
        // The chooser lets the user pick any app that accepts plain text.
        startActivity(Intent.createChooser(new Intent(Intent.ACTION_SEND)
                .setType("text/plain").putExtra(Intent.EXTRA_TEXT, text),
                "Share with friends and family"));
    }

    private void chooseQuantity(JSONObject p){
        // A number-only keyboard, with "1" preselected so typing replaces it.
        EditText input=new EditText(this);input.setInputType(InputType.TYPE_CLASS_NUMBER);input.setText("1");
        input.setSelectAllOnFocus(true);new MaterialAlertDialogBuilder(this).setTitle("Quantity for "+p.optString("name"))
                .setView(input).setNegativeButton("Cancel",null).setPositiveButton("Add",(d,w)->{
                    // Quantity must be at least 1, and together with what the cart already holds
                    // no more than availableQuantity. The comparison uses BigDecimal so fractional
                    // stock such as "2.5" compares exactly. Non-numeric input, or a number past int
                    // range, lands in the catch and shows the invalid-quantity toast.
                    try{int q=Integer.parseInt(input.getText().toString());if(q<1||new BigDecimal(String.valueOf(q+cart.getOrDefault(p.optLong("id"),0))).compareTo(new BigDecimal(p.optString("availableQuantity","0")))>0){Toast.makeText(this,"Quantity is not available",Toast.LENGTH_LONG).show();return;}
                        // Adds to any existing entry. For example, 2 already in the cart plus 3
                        // gives 5, which the check above would reject if availableQuantity were
                        // "4".
                        cart.put(p.optLong("id"),cart.getOrDefault(p.optLong("id"),0)+q);updateCartButton();
                    }catch(Exception e){Toast.makeText(this,"Enter a valid quantity",Toast.LENGTH_LONG).show();}
                }).show();
    }

    /**
     * The label counts units, not products, so 2 of one item and 3 of another read "(5)". The
     * button is hidden while the cart is empty.
     */
    private void updateCartButton(){int total=0;for(int q:cart.values())total+=q;Button button=findViewById(R.id.vendorCartButton);button.setText("Delivery cart ("+total+")");button.setVisibility(total>0?View.VISIBLE:View.GONE);}

    /**
     * A linear scan returning the first product with that id, or null when the last load did not
     * include it.
     */
    private JSONObject product(long id){for(JSONObject p:allProducts)if(p.optLong("id")==id)return p;return null;}

    private void showCart(){
        // An empty cart only toasts and opens no dialog.
        if(cart.isEmpty()){Toast.makeText(this,"Your delivery cart is empty",Toast.LENGTH_SHORT).show();return;}
        LinearLayout box=new LinearLayout(this);box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(dp(14),dp(6),dp(14),dp(4));
        StringBuilder summary=new StringBuilder();BigDecimal total=BigDecimal.ZERO;
        // Cart entries whose product is missing from allProducts are left out of the summary and
        // total, but they stay in the cart map.
        for(Map.Entry<Long,Integer> entry:cart.entrySet()){JSONObject p=product(entry.getKey());if(p==null)continue;
            // BigDecimal keeps the money exact: price "12.50" times 3 gives 37.50.
            BigDecimal line=new BigDecimal(p.optString("effectivePrice",p.optString("price","0"))).multiply(new BigDecimal(entry.getValue()));
            summary.append(p.optString("name")).append(" x ").append(entry.getValue()).append("  ₹").append(line).append("\n");total=total.add(line);
        }
        TextView list=new TextView(this);list.setText(summary+"\nApprox. total before GST: ₹"+total+"\nPayment: Cash on Delivery");
        list.setTextColor(getColor(R.color.text_primary));list.setPadding(0,0,0,dp(8));box.addView(list);
        TextInputLayout addressLayout=new TextInputLayout(this);addressLayout.setHint("Delivery address");
        TextInputEditText address=new TextInputEditText(this);address.setMinLines(2);addressLayout.addView(address);box.addView(addressLayout);
        TextInputLayout phoneLayout=new TextInputLayout(this);phoneLayout.setHint("Contact mobile number");
        TextInputEditText phone=new TextInputEditText(this);phone.setInputType(InputType.TYPE_CLASS_PHONE);phoneLayout.addView(phone);box.addView(phoneLayout);
        // Null editor text is passed on as an empty string, which placeOrder then rejects.
        new MaterialAlertDialogBuilder(this).setTitle("Confirm home delivery").setView(box).setNegativeButton("Cancel",null)
                .setPositiveButton("Place COD order",(d,w)->placeOrder(address.getText()==null?"":address.getText().toString(),phone.getText()!=null?phone.getText().toString():"")).show();
    }

    /**
     * Spaces, parentheses and hyphens are stripped, so "(98765) 43210" becomes "9876543210". That
     * passes as 10 digits, and an optional leading + with up to 15 digits is also allowed. The
     * address must be at least five characters after trimming.
     */
    private void placeOrder(String address,String phone){
        String mobile=phone.replaceAll("[\\s()-]","");
        if(address.trim().length()<5 || !mobile.matches("\\+?[0-9]{10,15}")){Toast.makeText(this,"Enter delivery address and valid mobile number",Toast.LENGTH_LONG).show();return;}
        loading.setVisibility(View.VISIBLE);
        // The copy is what gets sent, so the worker never iterates the cart while the UI thread
        // changes it.
        LinkedHashMap<Long,Integer> placed=new LinkedHashMap<>(cart);
        network.execute(()->{
            try{JSONArray items=new JSONArray();
                for(Map.Entry<Long,Integer>entry:placed.entrySet())items.put(new JSONObject().put("productId",entry.getKey()).put("quantity",entry.getValue()));
                // The body holds items as productId and quantity pairs, the trimmed address and
                // the normalized phone. The response must be a JSON object.
                JSONObject order=new JSONObject(post("/api/shops/"+shopId+"/delivery-orders",new JSONObject().put("items",items).put("deliveryAddress",address.trim()).put("contactPhone",mobile).putOpt("deliveryLatitude",Double.isNaN(customerLat)?null:customerLat).putOpt("deliveryLongitude",Double.isNaN(customerLon)?null:customerLon)));
                // Success clears the cart, updates its button and reloads the store so the
                // remaining stock is refreshed.
                runOnUiThread(()->{loading.setVisibility(View.GONE);cart.clear();updateCartButton();Toast.makeText(this,"Order "+order.optString("orderNumber")+" placed. Pay cash on delivery.",Toast.LENGTH_LONG).show();load();});
            }catch(Exception e){runOnUiThread(()->{loading.setVisibility(View.GONE);Toast.makeText(this,"Could not place order: "+ApiErrors.message(e),Toast.LENGTH_LONG).show();});}
        });
    }

    /**
     * Ids of zero or below are ignored. The local count rises at once, and the POST without a body
     * is fire-and-forget with all errors swallowed.
     */
    private void recordProductView(JSONObject product) {
        long productId = product.optLong("id"); if (productId <= 0) return;
        // put fails only on invalid keys or values, so the exception is ignored.
        try { product.put("viewCount", product.optLong("viewCount") + 1); } catch (JSONException ignored) { }
        network.execute(() -> {
            try { post("/api/shops/" + shopId + "/products/" + productId + "/view", null); } catch (Exception ignored) { }
        });
    }

    /**
     * Returns the view count line followed by the rating line, which reads "No ratings yet" when
     * ratingCount is 0.
     */
    private String productStats(JSONObject product) {
        long rating = product.optLong("ratingCount"); String stars = rating > 0
                ? String.format(Locale.getDefault(), "★ %.1f (%d ratings)", product.optDouble("averageRating", 0), rating)
                : "★ New product • No ratings yet";
        return product.optLong("viewCount") + " product views\n" + stars;
    }

    /**
     * A blank or null question only toasts. Otherwise it posts the question to the shop chat,
     * prefixed with the product name.
     */
    private void sendProductQuestion(JSONObject product, String question) {
        String text = question == null ? "" : question.trim();
        if (text.isBlank()) { Toast.makeText(this, "Type your question first", Toast.LENGTH_LONG).show(); return; }
        loading.setVisibility(View.VISIBLE);
        String message = "Product: " + product.optString("name", "Product") + "\n" + text;
        network.execute(() -> {
            try { post("/api/shops/" + shopId + "/chat", new JSONObject().put("text", message));
                runOnUiThread(() -> { loading.setVisibility(View.GONE); Toast.makeText(this, "Question sent to seller", Toast.LENGTH_LONG).show(); });
            } catch (Exception e) {
                runOnUiThread(() -> { loading.setVisibility(View.GONE); Toast.makeText(this, "Could not send question", Toast.LENGTH_LONG).show(); });
            }
        });
    }

    private void loadImage(ImageView view, String source) {
        // Paths starting with "/" are resolved against the backend host, and full URLs are used as
        // given.
        String url=source.startsWith("/") ? "https://shop-backend.example"+source : source;
        // The tag guards against a late bitmap landing on a view that now shows another URL
        view.setTag(url);
        network.execute(()->{try(InputStream input=new URL(url).openStream()){Bitmap bitmap=BitmapFactory.decodeStream(input);
            // A failed download or an undecodable image leaves the view unchanged. Padding is
            // cleared only when a bitmap actually arrives.
            runOnUiThread(()->{if(url.equals(view.getTag())&&bitmap!=null){view.setPadding(0,0,0,0);view.setImageBitmap(bitmap);}});}catch(Exception ignored){}});
    }

    /**
     * This asks the maps app for walking navigation to the store. If that package cannot handle
     * the intent, it falls back to a web directions URL in any browser.
     */
    private void navigate(){Uri uri=Uri.parse("google.navigation:q="+lat+","+lon+"&mode=w");Intent intent=new Intent(Intent.ACTION_VIEW,uri);intent.setPackage("com.google.android.apps.maps");
        if(intent.resolveActivity(getPackageManager())==null)intent=new Intent(Intent.ACTION_VIEW,Uri.parse("https://www.google.com/maps/dir/?api=1&destination="+lat+","+lon+"&travelmode=walking"));startActivity(intent);}

    /**
     * Uses an 8 s connect and 10 s read timeout. For status 300 and above the error stream is
     * read, and any non-2xx status throws with the code.
     */
    private String get(String path)throws Exception{HttpURLConnection c=(HttpURLConnection)new URL("https://shop-backend.example"+path).openConnection();c.setConnectTimeout(8000);c.setReadTimeout(10000);c.setRequestProperty("Authorization","Bearer "+token);
        int code=c.getResponseCode();String response=read(code<300?c.getInputStream():c.getErrorStream());c.disconnect();if(code<200||code>=300)throw new IOException("HTTP "+code);return response;}

    /**
     * Like get, but as a JSON POST. The body is written only when non-null, and the thrown message
     * includes the response body so error toasts can show it.
     */
    private String post(String path,JSONObject body)throws Exception{HttpURLConnection c=(HttpURLConnection)new URL("https://shop-backend.example"+path).openConnection();c.setRequestMethod("POST");c.setConnectTimeout(8000);c.setReadTimeout(10000);c.setRequestProperty("Authorization","Bearer "+token);c.setRequestProperty("Content-Type","application/json");
        if(body!=null){c.setDoOutput(true);try(OutputStream out=c.getOutputStream()){out.write(body.toString().getBytes(StandardCharsets.UTF_8));}}int code=c.getResponseCode();String response=read(code<300?c.getInputStream():c.getErrorStream());c.disconnect();if(code<200||code>=300)throw new IOException("HTTP "+code+" "+response);return response;}

    /**
     * A null stream, as an error stream can be, yields "". Lines are joined without separators,
     * which is harmless for JSON.
     */
    private static String read(InputStream input)throws IOException{if(input==null)return "";try(BufferedReader reader=new BufferedReader(new InputStreamReader(input,StandardCharsets.UTF_8))){StringBuilder b=new StringBuilder();String line;while((line=reader.readLine())!=null)b.append(line);return b.toString();}}

    /**
     * Turns "CASH,CARD" into "Accepts Cash, Card", and a blank or null value gives "Payment not
     * set".
     */
    static String paymentLabel(String modes){if(modes==null||modes.isBlank())return "Payment not set";return "Accepts "+modes.replace("CASH","Cash").replace("CARD","Card").replace(",",", ");}
    /**
     * Lowercases the value, turns underscores into spaces and capitalizes the first letter; blank
     * or null gives "Store".
     */
    private static String pretty(String value){if(value==null||value.isBlank())return "Store";String s=value.toLowerCase(Locale.ROOT).replace('_',' ');return Character.toUpperCase(s.charAt(0))+s.substring(1);}
    /**
     * Converts dp to pixels, so 14 dp at density 2.0 gives 28 px.
     */
    private int dp(int value){return Math.round(value*getResources().getDisplayMetrics().density);}
    /**
     * shutdownNow interrupts running workers and drops queued ones, so pending downloads and
     * requests stop when the screen closes.
     */
    @Override protected void onDestroy(){super.onDestroy();network.shutdownNow();}
}
