/*
 * Lists the shop's employees and adds new ones with a name, username, password and one of four
 * roles. load runs on a single worker thread: it finds the vendor's shop, keeps its id in shopId,
 * fetches the employees and rebuilds the list on the UI thread. add checks the fields on the UI
 * thread and posts the new employee on the same worker thread. On success it clears the form and
 * calls load again, so the new row appears.
 */
package com.dordalio.roadsidestore;

import android.os.Bundle;
import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.button.MaterialButton;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/** The shop's employees, and adding one who then signs in with the employee login. */
public class VendorEmployeesActivity extends AppCompatActivity {
    /**
     * These are the role values the server gets. Each becomes a radio button labelled with spaces
     * for underscores and tagged with the value.
     */
    static final String[] ROLES = {"BILLER", "PURCHASE_ENTRY", "PACKER", "DELIVERY"};
    final ExecutorService net = Executors.newSingleThreadExecutor();
    LinearLayout list; EditText name, username, password; RadioGroup role; long shopId;

    @Override protected void onCreate(Bundle b) {
        ThemeHelper.apply(this); super.onCreate(b);
        LinearLayout page = ScreenKit.page(this, "Employees");
        list = new LinearLayout(this); list.setOrientation(LinearLayout.VERTICAL); page.addView(list);
        page.addView(ScreenKit.text(this, "Add an employee", 17, true));
        name = ScreenKit.field(this, page, "Name", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        username = ScreenKit.field(this, page, "Username", InputType.TYPE_CLASS_TEXT);
        password = ScreenKit.field(this, page, "Password (8 or more characters)", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        role = new RadioGroup(this);
        for (String r : ROLES) { RadioButton option = new RadioButton(this); option.setText(r.replace('_', ' ')); option.setTag(r); role.addView(option); }
        ((RadioButton) role.getChildAt(0)).setChecked(true);
        page.addView(role);
        MaterialButton add = ScreenKit.button(this, "Add employee"); add.setOnClickListener(v -> add()); page.addView(add);
        load();
    }

    void load() {
        net.execute(() -> {
            try {
                JSONObject shop = ScreenKit.myShop(this);
                if (shop == null) throw new IllegalStateException("Create your store first");
                shopId = shop.getLong("id");
                JSONArray rows = new JSONArray(ScreenKit.call(this, "GET", "/api/shops/" + shopId + "/employees", null));
                runOnUiThread(() -> {
                    // The list is cleared before rows are added, so a reload after add does not
                    // repeat entries.
                    list.removeAllViews();
                    // An empty array shows one placeholder line instead of rows.
                    if (rows.length() == 0) list.addView(ScreenKit.text(this, "No employees yet", 15, false));
                    for (int i = 0; i < rows.length(); i++) {
                        JSONObject e = rows.optJSONObject(i);
                        // Each row reads name, username and role separated by dots, with
                        // underscores in the role shown as spaces, so PURCHASE_ENTRY reads
                        // PURCHASE ENTRY.
                        list.addView(ScreenKit.text(this, e.optString("name") + "  •  " + e.optString("username") + "  •  " + e.optString("role").replace('_', ' '), 15, false));
                    }
                });
            } catch (Exception e) { runOnUiThread(() -> toast(ApiErrors.message(e))); }
        });
    }

    void add() {
        String n = name.getText().toString().trim(), u = username.getText().toString().trim(), p = password.getText().toString();
        boolean ok = true;
        if (n.length() < 2) { name.setError("Enter the employee's name"); ok = false; }
        if (u.length() < 3) { username.setError("Use 3 or more characters"); ok = false; }
        // The password is not trimmed, so spaces count toward the eight characters.
        if (p.length() < 8) { password.setError("Use 8 or more characters"); ok = false; }
        // A shopId of 0 means load has not yet found the shop, and the tap then does nothing.
        if (!ok || shopId <= 0) return;
        // The role comes from the checked button's tag, which holds the ROLES value rather than
        // the shown label.
        String r = (String) findViewById(role.getCheckedRadioButtonId()).getTag();
        net.execute(() -> {
            try {
                ScreenKit.call(this, "POST", "/api/shops/" + shopId + "/employees", new JSONObject().put("name", n).put("username", u).put("password", p).put("role", r));
                // Calling load again fetches the list through the same worker thread, after this
                // post has finished.
                runOnUiThread(() -> { name.setText(""); username.setText(""); password.setText(""); toast("Employee added"); load(); });
            } catch (Exception e) { runOnUiThread(() -> toast(ApiErrors.message(e))); }
        });
    }

    void toast(String s) { Toast.makeText(this, s, Toast.LENGTH_LONG).show(); }
    @Override protected void onDestroy() { super.onDestroy(); net.shutdownNow(); }
}
