/*
 * Lists the shopper's past meet requests and lets each unrated one be rated. load fetches the list
 * on a background executor, and render rebuilds the column on the UI thread. A visit with no
 * rating field gets a Rate button that opens the dialog built by rate. A successful rating post
 * dismisses the dialog and calls load again, so the rated visit comes back with its stars and
 * without the button.
 */
package com.dordalio.roadsidestore;

import android.os.Bundle;
import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.text.DateFormat;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/** The shopper's meet requests (visits), each rated once from 1 to 5 with a review. */
public class HistoryActivity extends AppCompatActivity {
    final ExecutorService net = Executors.newSingleThreadExecutor();
    LinearLayout list;

    @Override protected void onCreate(Bundle b) {
        ThemeHelper.apply(this); super.onCreate(b);
        list = ScreenKit.page(this, "Visit history");
        load();
    }

    void load() {
        net.execute(() -> {
            try {
                JSONArray rows = new JSONArray(ScreenKit.call(this, "GET", "/api/meet-requests/mine", null));
                runOnUiThread(() -> render(rows));
            } catch (Exception e) { runOnUiThread(() -> toast(ApiErrors.message(e))); }
        });
    }

    void render(JSONArray rows) {
        list.removeAllViews();
        if (rows.length() == 0) list.addView(ScreenKit.text(this, "No visits yet", 15, false));
        for (int i = 0; i < rows.length(); i++) {
            JSONObject r = rows.optJSONObject(i);
            list.addView(ScreenKit.text(this, r.optString("shopName"), 16, true));
            // createdAt is read as milliseconds since the epoch and shown as a medium-length date
            // in the device's locale.
            String date = DateFormat.getDateInstance(DateFormat.MEDIUM).format(new Date(r.optLong("createdAt")));
            // Underscores in the status become spaces. When the visit has a rating, the line adds
            // the stars, and adds the quoted review only when the review is not blank.
            list.addView(ScreenKit.text(this, r.optString("status").replace('_', ' ') + "  •  " + date
                    + (r.has("rating") ? "\nYour rating: ★ " + r.optInt("rating") + (r.optString("review").isBlank() ? "" : "  “" + r.optString("review") + "”") : ""), 14, false));
            if (!r.has("rating")) {
                MaterialButton rate = ScreenKit.button(this, "Rate"); rate.setOnClickListener(v -> rate(r));
                list.addView(rate);
            }
        }
    }

    void rate(JSONObject visit) {
        LinearLayout box = new LinearLayout(this); box.setOrientation(LinearLayout.VERTICAL); box.setPadding(ScreenKit.dp(this, 18), 0, ScreenKit.dp(this, 18), 0);
        EditText rating = ScreenKit.field(this, box, "Rating from 1 to 5", InputType.TYPE_CLASS_NUMBER);
        EditText review = ScreenKit.field(this, box, "Review (optional)", InputType.TYPE_CLASS_TEXT);
        AlertDialog d = new MaterialAlertDialogBuilder(this).setTitle("Rate " + visit.optString("shopName")).setView(box)
                .setNegativeButton("Cancel", null).setPositiveButton("Submit", null).create();
        // The handler is set once shown, so a refused rating keeps the dialog open.
        d.setOnShowListener(x -> d.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            int stars;
            // Anything that is not a whole number counts as 0 and so fails the range check below;
            // for example "abc" or "7" sets the error, while "4" goes on.
            try { stars = Integer.parseInt(rating.getText().toString().trim()); } catch (NumberFormatException e) { stars = 0; }
            if (stars < 1 || stars > 5) { rating.setError("Give 1 to 5 stars"); return; }
            // stars is assigned in two branches, so it is not effectively final, and the lambda
            // needs this copy.
            int given = stars;
            net.execute(() -> {
                try {
                    // The rating goes to the visit's shop together with the visit id, so the
                    // server ties it to that one meet request; the review is trimmed and may be
                    // empty.
                    ScreenKit.call(this, "POST", "/api/shops/" + visit.optLong("shopId") + "/ratings", new JSONObject().put("rating", given)
                            .put("review", review.getText().toString().trim()).put("meetRequestId", visit.optLong("id")));
                    // On failure only a toast shows, and the dialog stays open with what was
                    // typed.
                    runOnUiThread(() -> { d.dismiss(); toast("Thanks for rating"); load(); });
                } catch (Exception e) { runOnUiThread(() -> toast(ApiErrors.message(e))); }
            });
        }));
        d.show();
    }

    void toast(String s) { Toast.makeText(this, s, Toast.LENGTH_LONG).show(); }
    @Override protected void onDestroy() { super.onDestroy(); net.shutdownNow(); }
}
