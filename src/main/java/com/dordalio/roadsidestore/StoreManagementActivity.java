/*
 * Lets a vendor create a store or edit the existing one, and shows the shop's plan and its free
 * daily bill allowance. On creation the form is built, then a background load of the vendor's shop
 * fills it through fill, which also sets shopId; with no shop the form stays empty and shopId
 * stays 0. The location comes back from LocationPickerActivity through the picker launcher and is
 * held in lat and lon, where NaN means none yet. save checks the fields on the UI thread, then
 * sends a PUT for a known shop or a POST for a new one, stores the returned id as sellerShopId and
 * closes the screen.
 */
package com.dordalio.roadsidestore;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.button.MaterialButton;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/** Creates the vendor's store or edits it, and shows its plan. */
public class StoreManagementActivity extends AppCompatActivity {
    /**
     * These are the payment-mode values the server gets. Each becomes a checkbox tagged with its
     * value, and save joins the checked tags with commas.
     */
    static final String[] PAYMENT_MODES = {"CASH", "UPI", "CARD"};
    final ExecutorService net = Executors.newSingleThreadExecutor();
    EditText name, address, phone, opening, closing; AutoCompleteTextView category, subcategory;
    final List<CheckBox> payments = new ArrayList<>(); CheckBox delivery; TextView location, plan;
    /**
     * NaN marks a location that has not been picked or loaded; showLocation, the pick button and
     * save all test for it.
     */
    long shopId; double lat = Double.NaN, lon = Double.NaN;
    ActivityResultLauncher<Intent> picker;

    @Override protected void onCreate(Bundle b) {
        ThemeHelper.apply(this); super.onCreate(b);
        // The launcher is registered in onCreate, before the activity starts. A cancelled pick, or
        // one without data, keeps the current coordinates, and a missing extra also falls back to
        // the current value.
        picker = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            if (result.getResultCode() != RESULT_OK || result.getData() == null) return;
            lat = result.getData().getDoubleExtra(LocationPickerActivity.EXTRA_LATITUDE, lat);
            lon = result.getData().getDoubleExtra(LocationPickerActivity.EXTRA_LONGITUDE, lon);
            showLocation();
        });
        LinearLayout page = ScreenKit.page(this, "Your store");
        plan = ScreenKit.text(this, "", 14, false); page.addView(plan);
        name = ScreenKit.field(this, page, "Store name", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        category = dropdown(page, "Category"); StoreCategories.bindCategory(this, category);
        subcategory = dropdown(page, "Subcategory");
        // The subcategory list follows the category chosen.
        category.setOnItemClickListener((parent, v, position, id) -> { subcategory.setText(""); bindSubcategory(); });
        address = ScreenKit.field(this, page, "Address", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        phone = ScreenKit.field(this, page, "Contact phone", InputType.TYPE_CLASS_PHONE);
        opening = ScreenKit.field(this, page, "Opening time (HH:mm)", InputType.TYPE_CLASS_DATETIME | InputType.TYPE_DATETIME_VARIATION_TIME);
        closing = ScreenKit.field(this, page, "Closing time (HH:mm)", InputType.TYPE_CLASS_DATETIME | InputType.TYPE_DATETIME_VARIATION_TIME);
        page.addView(ScreenKit.text(this, "Payment modes", 15, true));
        for (String mode : PAYMENT_MODES) {
            // Each label is title-cased from its value except UPI, so CASH shows as Cash and CARD
            // as Card, while the tag keeps the upper-case value for the server.
            CheckBox box = new CheckBox(this); box.setText(mode.equals("UPI") ? "UPI" : mode.charAt(0) + mode.substring(1).toLowerCase(Locale.ROOT)); box.setTag(mode);
            payments.add(box); page.addView(box);
        }
        delivery = new CheckBox(this); delivery.setText("Home delivery (Cash on Delivery)"); page.addView(delivery);
        location = ScreenKit.text(this, "", 14, false); page.addView(location);
        MaterialButton pick = ScreenKit.button(this, "Pick store location");
        pick.setOnClickListener(v -> {
            Intent intent = new Intent(this, LocationPickerActivity.class);
            // A location that is already known is passed to the picker; otherwise the picker gets
            // no coordinates.
            if (!Double.isNaN(lat)) intent.putExtra(LocationPickerActivity.EXTRA_LATITUDE, lat).putExtra(LocationPickerActivity.EXTRA_LONGITUDE, lon);
            picker.launch(intent);
        });
        page.addView(pick);
        MaterialButton save = ScreenKit.button(this, "Save store"); save.setOnClickListener(v -> save()); page.addView(save);
        // Shows the not-picked message until the shop load or a pick sets coordinates.
        showLocation();
        net.execute(() -> {
            try { JSONObject shop = ScreenKit.myShop(this); runOnUiThread(() -> fill(shop)); }
            catch (Exception e) { runOnUiThread(() -> toast(ApiErrors.message(e))); }
        });
    }

    AutoCompleteTextView dropdown(LinearLayout page, String hint) {
        // A threshold of 1 shows suggestions from the first typed character.
        AutoCompleteTextView view = new AutoCompleteTextView(this); view.setHint(hint); view.setThreshold(1);
        page.addView(view, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)); return view;
    }

    /**
     * The subcategory choices come from the value behind the category label now shown, so this has
     * to run after the category text is set.
     */
    void bindSubcategory() { StoreCategories.bindSubcategory(this, subcategory, StoreCategories.valueForLabel(category.getText().toString())); }

    void fill(JSONObject shop) {
        // With no shop yet, the plan line still appears using FREE and 20 bills; the same defaults
        // cover a reply that lacks those keys.
        plan.setText("Plan: " + (shop == null ? "FREE" : shop.optString("plan", "FREE")) + ". The free plan allows "
                + (shop == null ? 20 : shop.optInt("freeDailyBills", 20)) + " bills a day; upgrades are arranged with the RoadsideStore team.");
        if (shop == null) return;
        shopId = shop.optLong("id");
        // Passing false to setText fills the dropdowns without opening their suggestion lists.
        // bindSubcategory runs between the two lines so the subcategory list matches the loaded
        // category.
        name.setText(shop.optString("name")); category.setText(StoreCategories.label(shop.optString("category")), false); bindSubcategory();
        subcategory.setText(shop.optString("subcategory"), false); address.setText(shop.optString("address")); phone.setText(shop.optString("contactPhone"));
        opening.setText(shop.optString("openingTime")); closing.setText(shop.optString("closingTime"));
        // A box is ticked when its tag appears anywhere in the stored paymentModes text, so
        // CASH,UPI ticks Cash and UPI and leaves Card clear.
        for (CheckBox box : payments) box.setChecked(shop.optString("paymentModes").contains((String) box.getTag()));
        delivery.setChecked(shop.optBoolean("deliveryAvailable"));
        // optDouble gives NaN for a missing coordinate, which shows as not picked and blocks save
        // until a location is chosen.
        lat = shop.optDouble("latitude"); lon = shop.optDouble("longitude"); showLocation();
    }

    /**
     * Locale.US keeps a dot as the decimal mark, with five places, for example "Location:
     * 12.97160, 77.59460".
     */
    void showLocation() { location.setText(Double.isNaN(lat) ? "Location: not picked yet" : String.format(Locale.US, "Location: %.5f, %.5f", lat, lon)); }

    void save() {
        // The category is stored by its value, so the shown label is mapped back to a value before
        // the contains check.
        String n = name.getText().toString().trim(), cat = StoreCategories.valueForLabel(category.getText().toString().trim());
        // Spaces, brackets and hyphens are stripped first, so +91 (98) 765-43210 becomes
        // +919876543210. That has 12 digits and passes the 10 to 15 digit check below.
        String p = phone.getText().toString().replaceAll("[\\s()-]", ""), open = opening.getText().toString().trim(), close = closing.getText().toString().trim();
        List<String> modes = new ArrayList<>();
        for (CheckBox box : payments) if (box.isChecked()) modes.add((String) box.getTag());
        boolean ok = true;
        if (n.length() < 2) { name.setError("Enter the store name"); ok = false; }
        if (!StoreCategories.contains(cat)) { category.setError("Choose a category from the list"); ok = false; }
        if (address.getText().toString().trim().length() < 5) { address.setError("Enter the store address"); ok = false; }
        if (!p.matches("\\+?[0-9]{10,15}")) { phone.setError("Enter a valid mobile number"); ok = false; }
        // Times must be 24-hour HH:mm with leading zeros, so 09:00 and 23:59 pass while 9:00 and
        // 24:00 fail; the opening time is not compared with the closing time.
        if (!open.matches("([01][0-9]|2[0-3]):[0-5][0-9]")) { opening.setError("Use HH:mm, for example 09:00"); ok = false; }
        if (!close.matches("([01][0-9]|2[0-3]):[0-5][0-9]")) { closing.setError("Use HH:mm, for example 21:00"); ok = false; }
        if (modes.isEmpty()) { toast("Choose at least one payment mode"); ok = false; }
        if (Double.isNaN(lat)) { toast("Pick the store location on the map"); ok = false; }
        // Every check, toasts included, has already run, so one tap reports all problems.
        if (!ok) return;
        net.execute(() -> {
            try {
                // The subcategory has no check and goes out as typed, even when empty.
                JSONObject body = new JSONObject().put("name", n).put("category", cat).put("subcategory", subcategory.getText().toString().trim())
                        .put("address", address.getText().toString().trim()).put("contactPhone", p).put("openingTime", open).put("closingTime", close)
                        .put("paymentModes", String.join(",", modes)).put("deliveryAvailable", delivery.isChecked()).put("latitude", lat).put("longitude", lon);
                // A shopId set by the load chooses a PUT to the shop's own path; otherwise a POST
                // creates the store.
                JSONObject shop = new JSONObject(ScreenKit.call(this, shopId > 0 ? "PUT" : "POST", shopId > 0 ? "/api/shops/" + shopId : "/api/shops", body));
                // The id in the reply is saved as sellerShopId for a new store and for an edited
                // one alike.
                SecurePreferences.get(this).edit().putLong("sellerShopId", shop.getLong("id")).apply();
                runOnUiThread(() -> { toast("Store saved"); finish(); });
            } catch (Exception e) { runOnUiThread(() -> toast(ApiErrors.message(e))); }
        });
    }

    void toast(String s) { Toast.makeText(this, s, Toast.LENGTH_LONG).show(); }
    @Override protected void onDestroy() { super.onDestroy(); net.shutdownNow(); }
}
