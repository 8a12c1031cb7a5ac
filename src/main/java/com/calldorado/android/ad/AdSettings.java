package com.calldorado.android.ad;

import android.content.Context;

import com.calldorado.android.CalldoradoApplication;

/**
 * Ad settings that follow the server's config.
 */
public class AdSettings {

    /** After a server config has been stored: the ad zones are read again. */
    public static void refresh(Context context) {
        CalldoradoApplication.getInstance(context).getAdConfig().reload();
    }
}
