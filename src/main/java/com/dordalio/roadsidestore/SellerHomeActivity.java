/*
 * The vendor's landing screen, rebuilt on each resume from ScreenKit.myShop. With no shop yet it
 * offers store creation and Profile. With a shop it shows the shop's name, open state, hours and
 * plan, plus buttons into billing, products and store details, each Intent carrying the shop
 * fields that screen reads. Any failure replaces the page with the text from ApiErrors.
 */
package com.dordalio.roadsidestore;

import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.button.MaterialButton;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/** The vendor's home: the shop's state and the way into billing, products, store details and profile. */
public class SellerHomeActivity extends AppCompatActivity {
    final ExecutorService net = Executors.newSingleThreadExecutor();
    LinearLayout page;

    @Override protected void onCreate(Bundle b) {
        ThemeHelper.apply(this); super.onCreate(b);
        // Only the title is set here; the content comes from onResume, which also runs right after
        // creation.
        page = ScreenKit.page(this, "Hello, " + SecurePreferences.get(this).getString("name", "Seller"));
    }

    /** Loads again whenever the screen is shown, so a store created or edited meanwhile appears. */
    @Override protected void onResume() {
        super.onResume();
        net.execute(() -> {
            try {
                // myShop returns null when the vendor has no shop yet, and throws on other
                // failures, including a 404 for a stored shop id.
                JSONObject shop = ScreenKit.myShop(this);
                runOnUiThread(() -> render(shop));
            } catch (Exception e) { runOnUiThread(() -> { page.removeAllViews(); page.addView(ScreenKit.text(this, ApiErrors.message(e), 15, false)); }); }
        });
    }

    void render(JSONObject shop) {
        // Clears the previous render, so repeated resumes never stack the buttons.
        page.removeAllViews();
        if (shop == null) {
            page.addView(ScreenKit.text(this, "You have not created your store yet.", 16, false));
            add("Create your store", new Intent(this, StoreManagementActivity.class));
        } else {
            page.addView(ScreenKit.text(this, shop.optString("name"), 22, true));
            page.addView(ScreenKit.text(this, (shop.optBoolean("openNow") ? "Open now" : "Closed") + "  •  " + shop.optString("openingTime") + " – "
                    + shop.optString("closingTime") + "\nPlan: " + shop.optString("plan", "FREE"), 15, false));
            add("Billing", new Intent(this, BillingActivity.class).putExtra("shopId", shop.optLong("id")).putExtra("storeName", shop.optString("name"))
                    .putExtra("storeAddress", shop.optString("address")).putExtra("storeContact", shop.optString("contactPhone")));
            add("Products and stock", new Intent(this, ProductInventoryActivity.class).putExtra("shopId", shop.optLong("id")).putExtra("storeName", shop.optString("name")));
            add("Store details", new Intent(this, StoreManagementActivity.class));
        }
        // Profile is added in both branches, so it is always the last button.
        add("Profile", new Intent(this, ProfileActivity.class));
    }

    void add(String label, Intent target) {
        // The Intent is built once in render and reused on each tap.
        MaterialButton button = ScreenKit.button(this, label); button.setOnClickListener(v -> startActivity(target));
        page.addView(button, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ScreenKit.dp(this, 54)));
    }

    @Override protected void onDestroy() { super.onDestroy(); net.shutdownNow(); }
}
