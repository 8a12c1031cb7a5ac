/*
 * Show-time events a provider reports to whatever displays the interstitial.
 */
package com.calldorado.android.ad.interstitial;

public interface InterstitialCallback {

    void onFailed(int level);
    void onClosed();
    void onShown();
}
