package com.calldorado.android;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * What the ad parts note about the user's calls and the ads, in the preferences "calldorado.ads":
 * the last number called, and when all profiles of a zone last failed and how often.
 */
public class AdSettings {

    private final SharedPreferences prefs;

    public AdSettings(Context context) {
        prefs = context.getSharedPreferences("calldorado.ads", Context.MODE_PRIVATE);
    }

    public void setLastNumber(String number) {
        prefs.edit().putString("lastNumber", number).apply();
    }

    public void onAllProfilesFailed() {
        prefs.edit()
                .putLong("allProfilesFailedAt", System.currentTimeMillis())
                .putInt("allProfilesFailedCount", prefs.getInt("allProfilesFailedCount", 0) + 1)
                .apply();
    }
}
