/*
 * Chooses a banner or interstitial class from the profile's provider string and wraps the caller's
 * listener so the profile's request status tracks the load. An unknown provider returns before
 * track is called, so its status stays as it was.
 */
package com.calldorado.android.ad;

import com.calldorado.android.DebugLog;
import com.calldorado.android.ad.adaptor.AdViewProvider;
import com.calldorado.android.ad.interfaces.AdLoadListener;
import com.calldorado.android.ad.interstitial.BaseInterstitial;
import com.calldorado.android.ad.providers.DfpBanner;
import com.calldorado.android.ad.providers.DfpInterstitial;
import com.calldorado.android.ad.providers.FacebookBanner;
import com.calldorado.android.ad.providers.FacebookInterstitial;
import com.calldorado.data.AdProfile;

/**
 * Makes the provider for an ad profile: "dfp" (Google's ad SDK) or "facebook" (the
 * audience-network SDK); null for another provider. The profile's request status follows the
 * provider's outcome; a profile set to "no fill" reports every load as failed.
 */
public class AdFactory {

    private static final String TAG = AdFactory.class.getSimpleName();

    public static BaseInterstitial createInterstitial(AdProfile profile, AdLoadListener listener) {
        // Calling equals on the literal gives false, not an exception, when the provider is null.
        if ("dfp".equals(profile.getProvider())) {
            return new DfpInterstitial(profile, track(profile, listener));
        }
        if ("facebook".equals(profile.getProvider())) {
            return new FacebookInterstitial(profile, track(profile, listener));
        }
        // Callers must handle null for any provider other than the two named.
        return null;
    }

    public static AdViewProvider createAdView(AdProfile profile, AdLoadListener listener) {
        if ("dfp".equals(profile.getProvider())) {
            return new DfpBanner(profile, track(profile, listener));
        }
        if ("facebook".equals(profile.getProvider())) {
            return new FacebookBanner(profile, track(profile, listener));
        }
        return null;
    }

    private static AdLoadListener track(final AdProfile profile, final AdLoadListener listener) {
        // Runs while building the constructor's argument, so the status is "requested" before the
        // provider object exists.
        profile.setRequestStatus("requested");
        return new AdLoadListener() {
            @Override
            public void onLoaded() {
                // A successful load on a no-fill profile is turned into a failure, so the status
                // becomes "failed" and the caller only ever gets onFailed.
                if (profile.isNf()) {
                    DebugLog.debug(TAG, "no fill set for " + profile.getProvider());
                    onFailed();
                    return;
                }
                // Set before the caller is told, so the caller already sees "loaded" inside
                // onLoaded.
                profile.setRequestStatus("loaded");
                listener.onLoaded();
            }

            @Override
            public void onFailed() {
                profile.setRequestStatus("failed");
                listener.onFailed();
            }
        };
    }
}
