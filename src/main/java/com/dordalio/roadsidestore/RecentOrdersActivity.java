/*
 * Shows the shopper's delivery orders as cards and records what has been seen. onCreate shows a
 * loading line and fetches the orders on a background executor. render replaces everything with
 * one card per order, in the order received, and then stores the largest updatedAt under
 * HomeActivity.ORDERS_MARK, which HomeActivity.countOrderChanges compares against. A failed fetch
 * replaces the loading line with the text from ApiErrors.
 */
package com.dordalio.roadsidestore;

import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.card.MaterialCardView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The shopper's delivery orders, newest first. An online order shows its delivery OTP until it is
 * delivered, for the shopper to give to the delivery staff.
 */
public class RecentOrdersActivity extends AppCompatActivity {
    final ExecutorService net = Executors.newSingleThreadExecutor();
    LinearLayout list;

    @Override protected void onCreate(Bundle b) {
        ThemeHelper.apply(this); super.onCreate(b);
        list = ScreenKit.page(this, "Recent orders");
        list.addView(ScreenKit.text(this, "Loading orders…", 15, false));
        net.execute(() -> {
            try {
                JSONArray rows = new JSONArray(ScreenKit.call(this, "GET", "/api/delivery-orders/mine", null));
                runOnUiThread(() -> render(rows));
            } catch (Exception e) { runOnUiThread(() -> { list.removeAllViews(); list.addView(ScreenKit.text(this, ApiErrors.message(e), 15, false)); }); }
        });
    }

    void render(JSONArray rows) {
        // Removes the loading line before any card is added.
        list.removeAllViews();
        if (rows.length() == 0) list.addView(ScreenKit.text(this, "No delivery orders yet", 15, false));
        // Tracks the largest updatedAt; with values of 500 and 800 it ends at 800, and home then
        // counts only orders updated after 800. If no order carries updatedAt, it stays 0 and the
        // stored mark is left as it was.
        long newest = 0;
        for (int i = 0; i < rows.length(); i++) {
            JSONObject o = rows.optJSONObject(i);
            newest = Math.max(newest, o.optLong("updatedAt"));
            StringBuilder items = new StringBuilder();
            JSONArray lines = o.optJSONArray("items");
            // Each line reads "name × quantity" and ends with a newline, so the Total text follows
            // straight after the last item; an order without items shows no lines.
            if (lines != null) for (int j = 0; j < lines.length(); j++)
                items.append(lines.optJSONObject(j).optString("productName")).append(" × ").append(lines.optJSONObject(j).optString("quantity")).append('\n');
            MaterialCardView card = new MaterialCardView(this); card.setCardBackgroundColor(getColor(R.color.brand_card)); card.setRadius(ScreenKit.dp(this, 14));
            LinearLayout box = new LinearLayout(this); box.setOrientation(LinearLayout.VERTICAL);
            box.setPadding(ScreenKit.dp(this, 14), ScreenKit.dp(this, 10), ScreenKit.dp(this, 14), ScreenKit.dp(this, 10));
            box.addView(ScreenKit.text(this, o.optString("orderNumber") + "  •  " + o.optString("shopName"), 16, true));
            // Underscores in the status become spaces, and the total is shown as text exactly as
            // the server sent it, after the rupee sign.
            box.addView(ScreenKit.text(this, o.optString("status").replace('_', ' ') + "\n" + items + "Total: ₹" + o.optString("total") + " (Cash on Delivery)", 14, false));
            // The server sends the OTP only until the order is delivered.
            if (!o.optString("deliveryOtp").isEmpty()) {
                TextView otp = ScreenKit.text(this, "Delivery OTP: " + o.optString("deliveryOtp"), 18, true); otp.setTextColor(getColor(R.color.brand_primary_dark));
                box.addView(otp);
            }
            card.addView(box);
            // A 6 dp margin above and below separates the cards.
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); p.setMargins(0, ScreenKit.dp(this, 6), 0, ScreenKit.dp(this, 6));
            list.addView(card, p);
        }
        // Everything shown here counts as seen for the home screen's order count.
        if (newest > 0) ReadState.putLong(this, HomeActivity.ORDERS_MARK, newest);
    }

    /**
     * shutdownNow drops the fetch if it has not finished.
     */
    @Override protected void onDestroy() { super.onDestroy(); net.shutdownNow(); }
}
