package com.calldorado.android;

import android.content.Context;

/**
 * The name the interstitial code gives the ad settings; CalldoradoApplication.getAdSettings()
 * returns one, so it serves both names.
 */
public class AdSettings2 extends AdSettings {

    public AdSettings2(Context context) {
        super(context);
    }
}
