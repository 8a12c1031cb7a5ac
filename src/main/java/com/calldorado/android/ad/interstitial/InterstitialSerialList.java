/*
 * List of zone loaders with a lookup by zone. findByZone scans the whole list and returns the last
 * match, or null for a null or empty zone or when nothing matches.
 */
package com.calldorado.android.ad.interstitial;

import android.text.TextUtils;

import java.util.ArrayList;

public final class InterstitialSerialList extends ArrayList<InterstitialSerialLoader> {

    public InterstitialSerialLoader findByZone(String zone) {
        InterstitialSerialLoader ins = null;

        if (!TextUtils.isEmpty(zone)) {
            for (InterstitialSerialLoader inter : this) {

                if (zone.equals(inter.getZone())) {
                    ins = inter;
                }
            }
        }

        return ins;
    }
}
