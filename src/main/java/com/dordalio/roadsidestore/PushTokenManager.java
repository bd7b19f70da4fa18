/*
 * Registers this device's Firebase Cloud Messaging token with the backend for the signed-in user.
 * register asks Firebase for the current token and passes it to send, which can also be called
 * directly with a new token. Both return early when no auth token is stored. send posts the token,
 * a device id and the platform on a static single-thread executor, so posts go out one at a time;
 * the response code is awaited but not inspected, and failures are swallowed.
 */
package com.dordalio.roadsidestore;

import android.content.Context;
import android.provider.Settings;

import com.google.firebase.messaging.FirebaseMessaging;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public final class PushTokenManager {
    /**
     * Shared across all calls for the life of the process.
     */
    private static final ExecutorService network = Executors.newSingleThreadExecutor();
    private PushTokenManager() {}

    public static void register(Context context) {
        String auth = SecurePreferences.get(context).getString("token", "");
        if (auth == null || auth.isBlank()) return;
        // Only success is handled; if the token lookup fails, nothing is sent.
        FirebaseMessaging.getInstance().getToken().addOnSuccessListener(token -> send(context, token));
    }

    public static void send(Context context, String fcmToken) {
        if (fcmToken == null || fcmToken.isBlank()) return;
        // The application context is kept so the queued task holds no activity.
        Context app = context.getApplicationContext();
        // The auth token is captured now, so the task uses the token present when send was called.
        String auth = SecurePreferences.get(app).getString("token", "");
        if (auth == null || auth.isBlank()) return;
        network.execute(() -> {
            HttpURLConnection connection = null;
            try {
                JSONObject body = new JSONObject().put("token", fcmToken).put("deviceId", deviceId(app)).put("platform", "android");
                connection = (HttpURLConnection) new URL("https://backend.example/api/devices/fcm").openConnection();
                connection.setRequestMethod("POST");
                connection.setConnectTimeout(8_000);
                connection.setReadTimeout(10_000);
                connection.setDoOutput(true);
                connection.setRequestProperty("Authorization", "Bearer " + auth);
                connection.setRequestProperty("Content-Type", "application/json");
                try (OutputStream output = connection.getOutputStream()) { output.write(body.toString().getBytes(StandardCharsets.UTF_8)); }
                // Reading the code makes the connection complete the exchange; the value itself is
                // ignored.
                connection.getResponseCode();
            } catch (Exception ignored) {} finally {
                if (connection != null) connection.disconnect();
            }
        });
    }

    /**
     * Joins the package name and ANDROID_ID with a colon, using "unknown" when the setting is
     * null.
     */
    private static String deviceId(Context context) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return context.getPackageName() + ":" + (androidId == null ? "unknown" : androidId);
    }
}
