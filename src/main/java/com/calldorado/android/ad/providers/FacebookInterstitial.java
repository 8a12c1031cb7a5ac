/*
 * Loads an audience-network interstitial for a profile and reports its load result to the
 * waterfall listener. Its display and dismissal go to the optional callback, and its clicks go to
 * the stats. The ad is shown only after the SDK reports it loaded.
 */
package com.calldorado.android.ad.providers;

import android.content.Context;

import com.calldorado.analytics.StatsReceiver;
import com.calldorado.android.DebugLog;
import com.calldorado.android.ad.interfaces.AdLoadListener;
import com.calldorado.android.ad.interstitial.BaseInterstitial;
import com.calldorado.data.AdProfile;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdSettings;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;

/**
 * A facebook profile's interstitial, from the audience-network SDK.
 */
public class FacebookInterstitial extends BaseInterstitial {

    private static final String TAG = FacebookInterstitial.class.getSimpleName();
    private InterstitialAd interstitialAd;

    public FacebookInterstitial(AdProfile adProfile, AdLoadListener adListener) {
        this.adProfile = adProfile;
        this.adListener = adListener;
    }

    @Override
    public void load(final Context context) {
        this.context = context;
        // Test mode is SDK-wide, so it is set from this profile before the ad object is built.
        AdSettings.setTestMode(adProfile.isTestAd());
        interstitialAd = new InterstitialAd(context, adProfile.getAdUnitId());
        interstitialAd.setAdListener(new InterstitialAdListener() {
            @Override
            public void onAdLoaded(Ad ad) {
                // loaded and failed are set before the listener is told, so the listener already
                // sees the outcome.
                loaded = true;
                adListener.onLoaded();
            }

            @Override
            public void onError(Ad ad, AdError error) {
                DebugLog.debug(TAG, "failed to load: " + error.getErrorMessage());
                failed = true;
                adListener.onFailed();
            }

            @Override
            public void onInterstitialDisplayed(Ad ad) {
                if (callback != null) {
                    callback.onShown();
                }
            }

            @Override
            public void onInterstitialDismissed(Ad ad) {
                if (callback != null) {
                    callback.onClosed();
                }
            }

            @Override
            public void onAdClicked(Ad ad) {
                // Counted under the profile's provider name, as the banner does.
                StatsReceiver.logAdClick(context, adProfile.getProvider());
            }

            @Override
            public void onLoggingImpression(Ad ad) {
            }
        });
        interstitialAd.loadAd();
        // Scheduled after loadAd, so the request is already out.
        scheduleLoadCheck();
    }

    @Override
    public boolean show() {
        // The short-circuit order means show is called only on a live, loaded ad, and its own
        // return value becomes the result.
        return interstitialAd != null && interstitialAd.isAdLoaded() && interstitialAd.show();
    }

    @Override
    public void destroy() {
        if (interstitialAd != null) {
            interstitialAd.destroy();
            // Nulled after destroy, so a second destroy does nothing and show returns false.
            interstitialAd = null;
        }
    }
}
