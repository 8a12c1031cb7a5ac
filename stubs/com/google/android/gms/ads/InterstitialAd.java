/*
 * Stand-in for AdMob's InterstitialAd (com.google.android.gms:play-services-ads, not served). Ad
 * services are not rebuilt: loadAd only records the request, and no ad is ever loaded or shown.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public class InterstitialAd {
    private final Context context;
    private String adUnitId;

    public InterstitialAd(Context context) {
        this.context = context;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void loadAd(AdRequest request) {
        Log.d("InterstitialAd", "load requested for " + adUnitId + "; no ad service here");
    }
}
