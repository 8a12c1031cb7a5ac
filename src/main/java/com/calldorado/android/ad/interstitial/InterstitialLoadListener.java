/*
 * Outcome of a loader's run through its zone's ad profiles.
 */
package com.calldorado.android.ad.interstitial;

public interface InterstitialLoadListener {
    void onAdLoaded();

    void onAdFailed();
}
