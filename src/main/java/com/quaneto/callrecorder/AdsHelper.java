/*
 * Holds one app-wide native-ad manager in an eagerly created static singleton. loadNativeAds
 * builds a new manager for the given context and ad count and stores it, replacing any earlier
 * one; getNativeAdsManager returns null until a manager has been set or loaded.
 */
package com.quaneto.callrecorder;

import android.content.Context;

import com.facebook.ads.NativeAdsManager;

public class AdsHelper {

    private NativeAdsManager nativeAdsManager;

    private static AdsHelper instance = new AdsHelper();

    private AdsHelper(){

    }
    public static AdsHelper getInstance() {
        return instance;
    }
    public void setNativeAdsManager(NativeAdsManager nativeAdsManager){
        this.nativeAdsManager = nativeAdsManager;
    }
    public NativeAdsManager getNativeAdsManager(){
        return this.nativeAdsManager;
    }


    public void loadNativeAds(Context context, int numberAdsNeeded){
        nativeAdsManager = new NativeAdsManager(context, "YOUR_FACEBOOK_PLACEMENT_ID", numberAdsNeeded);
        setNativeAdsManager(nativeAdsManager);
    }
}
