/*
 * Loads a single audience-network banner 250 dp high for a profile and passes the result to the
 * waterfall listener; clicks are counted in the stats.
 */
package com.calldorado.android.ad.providers;

import android.content.Context;

import com.calldorado.analytics.StatsReceiver;
import com.calldorado.android.DebugLog;
import com.calldorado.android.ad.adaptor.AdViewProvider;
import com.calldorado.android.ad.interfaces.AdLoadListener;
import com.calldorado.data.AdProfile;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdSettings;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;

/**
 * A facebook profile's ad as a 250 dp high view, from the audience-network SDK.
 */
public class FacebookBanner extends AdViewProvider {

    private static final String TAG = FacebookBanner.class.getSimpleName();

    public FacebookBanner(AdProfile adProfile, AdLoadListener adListener) {
        super(adProfile, adListener);
    }

    @Override
    public void load(final Context context) {
        // setTestMode is SDK-wide, so each load sets it from its own profile before building the
        // view.
        AdSettings.setTestMode(adProfile.isTestAd());
        AdView view = new AdView(context, adProfile.getAdUnitId(), AdSize.RECTANGLE_HEIGHT_250);
        view.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded(Ad ad) {
                adListener.onLoaded();
            }

            @Override
            public void onError(Ad ad, AdError error) {
                DebugLog.debug(TAG, "failed to load: " + error.getErrorMessage());
                // onFailed lets the waterfall destroy this provider and move on to the next
                // profile.
                adListener.onFailed();
            }

            @Override
            public void onAdClicked(Ad ad) {
                // Clicks are logged under the profile's provider name; impressions are ignored.
                StatsReceiver.logAdClick(context, adProfile.getProvider());
            }

            @Override
            public void onLoggingImpression(Ad ad) {
            }
        });
        // Set before loadAd, so destroy can release the view while the request is still out.
        adView = view;
        view.loadAd();
    }

    @Override
    public void destroy() {
        if (adView != null) {
            ((AdView) adView).destroy();
        }
    }
}
