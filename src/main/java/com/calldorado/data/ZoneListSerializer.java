/*
 * Keeps the ad zones as a list and turns them to and from the stored ad-list JSON. parse builds
 * ZoneConfig and AdProfile objects from that text, and serialize writes them with the same keys
 * parse reads. Lookups go by zone name, either directly or through an AdProfileType's name.
 */
package com.calldorado.data;

import android.content.Context;
import android.text.TextUtils;

import com.calldorado.android.DebugLog;
import com.calldorado.android.ad.AdProfileType;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The ad zones, and their JSON form as the ad list is stored:
 * [{"name": zone, "profiles": [{"provider", "adUnitId", "adType", "nf", "testAd"}, ...]}, ...].
 */
public class ZoneListSerializer extends ArrayList<ZoneConfig> {

    private static final String TAG = ZoneListSerializer.class.getSimpleName();

    /** The zone of that name, or null. */
    public ZoneConfig findZone(String name) {
        // A linear scan: with duplicate names the first zone in list order wins, and a null name
        // matches no zone.
        for (ZoneConfig zone : this) {
            if (zone.getName().equals(name)) {
                return zone;
            }
        }
        return null;
    }

    public ZoneConfig getZone(AdProfileType type) {
        // A null type gives null without a search; otherwise the type's name is the zone name.
        return type == null ? null : findZone(type.getName());
    }

    public ZoneConfig getWaterfall(AdProfileType type) {
        return getZone(type);
    }

    public static JSONArray serialize(Context context, ZoneListSerializer zones) {
        JSONArray array = new JSONArray();
        try {
            for (ZoneConfig zone : zones) {
                JSONArray profiles = new JSONArray();
                for (AdProfile profile : zone.getAdProfiles()) {
                    profiles.put(new JSONObject()
                            .put("provider", profile.getProvider())
                            .put("adUnitId", profile.getAdUnitId())
                            .put("adType", profile.getAdType())
                            .put("nf", profile.isNf())
                            .put("testAd", profile.isTestAd()));
                }
                array.put(new JSONObject().put("name", zone.getName()).put("profiles", profiles));
            }
        } catch (JSONException e) {
            // The zones written before the error stay in the array, so the result may hold fewer
            // zones than the list.
            DebugLog.e(TAG, "serialize failed", e);
        }
        return array;
    }

    /** The zones in an ad list; an empty or broken list gives no zones. */
    public static ZoneListSerializer parse(String adList) {
        ZoneListSerializer zones = new ZoneListSerializer();
        // Null or empty text gives an empty list without logging.
        if (TextUtils.isEmpty(adList)) {
            return zones;
        }
        try {
            JSONArray array = new JSONArray(adList);
            for (int i = 0; i < array.length(); i++) {
                JSONObject zoneJson = array.getJSONObject(i);
                ZoneConfig zone = new ZoneConfig(zoneJson.getString("name"));
                // A zone without a profiles array is kept, with an empty waterfall.
                JSONArray profiles = zoneJson.optJSONArray("profiles");
                for (int j = 0; profiles != null && j < profiles.length(); j++) {
                    JSONObject p = profiles.getJSONObject(j);
                    // provider is required: a profile without it throws and, through the catch,
                    // empties the whole list; the other fields fall back to null or false.
                    AdProfile profile = new AdProfile(p.getString("provider"));
                    profile.setAdUnitId(p.optString("adUnitId", null));
                    profile.setAdType(p.optString("adType", null));
                    profile.setNf(p.optBoolean("nf"));
                    profile.setTestAd(p.optBoolean("testAd"));
                    zone.getAdProfiles().add(profile);
                }
                zones.add(zone);
            }
        } catch (JSONException e) {
            DebugLog.e(TAG, "ad list not readable: " + adList, e);
            // Clearing makes the result all-or-nothing: one bad zone or profile also drops the
            // zones parsed before it.
            zones.clear();
        }
        return zones;
    }
}
