package com.dordalio.roadsidestore;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.button.MaterialButton;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * The pieces the code-built shopper and vendor screens share: the page with its header, texts,
 * buttons, fields and the backend call.
 */
final class ScreenKit {
    private ScreenKit() {}

    static int dp(Context c, int v) { return Math.round(v * c.getResources().getDisplayMetrics().density); }

    static TextView text(Context c, String s, int sp, boolean bold) {
        TextView t = new TextView(c); t.setText(s); t.setTextSize(sp); t.setTextColor(c.getColor(R.color.text_primary));
        if (bold) t.setTypeface(t.getTypeface(), android.graphics.Typeface.BOLD);
        t.setPadding(0, dp(c, 4), 0, dp(c, 4)); return t;
    }

    static MaterialButton button(Context c, String label) { MaterialButton b = new MaterialButton(c); b.setText(label); b.setAllCaps(false); b.setCornerRadius(dp(c, 15)); return b; }

    static EditText field(Context c, LinearLayout box, String hint, int inputType) {
        EditText e = new EditText(c); e.setHint(hint); e.setInputType(inputType); e.setSingleLine(true);
        box.addView(e, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)); return e;
    }

    /** Sets the page (a header bar with back and the title over a scrolling column) and returns the column. */
    static LinearLayout page(AppCompatActivity a, String title) {
        LinearLayout root = new LinearLayout(a); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(a.getColor(R.color.brand_surface));
        LinearLayout bar = new LinearLayout(a); bar.setGravity(Gravity.CENTER_VERTICAL); bar.setBackgroundColor(a.getColor(R.color.brand_primary));
        bar.setPadding(dp(a, 10), dp(a, 9), dp(a, 12), dp(a, 9));
        MaterialButton back = button(a, ""); back.setIconResource(R.drawable.ic_arrow_back); back.setIconTint(ColorStateList.valueOf(0xFFFFFFFF));
        back.setBackgroundTintList(ColorStateList.valueOf(0x26FFFFFF)); back.setContentDescription("Back"); back.setOnClickListener(v -> a.finish());
        bar.addView(back, new LinearLayout.LayoutParams(dp(a, 52), dp(a, 50)));
        TextView t = text(a, title, 20, true); t.setTextColor(0xFFFFFFFF); t.setPadding(dp(a, 10), 0, 0, 0);
        bar.addView(t, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1)); root.addView(bar);
        ScrollView scroll = new ScrollView(a); LinearLayout column = new LinearLayout(a); column.setOrientation(LinearLayout.VERTICAL);
        column.setPadding(dp(a, 14), dp(a, 12), dp(a, 14), dp(a, 14)); scroll.addView(column);
        root.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1)); a.setContentView(root);
        return column;
    }

    /**
     * A backend call with the session token. A status outside 2xx throws with the response body as
     * the message, a 404 as FileNotFoundException. A refused session (401 or 403) also opens sign-in
     * with the token still stored, where AuthActivity's own session check clears it and says so.
     */
    static String call(Context c, String method, String path, JSONObject body) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL("https://backend.example" + path).openConnection();
        conn.setRequestMethod(method); conn.setConnectTimeout(8000); conn.setReadTimeout(12000);
        conn.setRequestProperty("Authorization", "Bearer " + SecurePreferences.get(c).getString("token", ""));
        conn.setRequestProperty("Content-Type", "application/json");
        if (body != null) { conn.setDoOutput(true); try (OutputStream out = conn.getOutputStream()) { out.write(body.toString().getBytes(StandardCharsets.UTF_8)); } }
        int code = conn.getResponseCode(); String text = BillingActivity.read(code < 300 ? conn.getInputStream() : conn.getErrorStream()); conn.disconnect();
        String message = text.isBlank() ? "Request failed (HTTP " + code + ")" : text;
        if (code == 401 || code == 403) c.startActivity(new Intent(c, AuthActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        if (code == 404) throw new FileNotFoundException(message);
        if (code < 200 || code >= 300) throw new IOException(message);
        return text;
    }

    /** The vendor's shop: the stored sellerShopId, else the vendor's own (then stored); null when there is none yet. */
    static JSONObject myShop(Context c) throws Exception {
        long id = SecurePreferences.get(c).getLong("sellerShopId", 0);
        try {
            JSONObject shop = new JSONObject(call(c, "GET", id > 0 ? "/api/shops/" + id : "/api/shops/mine", null));
            SecurePreferences.get(c).edit().putLong("sellerShopId", shop.getLong("id")).apply();
            return shop;
        } catch (FileNotFoundException none) {
            if (id > 0) throw none;
            return null;
        }
    }
}
