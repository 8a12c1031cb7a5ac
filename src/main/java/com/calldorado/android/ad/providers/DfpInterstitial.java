/*
 * Loads a Google Publisher interstitial for a profile and reports the load result to the waterfall
 * listener. Showing and closing go to the optional callback kept by BaseInterstitial. The ad can
 * be shown only after the SDK reports it loaded.
 */
package com.calldorado.android.ad.providers;

import android.content.Context;

import com.calldorado.android.DebugLog;
import com.calldorado.android.ad.interfaces.AdLoadListener;
import com.calldorado.android.ad.interstitial.BaseInterstitial;
import com.calldorado.data.AdProfile;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherInterstitialAd;

/**
 * A dfp profile's interstitial, from Google's ad SDK.
 */
public class DfpInterstitial extends BaseInterstitial {

    private static final String TAG = DfpInterstitial.class.getSimpleName();
    private PublisherInterstitialAd interstitialAd;

    public DfpInterstitial(AdProfile adProfile, AdLoadListener adListener) {
        this.adProfile = adProfile;
        this.adListener = adListener;
    }

    @Override
    public void load(Context context) {
        this.context = context;
        interstitialAd = new PublisherInterstitialAd(context);
        interstitialAd.setAdUnitId(adProfile.getAdUnitId());
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                // The flag is set before the listener runs, so a listener that checks it already
                // sees the outcome; the same holds for failed.
                loaded = true;
                adListener.onLoaded();
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                DebugLog.debug(TAG, "failed to load, error " + errorCode);
                failed = true;
                adListener.onFailed();
            }

            @Override
            public void onAdOpened() {
                // The callback is optional; without one, opening and closing are not reported.
                if (callback != null) {
                    callback.onShown();
                }
            }

            @Override
            public void onAdClosed() {
                if (callback != null) {
                    callback.onClosed();
                }
            }
        });
        interstitialAd.loadAd(new PublisherAdRequest.Builder().build());
        // Called after loadAd, so the request is already out when the check is scheduled.
        scheduleLoadCheck();
    }

    @Override
    public boolean show() {
        // Returns false before load, after destroy, or while the ad is still loading, without
        // calling the SDK.
        if (interstitialAd == null || !interstitialAd.isLoaded()) {
            return false;
        }
        interstitialAd.show();
        return true;
    }

    @Override
    public void destroy() {
        // Only the reference is dropped; afterwards show returns false.
        interstitialAd = null;
    }
}
