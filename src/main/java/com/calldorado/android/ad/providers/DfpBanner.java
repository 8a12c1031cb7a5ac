/*
 * Loads a single Google Publisher banner in the medium-rectangle size and passes its load result
 * to the waterfall listener that created it.
 */
package com.calldorado.android.ad.providers;

import android.content.Context;

import com.calldorado.android.DebugLog;
import com.calldorado.android.ad.adaptor.AdViewProvider;
import com.calldorado.android.ad.interfaces.AdLoadListener;
import com.calldorado.data.AdProfile;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;

/**
 * A dfp profile's ad as a 300x250 view, from Google's ad SDK.
 */
public class DfpBanner extends AdViewProvider {

    private static final String TAG = DfpBanner.class.getSimpleName();

    public DfpBanner(AdProfile adProfile, AdLoadListener adListener) {
        super(adProfile, adListener);
    }

    @Override
    public void load(Context context) {
        PublisherAdView view = new PublisherAdView(context);
        view.setAdUnitId(adProfile.getAdUnitId());
        view.setAdSizes(AdSize.MEDIUM_RECTANGLE);
        view.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                adListener.onLoaded();
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                DebugLog.debug(TAG, "failed to load, error " + errorCode);
                // onFailed makes the waterfall destroy this provider and try its next profile.
                adListener.onFailed();
            }
        });
        // Set before loadAd, so destroy can release the view while the request is still out, and
        // getAdView returns it once onLoaded arrives.
        adView = view;
        view.loadAd(new PublisherAdRequest.Builder().build());
    }

    @Override
    public void destroy() {
        // Null only when load was never called.
        if (adView != null) {
            ((PublisherAdView) adView).destroy();
        }
    }
}
