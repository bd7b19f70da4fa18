/*
 * Shows the vendor's shop KYC status and lets the vendor submit the legal name, PAN and an
 * optional GSTIN for it. On creation, a single background thread fetches the vendor's shop and
 * keeps its id in shopId. The same thread then reads the shop's KYC record and posts the status to
 * the screen. Submitting checks the fields on the UI thread, then posts them on that same worker
 * thread. Both the load and the submit end in show, which rewrites the status line from the
 * server's reply.
 */
package com.dordalio.roadsidestore;

import android.os.Bundle;
import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.button.MaterialButton;

import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/** The shop's KYC: its status, and submitting the legal name, PAN and an optional GSTIN. */
public class StoreKycActivity extends AppCompatActivity {
    /**
     * One worker thread runs every network call for this screen, in the order the calls were
     * queued; onDestroy stops it.
     */
    final ExecutorService net = Executors.newSingleThreadExecutor();
    TextView status; EditText legalName, pan, gstin; long shopId;

    @Override protected void onCreate(Bundle b) {
        ThemeHelper.apply(this); super.onCreate(b);
        LinearLayout page = ScreenKit.page(this, "Store KYC");
        status = ScreenKit.text(this, "Loading KYC status…", 16, true); page.addView(status);
        legalName = ScreenKit.field(this, page, "Legal name", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        pan = ScreenKit.field(this, page, "PAN", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        gstin = ScreenKit.field(this, page, "GSTIN (optional)", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        MaterialButton submit = ScreenKit.button(this, "Submit KYC"); submit.setOnClickListener(v -> submit()); page.addView(submit);
        net.execute(() -> {
            try {
                JSONObject shop = ScreenKit.myShop(this);
                // Without a shop there is no KYC path to call, so this message reaches the status
                // line through the catch below.
                if (shop == null) throw new IllegalStateException("Create your store first");
                shopId = shop.getLong("id");
                show(new JSONObject(ScreenKit.call(this, "GET", "/api/shops/" + shopId + "/kyc", null)));
            } catch (Exception e) { runOnUiThread(() -> status.setText(ApiErrors.message(e))); }
        });
    }

    /**
     * Underscores in the status become spaces, so a value such as NOT_SUBMITTED shows as "KYC
     * status: NOT SUBMITTED"; a missing status leaves only the label.
     */
    void show(JSONObject kyc) { runOnUiThread(() -> status.setText("KYC status: " + kyc.optString("status").replace('_', ' '))); }

    void submit() {
        String n = legalName.getText().toString().trim(), p = pan.getText().toString().trim().toUpperCase(Locale.ROOT), g = gstin.getText().toString().trim().toUpperCase(Locale.ROOT);
        boolean ok = true;
        if (n.length() < 2) { legalName.setError("Enter the legal name"); ok = false; }
        // After upper-casing, the PAN must be exactly ten characters: five letters, four digits
        // and one letter, so abcde1234f passes as ABCDE1234F.
        if (!p.matches("[A-Z]{5}[0-9]{4}[A-Z]")) { pan.setError("PAN is five letters, four digits and a letter"); ok = false; }
        // An empty GSTIN is allowed and is still sent as an empty string; otherwise only its
        // length of 15 is checked.
        if (!g.isEmpty() && g.length() != 15) { gstin.setError("GSTIN has 15 characters"); ok = false; }
        // Every check runs before this return, so all bad fields show their errors at once. A
        // shopId still 0 means the load has not finished or has failed, and the tap then does
        // nothing.
        if (!ok || shopId <= 0) return;
        net.execute(() -> {
            try { show(new JSONObject(ScreenKit.call(this, "POST", "/api/shops/" + shopId + "/kyc", new JSONObject().put("legalName", n).put("pan", p).put("gstin", g)))); }
            catch (Exception e) { runOnUiThread(() -> Toast.makeText(this, ApiErrors.message(e), Toast.LENGTH_LONG).show()); }
        });
    }

    @Override protected void onDestroy() { super.onDestroy(); net.shutdownNow(); }
}
