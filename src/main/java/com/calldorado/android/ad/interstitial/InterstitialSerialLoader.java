/*
 * Loads one zone's interstitial by trying its ad profiles in order until a provider loads. load
 * starts at index 0, and requestCurrentAd builds a provider for the current profile through
 * AdFactory. A load failure, an invalid profile or a missing provider calls tryNextProfile, which
 * advances index and either tries again or reports onAdFailed once the list is used up. The most
 * recently created provider is the one used by show, setCallback and destroy.
 */
package com.calldorado.android.ad.interstitial;

import android.content.Context;

import com.calldorado.android.AdSettings2;
import com.calldorado.android.CalldoradoApplication;
import com.calldorado.android.DebugLog;
import com.calldorado.android.ad.AdFactory;
import com.calldorado.android.ad.interfaces.AdLoadListener;
import com.calldorado.data.AdProfile;
import com.calldorado.data.AdProfileList;

public class InterstitialSerialLoader {

    private static final String TAG = InterstitialSerialLoader.class.getSimpleName();
    private final String zone;
    private final InterstitialLoadListener listener;
    private Context context;
    /**
     * Position of the profile being tried; reaches the list size once every profile has been
     * tried.
     */
    private int index = 0;
    private AdProfileList adProfileList;
    private BaseInterstitial provider;
    private AdSettings2 settings;
    /**
     * Set true when the chain ends, on success and on exhaustion alike.
     */
    private boolean loaded = false;
    private boolean succeeded = false;
    private CalldoradoApplication application;

    public InterstitialSerialLoader(Context context, String zone, InterstitialLoadListener listener) {
        this.context = context;
        this.zone = zone;
        this.listener = listener;
        application = CalldoradoApplication.getInstance(context);
        settings = application.getAdSettings();

        // adProfileList stays null when the ad container, its zones or this zone is absent; load
        // then only logs.
        if (application.getAdContainer() != null && application.getAdContainer().getAdZones() != null && application.getAdContainer().getAdZones().findZone(zone) != null) {
            adProfileList = application.getAdContainer().getAdZones().findZone(zone).getAdProfiles();
        } else {
            DebugLog.error(TAG, "adProfileList is null");
        }

    }

    public final void load() {
        // None of these branches calls the listener, so with no profiles, or with ads turned off,
        // the caller hears nothing.
        if (adProfileList != null && !adProfileList.isEmpty() && application.getClientConfig().isAdsEnabled()) {
            DebugLog.debug(TAG, "loading, adProfileList size = " + adProfileList.size());
            requestCurrentAd();
        } else {
            if (adProfileList == null) {
                DebugLog.error(TAG, "adProfileList is null");
            } else if (adProfileList.isEmpty()) {
                DebugLog.error(TAG, "adProfileList is empty");
            } else {
                DebugLog.warn(TAG, "Premium=" + application.getClientConfig().isAdsEnabled());
            }
        }
    }

    private void requestCurrentAd() {
        // The index check guards get; tryNextProfile then steps past the end and reports failure.
        if (adProfileList == null || adProfileList.isEmpty() || index == adProfileList.size()) {
            tryNextProfile();
            DebugLog.warn(TAG, "Trying next because list is null, empty or reached the end");
            return;
        }
        AdProfile adModel = adProfileList.get(index);

        if (adModel.isValid() || adModel.isValidAlternative()) {
            DebugLog.debug(TAG, "Adprofile is valid. Creating request");

            // This listener drives the chain: success stops it and failure advances to the next
            // profile. A load reports one outcome: a provider's late answer after its timeout
            // has already failed it is dropped.
            if (provider != null) {
                // Only the newest provider is kept, so the previous one is destroyed before it is
                // replaced.
                provider.destroy();
            }
            provider = AdFactory.createInterstitial(adModel, new AdLoadListener() {
                private boolean reported;

                @Override
                public void onLoaded() {
                    if (reported) return;
                    reported = true;
                    loaded = true;
                    succeeded = true;

                    if (listener != null) {
                        listener.onAdLoaded();
                    }
                }

                @Override
                public void onFailed() {
                    if (reported) return;
                    reported = true;
                    tryNextProfile();
                }
            });

            if (provider != null) {
                // Only profiles whose provider is "dfp" receive the shared ad settings.
                if ("dfp".equals(adModel.getProvider())) {
                    provider.setSettings(settings);
                }
                DebugLog.debug(TAG, "Valid provider " + adModel.getProvider() + ", requesting ad");
                provider.load(context);
            } else {
                DebugLog.debug(TAG, "mCurrentInterstitial == null, trying next");
                tryNextProfile();
            }
        } else {
            DebugLog.error(TAG, "Adprofile is not valid. May be caused by the format of the AdUnit ID. Trying" +
                    " next in list");
            DebugLog.error(TAG, adModel.toString());
            // Invalid profiles advance synchronously, so a run of them recurses through
            // requestCurrentAd and tryNextProfile once per profile.
            tryNextProfile();
        }
    }

    /**
     * Public, so a caller can also advance the chain. Example with three profiles: failures at
     * index 0 and 1 move on to 1 and 2. A failure at 2 makes index 3, which is not below 3, so the
     * listener gets onAdFailed and settings gets onAllProfilesFailed.
     */
    public final void tryNextProfile() {
        DebugLog.debug(TAG, "Trying next adprofile model on index${} " + index);
        index++;
        if (adProfileList == null || index >= adProfileList.size()) {
            loaded = true;
            if (listener != null) {
                listener.onAdFailed();
            }
            if (settings != null) {
                settings.onAllProfilesFailed();
            }
        } else {
            requestCurrentAd();
        }
    }

    public final void destroy() {
        if (provider != null) {
            provider.destroy();
        } else {
            DebugLog.warn(TAG, "Cannot destroy current interstitial because it is null");
        }
    }

    /**
     * Shows through whichever provider was created last, which may be one whose load failed;
     * returns false when there is no provider.
     */
    public final boolean show() {
        boolean b = false;
        if (provider != null) {
            b = provider.show();
            DebugLog.debug(TAG, "showing interstitial " + b);
        } else {
            DebugLog.warn(TAG, "Cannot show current interstitial because it is null");
        }
        return b;
    }

    /**
     * Reaches only the current provider; a provider that tryNextProfile creates later does not
     * receive this callback.
     */
    public final void setCallback(InterstitialCallback callback) {
        if (provider != null) {
            DebugLog.debug(TAG, "Setting interface on interstitial ");
            provider.setCallback(callback);
        } else {
            DebugLog.warn(TAG, "Cannot set interface on current interstitial because it is null");
        }
    }

    public final String getZone() {
        return zone;
    }
}
