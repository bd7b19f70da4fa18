/*
 * Keeps the theme choice in SecurePreferences and maps it to AppCompat's app-wide night mode; save
 * stores the choice and then applies it immediately.
 */
package com.dordalio.roadsidestore;

import android.content.Context;

import androidx.appcompat.app.AppCompatDelegate;

public final class ThemeHelper {
    public static final String THEME_BLUE = "blue";
    public static final String THEME_DARK = "dark";
    public static final String PREF_THEME = "appTheme";
    private ThemeHelper() {}

    /**
     * Applies the stored theme: night mode for dark, light mode for blue (the default).
     */
    public static void apply(Context context) {
        // Only the exact value "dark" enables night mode, so a missing value or any other string
        // gives light mode.
        boolean dark = THEME_DARK.equals(SecurePreferences.get(context).getString(PREF_THEME, THEME_BLUE));
        AppCompatDelegate.setDefaultNightMode(dark ? AppCompatDelegate.MODE_NIGHT_YES : AppCompatDelegate.MODE_NIGHT_NO);
    }

    public static void save(Context context, String theme) { SecurePreferences.get(context).edit().putString(PREF_THEME, theme).apply(); apply(context); }
}
