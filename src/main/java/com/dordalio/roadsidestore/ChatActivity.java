/*
 * Shows and sends the shopper's chat messages with one shop. onCreate reads the shopId extra and
 * the optional shopName and draft extras, builds the page and calls load. load fetches the whole
 * thread on the single background executor and redraws it on the UI thread. send posts the typed
 * text on that same executor; once the post succeeds it clears the field and calls load again, so
 * the new message appears from the server's copy.
 */
package com.dordalio.roadsidestore;

import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.button.MaterialButton;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/** The shopper's messages with one shop (extras shopId, shopName and an optional draft). */
public class ChatActivity extends AppCompatActivity {
    /**
     * One thread runs every request in the order submitted; onDestroy stops it.
     */
    final ExecutorService net = Executors.newSingleThreadExecutor();
    long shopId; LinearLayout messages; EditText input;

    @Override protected void onCreate(Bundle b) {
        ThemeHelper.apply(this); super.onCreate(b);
        // A missing shopId extra gives 0, and that value goes into the chat path as it is.
        shopId = getIntent().getLongExtra("shopId", 0);
        String name = getIntent().getStringExtra("shopName");
        LinearLayout page = ScreenKit.page(this, "Chat with " + (name == null ? "store" : name));
        messages = new LinearLayout(this); messages.setOrientation(LinearLayout.VERTICAL); page.addView(messages);
        input = ScreenKit.field(this, page, "Type a message", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        String draft = getIntent().getStringExtra("draft");
        // The draft is prefilled with the cursor after its last character, so the shopper can keep
        // typing.
        if (draft != null) { input.setText(draft); input.setSelection(draft.length()); }
        MaterialButton send = ScreenKit.button(this, "Send"); send.setOnClickListener(v -> send()); page.addView(send);
        load();
    }

    void load() {
        net.execute(() -> {
            try {
                JSONArray rows = new JSONArray(ScreenKit.call(this, "GET", "/api/shops/" + shopId + "/chat", null));
                runOnUiThread(() -> {
                    // Each load rebuilds the list from scratch, so no message is shown twice.
                    messages.removeAllViews();
                    if (rows.length() == 0) messages.addView(ScreenKit.text(this, "No messages yet. Ask the store anything.", 14, false));
                    for (int i = 0; i < rows.length(); i++) {
                        JSONObject m = rows.optJSONObject(i);
                        TextView t = ScreenKit.text(this, m.optString("text"), 15, false);
                        // The shopper's own messages sit on the right, the store's on the left.
                        t.setGravity("CUSTOMER".equals(m.optString("sender")) ? Gravity.END : Gravity.START);
                        messages.addView(t, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    }
                });
            } catch (Exception e) { runOnUiThread(() -> toast(ApiErrors.message(e))); }
        });
    }

    void send() {
        String text = input.getText().toString().trim();
        // The trimmed text is what gets sent, so a message of only spaces is refused here without
        // any request.
        if (text.isEmpty()) { toast("Type a message first"); return; }
        net.execute(() -> {
            try {
                ScreenKit.call(this, "POST", "/api/shops/" + shopId + "/chat", new JSONObject().put("text", text));
                // The field is cleared only after the server accepted the message, so a failed
                // send keeps the text for another try.
                runOnUiThread(() -> { input.setText(""); load(); });
            } catch (Exception e) { runOnUiThread(() -> toast(ApiErrors.message(e))); }
        });
    }

    void toast(String s) { Toast.makeText(this, s, Toast.LENGTH_LONG).show(); }
    /**
     * shutdownNow drops queued requests and interrupts one that is running.
     */
    @Override protected void onDestroy() { super.onDestroy(); net.shutdownNow(); }
}
