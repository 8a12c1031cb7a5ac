/*
 * Stand-in for Google's AdListener (com.google.android.gms:play-services-ads, not served): the
 * events an ad reports to the app. Ad services are not rebuilt.
 */
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdOpened() {
    }

    public void onAdClosed() {
    }
}
