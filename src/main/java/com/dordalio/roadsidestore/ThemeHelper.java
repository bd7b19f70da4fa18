package com.dordalio.roadsidestore;

import android.content.Context;

import androidx.appcompat.app.AppCompatDelegate;

public final class ThemeHelper {
    public static final String THEME_BLUE = "blue";
    public static final String THEME_DARK = "dark";
    public static final String PREF_THEME = "appTheme";
    private ThemeHelper() {}

    /**
     * Always stores the blue theme and forces light mode; save delegates here, so its theme
     * argument is unused.
     */
    public static void apply(Context context) {
        SecurePreferences.get(context).edit().putString(PREF_THEME, THEME_BLUE).apply();
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
    }

    public static void save(Context context, String theme) { apply(context); }
}
