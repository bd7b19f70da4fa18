/*
 * A staff screen that lists a shop's delivery orders for a packer or for delivery staff and lets
 * them move each order to its next status. onCreate gets the shop id, role and token from the
 * intent or SecurePreferences, builds the view tree in code, then loads the store name and the
 * orders. Every network call runs on one background executor and posts UI changes back with
 * runOnUiThread. A main-thread Handler reloads the list every ten seconds between onResume and
 * onPause. Each card's button maps the role and the current status to the next status; delivering
 * an online order first asks for an OTP, which is sent with the update.
 */
package com.dordalio.roadsidestore;

import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class OrderStaffActivity extends AppCompatActivity {
    /**
     * The role decides the titles, the button label and the next status; any role other than
     * "PACKER" is treated as delivery staff. The token is an empty string when none is stored.
     */
    long shopId; String role, token; LinearLayout list; ProgressBar loading; TextView title, subtitle, empty;
    /**
     * Store lookup, list loads and status updates run one at a time in the order submitted, so a
     * reload queued after an update sees its result.
     */
    final ExecutorService net = Executors.newSingleThreadExecutor();
    final Handler poller = new Handler(Looper.getMainLooper());
    // Reloads the order list every 10 seconds while the screen is visible.
    final Runnable poll = () -> { load(); poller.postDelayed(this.poll, 10000); };

    @Override protected void onCreate(Bundle s) { ThemeHelper.apply(this); super.onCreate(s);
        // The intent extra wins; otherwise the stored employeeShopId is used, or 0 if that is
        // missing.
        shopId = getIntent().getLongExtra("shopId", SecurePreferences.get(this).getLong("employeeShopId", 0));
        role = getIntent().getStringExtra("staffRole"); if (role == null) role = SecurePreferences.get(this).getString("role", "PACKER");
        // page() must run before load(), because load changes the loading and empty views that
        // page creates.
        token = SecurePreferences.get(this).getString("token", ""); setContentView(page()); loadStore(); load(); }

    /**
     * Builds a coloured header (back button, title and subtitle, Refresh) over a body holding a
     * heading, a spinner, an empty-state label and the scrolling list that render fills.
     */
    View page() { LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(getColor(R.color.brand_surface));
        LinearLayout bar = new LinearLayout(this); bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setPadding(dp(10),dp(9),dp(12),dp(9)); bar.setBackgroundColor(getColor(R.color.brand_primary));
        MaterialButton back = button("", true); back.setIconResource(R.drawable.ic_arrow_back);
        back.setIconTint(ColorStateList.valueOf(0xFFFFFFFF)); back.setOnClickListener(v -> finish());
        bar.addView(back,new LinearLayout.LayoutParams(dp(52),dp(50)));
        LinearLayout text = new LinearLayout(this); text.setOrientation(LinearLayout.VERTICAL);
        // The title starts as a placeholder, which loadStore replaces once it succeeds.
        title = text("Loading store…",20,true,R.color.white); subtitle = text("PACKER".equals(role)?"Packing station":"Delivery station",12,false,R.color.white);
        subtitle.setAlpha(.82f); text.addView(title); text.addView(subtitle);
        LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1); tp.setMarginStart(dp(10)); bar.addView(text,tp);
        MaterialButton refresh = button("Refresh",true); refresh.setOnClickListener(v -> load());
        bar.addView(refresh,new LinearLayout.LayoutParams(dp(84),dp(48))); root.addView(bar);
        LinearLayout page = new LinearLayout(this); page.setOrientation(LinearLayout.VERTICAL); page.setPadding(dp(14),dp(14),dp(14),dp(14));
        page.addView(text("PACKER".equals(role)?"Accepted orders waiting to be packed":"Ready orders waiting for delivery",17,true,R.color.text_primary));
        loading = new ProgressBar(this); page.addView(loading,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,dp(48)));
        empty = text("No orders waiting right now",15,false,R.color.text_secondary); empty.setGravity(Gravity.CENTER);
        empty.setPadding(0,dp(60),0,dp(30)); empty.setVisibility(View.GONE); page.addView(empty);
        ScrollView scroll = new ScrollView(this); list = new LinearLayout(this); list.setOrientation(LinearLayout.VERTICAL);
        // Height 0 with weight 1 lets the scroll area and the page fill the space left below the
        // header.
        scroll.addView(list); page.addView(scroll,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,0,1)); root.addView(page,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,0,1)); return root; }

    /**
     * Fetches the shop by id with no Authorization header. On success the title shows the name, or
     * "Your store" when the field is missing; any failure leaves the placeholder.
     */
    void loadStore(){net.execute(()->{try{HttpURLConnection c=(HttpURLConnection)new URL("https://api.shops.example/api/shops/"+shopId).openConnection();c.setConnectTimeout(9000);c.setReadTimeout(12000);int code=c.getResponseCode();String out=read(code<300?c.getInputStream():c.getErrorStream());c.disconnect();if(code<300){String name=new JSONObject(out).optString("name","Your store");runOnUiThread(()->title.setText(name));}}catch(Exception ignored){}});}
    /**
     * The spinner is shown and the empty label hidden before the request; on failure the empty
     * label is reused to show the message from ApiErrors.message.
     */
    void load(){loading.setVisibility(View.VISIBLE);empty.setVisibility(View.GONE);net.execute(()->{try{JSONArray rows=new JSONArray(req("GET","",null));runOnUiThread(()->render(rows));}catch(Exception e){runOnUiThread(()->{loading.setVisibility(View.GONE);empty.setText(ApiErrors.message(e));empty.setVisibility(View.VISIBLE);});}});}
    /**
     * Old cards are removed on each render, so polling never duplicates them; the empty label
     * shows only when there are zero rows.
     */
    void render(JSONArray rows){loading.setVisibility(View.GONE);list.removeAllViews();empty.setVisibility(rows.length()==0?View.VISIBLE:View.GONE);for(int i=0;i<rows.length();i++)card(rows.optJSONObject(i));}

    /**
     * The status label swaps underscores for spaces, so READY_FOR_DELIVERY shows as "READY FOR
     * DELIVERY". Product names are cut to 18 characters and padded to 19, so the quantity and
     * price columns line up in the monospace font. OFFLINE (counter) orders skip the OTP dialog
     * and go straight to advance.
     */
    void card(JSONObject order){MaterialCardView card=new MaterialCardView(this);card.setCardBackgroundColor(getColor(R.color.brand_card));card.setStrokeColor(getColor(R.color.outline));card.setStrokeWidth(dp(1));card.setRadius(dp(18));card.setCardElevation(dp(2));LinearLayout page=new LinearLayout(this);page.setOrientation(LinearLayout.VERTICAL);page.setPadding(dp(16),dp(14),dp(16),dp(14));LinearLayout top=new LinearLayout(this);TextView number=text(order.optString("orderNumber"),17,true,R.color.text_primary);top.addView(number,new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1));TextView status=text(("OFFLINE".equals(order.optString("source"))?"COUNTER DELIVERY • ":"ONLINE • ")+label(order.optString("status")),12,true,R.color.brand_primary);top.addView(status);page.addView(top);page.addView(text(order.optString("customerName","Customer")+"\n"+order.optString("deliveryAddress")+"\nMobile: "+order.optString("contactPhone"),14,false,R.color.text_secondary));JSONArray items=order.optJSONArray("items");StringBuilder b=new StringBuilder("PRODUCT              QTY       PRICE\n────────────────────────────────\n");if(items!=null)for(int i=0;i<items.length();i++){JSONObject x=items.optJSONObject(i);String name=x.optString("productName");if(name.length()>18)name=name.substring(0,18);b.append(String.format(Locale.US,"%-19s %5s  ₹%s%n",name,x.optString("quantity"),x.optString("lineTotal")));}b.append("────────────────────────────────\nSubtotal: ₹").append(order.optString("subtotal")).append("\nGST: ₹").append(order.optString("gst")).append("\nDelivery (").append(order.optString("distanceKm","0")).append(" km): ₹").append(order.optString("deliveryCharge","0")).append("\nTOTAL BILL: ₹").append(order.optString("total"));TextView detail=text(b.toString(),13,false,R.color.text_primary);detail.setTypeface(Typeface.MONOSPACE);page.addView(detail);String statusValue=order.optString("status");MaterialButton action=button(actionText(statusValue),false);action.setOnClickListener(v->{if("DELIVERED".equals(next(statusValue))&&!"OFFLINE".equals(order.optString("source")))askOtp(order.optLong("id"),action);else advance(order.optLong("id"),next(statusValue),null,action);});page.addView(action,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,dp(50)));card.addView(page);LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);p.setMargins(0,dp(6),0,dp(6));list.addView(card,p);}
    /**
     * Packers always see "Ready for delivery"; delivery staff see "Mark delivered" only for
     * OUT_FOR_DELIVERY and "Start delivery" for any other status.
     */
    String actionText(String status){return "PACKER".equals(role)?"Ready for delivery":("OUT_FOR_DELIVERY".equals(status)?"Mark delivered":"Start delivery");}
    /**
     * Matches actionText case by case: a packer always sends READY_FOR_DELIVERY; delivery staff
     * send DELIVERED from OUT_FOR_DELIVERY, and OUT_FOR_DELIVERY from anything else.
     */
    String next(String status){return "PACKER".equals(role)?"READY_FOR_DELIVERY":("OUT_FOR_DELIVERY".equals(status)?"DELIVERED":"OUT_FOR_DELIVERY");}
    /**
     * The button is disabled during the request to block repeat taps. The body is {"status":
     * next}, plus "otp" when one is given. Success reloads the list, which rebuilds the button;
     * failure enables it again and shows the error.
     */
    void advance(long id,String next,String otp,MaterialButton button){button.setEnabled(false);net.execute(()->{try{JSONObject j=new JSONObject().put("status",next);if(otp!=null)j.put("otp",otp);req("PUT","/"+id+"/status",j);runOnUiThread(()->{Toast.makeText(this,"Order updated",Toast.LENGTH_SHORT).show();load();});}catch(Exception e){runOnUiThread(()->{button.setEnabled(true);Toast.makeText(this,ApiErrors.message(e),Toast.LENGTH_LONG).show();});}});}
    /**
     * The trimmed text is sent as typed; Cancel sends nothing and leaves the button enabled.
     */
    void askOtp(long id,MaterialButton button){EditText e=new EditText(this);e.setInputType(InputType.TYPE_CLASS_NUMBER);e.setHint("6-digit OTP");e.setMaxLines(1);new MaterialAlertDialogBuilder(this).setTitle("Confirm delivery").setMessage("Ask the shopper for the OTP shown in Recent orders.").setView(e).setNegativeButton("Cancel",null).setPositiveButton("Complete",(d,w)->advance(id,"DELIVERED",e.getText().toString().trim(),button)).show();}
    /**
     * A null stream gives an empty string. Bytes are gathered in 4 KB chunks and decoded as UTF-8
     * only at the end, so no multi-byte character is split.
     */
    static String read(InputStream in)throws Exception{if(in==null)return"";ByteArrayOutputStream out=new ByteArrayOutputStream();try(InputStream input=in){byte[] b=new byte[4096];int n;while((n=input.read(b))!=-1)out.write(b,0,n);}return out.toString("UTF-8");}
    /**
     * white = true styles a button for the coloured header: white text, a translucent fill and a
     * faint outline.
     */
    MaterialButton button(String label,boolean white){MaterialButton b=new MaterialButton(this);b.setText(label);b.setAllCaps(false);b.setCornerRadius(dp(15));if(white){b.setTextColor(0xFFFFFFFF);b.setBackgroundTintList(ColorStateList.valueOf(0x26FFFFFF));b.setStrokeColor(ColorStateList.valueOf(0x70FFFFFF));b.setStrokeWidth(dp(1));}return b;}
    /**
     * dp turns density-independent units into pixels, for example 16 at density 2.75 gives 44.
     */
    int dp(int v){return Math.round(v*getResources().getDisplayMetrics().density);} String label(String s){return s.replace('_',' ');}
    /**
     * Polling is cancelled first so no reload is posted after destroy; shutdownNow interrupts
     * queued network work.
     */
    @Override protected void onDestroy(){poller.removeCallbacks(poll);super.onDestroy();net.shutdownNow();}
    /**
     * Polling stops while the screen is not visible.
     */
    @Override protected void onPause(){poller.removeCallbacks(poll);super.onPause();}
    /**
     * Removing before posting means repeated resumes never start a second polling chain; post runs
     * a load straight away.
     */
    @Override protected void onResume(){super.onResume();poller.removeCallbacks(poll);poller.post(poll);}
    /**
     * Every order call goes to this shop's delivery-orders path with the bearer token. A body is
     * written only when one is given. A status outside 200–299 throws an IOException carrying the
     * response body, which callers pass to ApiErrors.message.
     */
    String req(String method,String suffix,JSONObject body)throws Exception{HttpURLConnection c=(HttpURLConnection)new URL("https://api.shops.example/api/shops/"+shopId+"/delivery-orders"+suffix).openConnection();c.setRequestMethod(method);c.setConnectTimeout(9000);c.setReadTimeout(12000);c.setRequestProperty("Authorization","Bearer "+token);c.setRequestProperty("Content-Type","application/json");if(body!=null){c.setDoOutput(true);try(OutputStream o=c.getOutputStream()){o.write(body.toString().getBytes(StandardCharsets.UTF_8));}}int code=c.getResponseCode();String out=read(code<300?c.getInputStream():c.getErrorStream());c.disconnect();if(code<200||code>=300)throw new IOException(out);return out;}
    /**
     * Sizes are in sp, and a small vertical padding spaces stacked labels.
     */
    TextView text(String s,int size,boolean bold,int color){TextView t=new TextView(this);t.setText(s);t.setTextSize(size);t.setTextColor(getColor(color));if(bold)t.setTypeface(t.getTypeface(),Typeface.BOLD);t.setPadding(0,dp(3),0,dp(3));return t;}
}
