package com.dordalio.roadsidestore;

import android.content.Context;
import android.content.SharedPreferences;

/** The session store (token, name, email, role and shop ids), private to the app. */
public final class SecurePreferences {
    private SecurePreferences() {}

    public static SharedPreferences get(Context context) {
        return context.getApplicationContext().getSharedPreferences(AuthActivity.PREFS, Context.MODE_PRIVATE);
    }
}
