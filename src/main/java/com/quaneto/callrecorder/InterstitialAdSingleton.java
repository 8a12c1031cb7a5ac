/*
 * Keeps one lazily created holder for an interstitial ad. Each loadInterstitial call replaces the
 * public interstitialAd with a new ad bound to the given context, sets adUnitId on it and starts
 * loading with a default request; callers then read interstitialAd directly.
 */
package com.quaneto.callrecorder;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

public class InterstitialAdSingleton{

    /**
     * Stays null until the first getInstance call creates the holder.
     */
    private static InterstitialAdSingleton instance = null;

    public InterstitialAd interstitialAd;

    public String adUnitId = "YOUR_AD_UNIT_ID";

    private InterstitialAdSingleton(){
    }

    public static InterstitialAdSingleton getInstance() {
        if (instance == null) {
            instance = new InterstitialAdSingleton();
        }
        return instance;
    }

    public void loadInterstitial(Context context){
        interstitialAd = new InterstitialAd(context);
        interstitialAd.setAdUnitId(adUnitId);
        AdRequest adRequest = new AdRequest.Builder().build();
        interstitialAd.loadAd(adRequest);

        Log.d("InterstitialSingleton", adUnitId);
    }
}
