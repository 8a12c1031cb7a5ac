package com.calldorado.android.ad;

import android.content.Context;
import android.content.SharedPreferences;

import com.calldorado.data.ZoneListSerializer;

/**
 * The ad zones and their waterfalls. The ad list is kept as JSON (ZoneListSerializer) in the
 * preferences "calldorado.banners" under "adZones", where the waterfall editor saves it too.
 */
public class AdConfig {

    public static final String PREFS_NAME = "calldorado.banners";
    public static final String KEY_AD_ZONES = "adZones";

    private final SharedPreferences prefs;
    private ZoneListSerializer zones;

    public AdConfig(Context context) {
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /** Read once from the stored ad list; changes made to it in memory show at once. */
    public synchronized ZoneListSerializer getAdProfiles() {
        if (zones == null) {
            zones = ZoneListSerializer.parse(prefs.getString(KEY_AD_ZONES, ""));
        }
        return zones;
    }

    public ZoneListSerializer getAdZones() { return getAdProfiles(); }

    public ZoneListSerializer getAdZoneList() { return getAdProfiles(); }

    public ZoneListSerializer getWaterfallConfig() { return getAdProfiles(); }

    /** Stores a new ad list; an empty one drops the zones. */
    public synchronized void setAdList(String adList) {
        prefs.edit().putString(KEY_AD_ZONES, adList).apply();
        zones = null;
    }

    /** The next read takes the stored ad list again. */
    public synchronized void reload() {
        zones = null;
    }
}
