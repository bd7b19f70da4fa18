/*
 * The shopper's main screen has a header with a greeting, Orders and Profile, a search point that
 * can be changed, text and category filters, and a list of nearby stores. load sends the point, a
 * fixed 10 km radius, the category value and the query to the nearby-shops endpoint on a single
 * background executor. It hands the parsed StoreItems to StoreAdapter, which calls back through
 * the Actions methods here. The search point lives in the session store and is updated from
 * LocationPickerActivity's result. onResume refreshes the Orders label by comparing order update
 * times with the mark that RecentOrdersActivity writes.
 */
package com.dordalio.roadsidestore;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/** The shopper's home: stores near the search point, filtered by text and category. */
public class HomeActivity extends AppCompatActivity implements StoreAdapter.Actions {
    /**
     * RecentOrdersActivity stores, and this screen reads, the newest order update time already
     * seen under this key.
     */
    static final String ORDERS_MARK = "deliveryOrders";
    final ExecutorService net = Executors.newSingleThreadExecutor();
    StoreAdapter adapter; EditText search; AutoCompleteTextView category; TextView point, empty; MaterialButton orders;
    /**
     * The current search point in degrees; every nearby query and the point label use it.
     */
    double lat, lon;
    ActivityResultLauncher<Intent> picker;

    @Override protected void onCreate(Bundle b) {
        ThemeHelper.apply(this); super.onCreate(b);
        // The search point is kept in the session store; the picker's default point until one is chosen.
        lat = Double.parseDouble(SecurePreferences.get(this).getString("searchLatitude", "19.0760"));
        lon = Double.parseDouble(SecurePreferences.get(this).getString("searchLongitude", "72.8777"));
        // Registration happens during onCreate because the Activity Result API requires it before
        // the activity is started; the callback runs when the picker returns.
        picker = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            // A cancelled picker, or one that returns no data, leaves the point unchanged.
            if (result.getResultCode() != RESULT_OK || result.getData() == null) return;
            // A missing extra falls back to the current value, so only the coordinates actually
            // returned change.
            lat = result.getData().getDoubleExtra(LocationPickerActivity.EXTRA_LATITUDE, lat);
            lon = result.getData().getDoubleExtra(LocationPickerActivity.EXTRA_LONGITUDE, lon);
            // The new point is saved before reloading, so it survives leaving and reopening the
            // screen.
            SecurePreferences.get(this).edit().putString("searchLatitude", String.valueOf(lat)).putString("searchLongitude", String.valueOf(lon)).apply();
            showPoint(); load();
        });
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(getColor(R.color.brand_surface));
        LinearLayout bar = new LinearLayout(this); bar.setGravity(Gravity.CENTER_VERTICAL); bar.setBackgroundColor(getColor(R.color.brand_primary));
        bar.setPadding(dp(14), dp(10), dp(10), dp(10));
        TextView greeting = ScreenKit.text(this, "Hello, " + SecurePreferences.get(this).getString("name", "Neighbour"), 20, true);
        greeting.setTextColor(0xFFFFFFFF); bar.addView(greeting, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        // Opening RecentOrdersActivity moves the seen mark forward, and onResume recounts against
        // the new mark after returning.
        orders = ScreenKit.button(this, "Orders"); orders.setOnClickListener(v -> startActivity(new Intent(this, RecentOrdersActivity.class)));
        bar.addView(orders);
        MaterialButton profile = ScreenKit.button(this, "Profile"); profile.setOnClickListener(v -> startActivity(new Intent(this, ProfileActivity.class)));
        bar.addView(profile); root.addView(bar);
        LinearLayout filters = new LinearLayout(this); filters.setOrientation(LinearLayout.VERTICAL); filters.setPadding(dp(12), dp(6), dp(12), 0);
        LinearLayout where = new LinearLayout(this); where.setGravity(Gravity.CENTER_VERTICAL);
        point = ScreenKit.text(this, "", 13, false); where.addView(point, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        MaterialButton change = ScreenKit.button(this, "Change location");
        // The picker is given the current point as its start and the mode value "search".
        change.setOnClickListener(v -> picker.launch(new Intent(this, LocationPickerActivity.class).putExtra(LocationPickerActivity.EXTRA_MODE, "search")
                .putExtra(LocationPickerActivity.EXTRA_LATITUDE, lat).putExtra(LocationPickerActivity.EXTRA_LONGITUDE, lon)));
        where.addView(change); filters.addView(where);
        search = ScreenKit.field(this, filters, "Search stores or products", InputType.TYPE_CLASS_TEXT);
        search.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        // The keyboard's search action reloads and reports the action as handled.
        search.setOnEditorActionListener((v, action, e) -> { load(); return true; });
        category = new AutoCompleteTextView(this); category.setHint("All categories");
        StoreCategories.bindCategory(this, category);
        // A tap shows the whole list afresh; the field stays editable, so emptying it goes back to all categories.
        category.setOnClickListener(v -> { StoreCategories.bindCategory(this, category); category.showDropDown(); });
        // Gaining focus, for example by tabbing, becomes the same click, so the dropdown opens
        // either way.
        category.setOnFocusChangeListener((v, focused) -> { if (focused) v.performClick(); });
        // Choosing an entry reloads at once; typing in the field alone does not.
        category.setOnItemClickListener((parent, v, position, id) -> load());
        filters.addView(category, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        MaterialButton go = ScreenKit.button(this, "Search"); go.setOnClickListener(v -> load()); filters.addView(go);
        root.addView(filters);
        // This label is shown only when a load returns no stores, and each successful load sets it
        // again.
        empty = ScreenKit.text(this, "No stores near this location", 15, false); empty.setGravity(Gravity.CENTER); empty.setVisibility(View.GONE);
        root.addView(empty);
        RecyclerView list = new RecyclerView(this); list.setLayoutManager(new LinearLayoutManager(this));
        adapter = new StoreAdapter(this, this); list.setAdapter(adapter);
        // Zero height with weight 1 lets the list fill the space left under the filters.
        root.addView(list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(root); showPoint(); load();
    }

    /**
     * Locale.US keeps a dot as the decimal point; a latitude of 19.076 shows as 19.0760.
     */
    void showPoint() { point.setText(String.format(Locale.US, "Stores near %.4f, %.4f", lat, lon)); }

    void load() {
        // Both filters are read here on the UI thread, before the request moves to the background.
        String q = search.getText().toString().trim();
        // An empty category field means all categories.
        String cat = category.getText().toString().isBlank() ? "" : StoreCategories.valueForLabel(category.getText().toString());
        net.execute(() -> {
            try {
                // %f with Locale.US writes six decimals with a dot, so 19.076 becomes 19.076000.
                // The category and query are URL-encoded, and an empty one gives an empty
                // parameter.
                JSONArray rows = new JSONArray(ScreenKit.call(this, "GET", String.format(Locale.US, "/api/shops/nearby?latitude=%f&longitude=%f&radiusKm=10", lat, lon)
                        + "&category=" + URLEncoder.encode(cat, "UTF-8") + "&q=" + URLEncoder.encode(q, StandardCharsets.UTF_8.name()), null));
                List<StoreItem> stores = new ArrayList<>();
                // getJSONObject throws on an entry that is not an object, which ends the load with
                // the error toast.
                for (int i = 0; i < rows.length(); i++) stores.add(new StoreItem(rows.getJSONObject(i)));
                // The query goes to the adapter along with the list. A failed load leaves the old
                // list and the empty label as they were.
                runOnUiThread(() -> { adapter.submit(stores, q); empty.setVisibility(stores.isEmpty() ? View.VISIBLE : View.GONE); });
            } catch (Exception e) { runOnUiThread(() -> toast(ApiErrors.message(e))); }
        });
    }

    @Override protected void onResume() { super.onResume(); countOrderChanges(); }

    /** Orders whose last change is newer than the mark RecentOrdersActivity sets. */
    void countOrderChanges() {
        // The mark is read on the UI thread before the request, so the count compares against the
        // mark as it was when the screen resumed. Any failure in the request is ignored, and the
        // label keeps its last text.
        long mark = ReadState.getLong(this, ORDERS_MARK);
        net.execute(() -> {
            try {
                JSONArray rows = new JSONArray(ScreenKit.call(this, "GET", "/api/delivery-orders/mine", null));
                int changed = 0;
                // Counts the orders updated after the mark; with a mark of 1000 and updatedAt
                // values of 900, 1200 and 1500, the label reads "Orders (2)".
                for (int i = 0; i < rows.length(); i++) if (rows.getJSONObject(i).optLong("updatedAt") > mark) changed++;
                // changed is modified in the loop, so the lambda needs this final copy.
                int count = changed;
                runOnUiThread(() -> orders.setText(count > 0 ? "Orders (" + count + ")" : "Orders"));
            } catch (Exception ignored) {}
        });
    }

    @Override public void onViewProducts(StoreItem store) {
        // The search point goes along as the customer's location for the details screen.
        startActivity(new Intent(this, VendorDetailsActivity.class).putExtra("shopId", store.id)
                .putExtra("customerLatitude", lat).putExtra("customerLongitude", lon));
    }

    @Override public void onDirections(StoreItem store) { StoreAdapter.openDirections(this, store); }

    @Override public void onProductViewed(StoreItem store, StoreItem.ProductItem product) {
        // The view is reported without any change to the screen, and a failure is dropped.
        net.execute(() -> { try { ScreenKit.call(this, "POST", "/api/shops/" + store.id + "/products/" + product.id + "/view", null); } catch (Exception ignored) {} });
    }

    @Override public void onMeetRequest(StoreItem store) {
        net.execute(() -> {
            try {
                // The body is an empty JSON object, and the toast appears only once the server has
                // accepted the request.
                ScreenKit.call(this, "POST", "/api/shops/" + store.id + "/meet-requests", new JSONObject());
                runOnUiThread(() -> toast("Meet request sent to " + store.name));
            } catch (Exception e) { runOnUiThread(() -> toast(ApiErrors.message(e))); }
        });
    }

    int dp(int v) { return ScreenKit.dp(this, v); }
    void toast(String s) { Toast.makeText(this, s, Toast.LENGTH_LONG).show(); }

    /**
     * The adapter is released before the activity is torn down; shutdownNow then drops any request
     * still waiting.
     */
    @Override protected void onDestroy() { adapter.release(); super.onDestroy(); net.shutdownNow(); }
}
