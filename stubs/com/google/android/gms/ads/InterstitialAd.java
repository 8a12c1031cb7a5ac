/*
 * Stand-in for AdMob's InterstitialAd (com.google.android.gms:play-services-ads, not served). Ad
 * services are not rebuilt: a request with an ad unit fills with a placeholder, and show() opens
 * the stand-in AdActivity.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

public class InterstitialAd {
    private final Context context;
    private String adUnitId;
    private boolean loaded;

    public InterstitialAd(Context context) {
        this.context = context;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    /** The outcome comes later on the main thread, as from the network. */
    public void loadAd(AdRequest request) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                loaded = !TextUtils.isEmpty(adUnitId);
            }
        });
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        if (loaded) {
            loaded = false;
            AdActivity.show(context, adUnitId, null);
        }
    }
}
