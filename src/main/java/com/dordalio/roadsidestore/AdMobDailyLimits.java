package com.dordalio.roadsidestore;

import android.content.Context;
import android.content.SharedPreferences;

import java.time.LocalDate;

/** Caps native-ad requests per day; the count starts again each day. */
public final class AdMobDailyLimits {
    static final int DAILY_NATIVE_REQUESTS = 10;
    /** Google's published test unit for native ads: no real ad account is used. */
    static final String TEST_NATIVE_UNIT = "ca-app-pub-3940256099942544/2247696110";
    private AdMobDailyLimits() {}

    private static SharedPreferences store(Context context) {
        return context.getApplicationContext().getSharedPreferences("roadside_ads", Context.MODE_PRIVATE);
    }

    private static int todayCount(Context context) {
        SharedPreferences prefs = store(context);
        return LocalDate.now().toString().equals(prefs.getString("day", "")) ? prefs.getInt("nativeRequests", 0) : 0;
    }

    public static boolean liveAdsEnabled(Context context) { return todayCount(context) < DAILY_NATIVE_REQUESTS; }

    public static String nativeUnit(Context context) {
        store(context).edit().putString("day", LocalDate.now().toString()).putInt("nativeRequests", todayCount(context) + 1).apply();
        return TEST_NATIVE_UNIT;
    }
}
