/*
 * Keeps per-account long values, such as read marks, in a private preferences file. Each marker
 * key is prefixed with a short hash of the signed-in identity from SecurePreferences, so accounts
 * on one device keep separate values, and every get or put recomputes that prefix.
 */
package com.dordalio.roadsidestore;

import android.content.Context;
import android.content.SharedPreferences;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;

/** Stores read marks separately for each account, keyed by a hash of the session identity. */
public final class ReadState {
    private static final String PREFS = "roadside_read_state";

    private ReadState() {
    }

    private static SharedPreferences preferences(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static String account(Context context) {
        SharedPreferences session = SecurePreferences.get(context);
        // Email is the preferred identity, and trimming and lowercasing map case variants to one
        // account.
        String identity = session.getString("email", "").trim().toLowerCase(Locale.ROOT);
        if (identity.isEmpty()) {
            identity = session.getString("name", "account").trim().toLowerCase(Locale.ROOT)
                    + "|" + session.getString("role", "USER");
        }
        try {
            byte[] bytes = MessageDigest.getInstance("SHA-256")
                    .digest(identity.getBytes(StandardCharsets.UTF_8));
            StringBuilder out = new StringBuilder();
            // Only the first 8 digest bytes are kept, giving a 16-character hex prefix.
            for (int i = 0; i < 8; i++) {
                out.append(String.format(Locale.ROOT, "%02x", bytes[i]));
            }
            return out.toString();
        } catch (Exception e) {
            // If hashing fails, the string hash is used instead, which gives this account a
            // different prefix.
            return Integer.toHexString(identity.hashCode());
        }
    }

    private static String key(Context context, String marker) {
        return account(context) + "_" + marker;
    }

    public static long getLong(Context context, String marker) {
        // Markers that were never stored read as 0.
        return preferences(context).getLong(key(context, marker), 0L);
    }

    public static void putLong(Context context, String marker, long value) {
        preferences(context).edit().putLong(key(context, marker), value).apply();
    }
}
