package com.dordalio.roadsidestore;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import backend.Backend;

/** What the tests share: the backend stand-in, accounts made through its API, and waiting on the app's threads. */
final class Fixtures {
    private Fixtures() {}

    /** The app's process as the device starts it, with the backend stand-in emptied. */
    static Backend backend() throws Exception { return AppStart.startProcess(); }

    /** The app's own device id ("<package>:<ANDROID_ID>"), so accounts made here need no device approval. */
    static String deviceId() {
        String id = Settings.Secure.getString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID);
        return RuntimeEnvironment.getApplication().getPackageName() + ":" + (id == null ? "unknown" : id);
    }

    /** A Google id token as Play services hands it over: a JWT whose payload names the account. */
    static String idToken(String sub, String name) throws Exception {
        String payload = new JSONObject().put("sub", sub).put("email", sub + "@example.com").put("name", name).toString();
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        return b64.encodeToString("{\"alg\":\"RS256\"}".getBytes()) + "." + b64.encodeToString(payload.getBytes(StandardCharsets.UTF_8)) + ".sig";
    }

    /** Calls the backend stand-in; returns the body with its status under "_status". */
    static JSONObject api(String method, String path, String token, JSONObject body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("https://backend.example" + path).openConnection();
        c.setRequestMethod(method);
        if (token != null) c.setRequestProperty("Authorization", "Bearer " + token);
        c.setRequestProperty("Content-Type", "application/json");
        if (body != null) { c.setDoOutput(true); try (OutputStream o = c.getOutputStream()) { o.write(body.toString().getBytes(StandardCharsets.UTF_8)); } }
        int code = c.getResponseCode();
        String text = BillingActivity.read(code < 300 ? c.getInputStream() : c.getErrorStream());
        JSONObject out = text.startsWith("{") ? new JSONObject(text) : new JSONObject().put("list", text.isEmpty() ? "[]" : text);
        return out.put("_status", code);
    }

    /** A Google account made through the sign-in call, with this device already approved; returns its session. */
    static JSONObject account(String sub, String name, String role, String phone) throws Exception {
        return api("POST", "/api/auth/google", null, new JSONObject().put("idToken", idToken(sub, name)).put("deviceId", deviceId())
                .put("name", name).put("phone", phone).put("role", role));
    }

    /** The shopper Ravi, signed in on this device; returns the session token. */
    static String shopper() throws Exception {
        JSONObject session = account("shopper-1", "Ravi", "USER", "9123456780");
        signedIn(session);
        return session.getString("accessToken");
    }

    /** Stores a session as AuthActivity's saveSession does after a sign-in. */
    static void signedIn(JSONObject session) {
        SecurePreferences.get(RuntimeEnvironment.getApplication()).edit().putString("token", session.optString("accessToken"))
                .putString("name", session.optString("name")).putString("email", session.optString("email"))
                .putString("role", session.optString("role")).putBoolean("isEmployee", session.optBoolean("employee"))
                .putLong("employeeShopId", session.optLong("employeeShopId")).apply();
    }

    /** A vendor with a delivering shop at (19.0790, 72.8800) and two products; returns {token, shopId, tomato, onion}. */
    static JSONObject vendorShop() throws Exception {
        String token = account("vendor-1", "Asha Patil", "VENDOR", "9876543210").getString("accessToken");
        long shopId = api("POST", "/api/shops", token, new JSONObject().put("name", "Asha Fresh").put("category", "VEGETABLES").put("subcategory", "Fresh vegetables")
                .put("address", "Near Kurla station").put("contactPhone", "9876543210").put("openingTime", "00:00").put("closingTime", "23:59")
                .put("paymentModes", "CASH,UPI").put("deliveryAvailable", true).put("liveTracking", true).put("latitude", 19.0790).put("longitude", 72.8800)).getLong("id");
        long tomato = api("POST", "/api/shops/" + shopId + "/products", token, new JSONObject().put("name", "Tomatoes").put("price", "40").put("buyingPrice", "30")
                .put("discountPercent", "10").put("availableQuantity", "25").put("unit", "kg").put("gstRate", "5").put("trending", true)).getLong("id");
        long onion = api("POST", "/api/shops/" + shopId + "/products", token, new JSONObject().put("name", "Onions").put("price", "35").put("buyingPrice", "28")
                .put("availableQuantity", "3").put("unit", "kg").put("gstRate", "0")).getLong("id");
        return new JSONObject().put("token", token).put("shopId", shopId).put("tomato", tomato).put("onion", onion);
    }

    /** Runs the main looper until the condition holds, while the app's worker threads do their requests. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(15);
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting; last toast: " + toast(), System.nanoTime() < end);
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        ShadowLooper.idleMainLooper();
    }

    static <T extends Activity> T open(Class<T> type, Intent intent) { return Robolectric.buildActivity(type, intent).setup().get(); }
    static <T extends Activity> T open(Class<T> type) { return open(type, new Intent(RuntimeEnvironment.getApplication(), type)); }

    static Intent next(Activity a) { return Shadows.shadowOf(a).getNextStartedActivity(); }
    static String toast() { return ShadowToast.getTextOfLatestToast() == null ? "" : ShadowToast.getTextOfLatestToast().toString(); }
    static AlertDialog dialog() { return (AlertDialog) ShadowDialog.getLatestDialog(); }
    static boolean dialogShown(String title) { return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing() && texts(dialog().getWindow().getDecorView()).contains(title); }

    /** Picks an item of a list dialog. */
    static void choose(AlertDialog d, int index) { ListView list = d.getListView(); list.performItemClick(list.getChildAt(index), index, index); ShadowLooper.idleMainLooper(); }

    static EditText[] editTexts(AlertDialog d) {
        List<EditText> out = new ArrayList<>();
        collectEdits(d.getWindow().getDecorView(), out);
        return out.toArray(new EditText[0]);
    }
    private static void collectEdits(View v, List<EditText> out) {
        if (v instanceof EditText) out.add((EditText) v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collectEdits(((ViewGroup) v).getChildAt(i), out);
    }

    static List<String> texts(View v) { List<String> out = new ArrayList<>(); collect(v, out); return out; }
    private static void collect(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
    }

    static String screen(Activity a) { return String.join("\n", texts(a.getWindow().getDecorView())); }

    /** The first visible view showing exactly this text. */
    static View view(View root, String text) {
        if (root.getVisibility() != View.VISIBLE) return null;
        if (root instanceof TextView && ((TextView) root).getText().toString().equals(text)) return root;
        if (root instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) { View f = view(((ViewGroup) root).getChildAt(i), text); if (f != null) return f; }
        return null;
    }

    /** The EditText with this hint under root (the first one for a null hint). */
    static EditText field(View root, String hint) {
        if (root instanceof EditText && (hint == null || hint.equals(String.valueOf(((EditText) root).getHint())))) return (EditText) root;
        if (root instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) { EditText f = field(((ViewGroup) root).getChildAt(i), hint); if (f != null) return f; }
        return null;
    }

    /** Clicks the view showing this text, or the nearest parent that takes the click. */
    static void click(Activity a, String text) { click(a.getWindow().getDecorView(), text); }

    static void click(View root, String text) {
        View v = view(root, text);
        assertTrue("no view " + text, v != null);
        while (!v.isClickable() && v.getParent() instanceof View) v = (View) v.getParent();
        v.performClick(); ShadowLooper.idleMainLooper();
    }

    static void press(AlertDialog d, int button) { d.getButton(button).performClick(); ShadowLooper.idleMainLooper(); }
}
