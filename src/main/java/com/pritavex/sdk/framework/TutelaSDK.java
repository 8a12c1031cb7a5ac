/*
 * Declares the app-facing calls: initializing with an API key from an Application or any Context,
 * with or without a consent flag; stopping and checking the service; supplying a config, setAaid
 * and consent; checking location permission from an Activity; and registering or unregistering
 * broadcast receivers.
 */
package com.pritavex.sdk.framework;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;

/**
 * The SDK's public API, implemented by TutelaSDKStandard.
 */
public interface TutelaSDK {

    /**
     * The no-argument stopTutelaService below is the form without a Context.
     */
    @Deprecated
    void stopTutelaService(Context context);

    void stopTutelaService();

    boolean isTutelaServiceActive(Context context);

    void initializeWithApiKey(String apiKey, Application context, boolean consented) throws TUException;

    void initializeWithApiKey(String apiKey, Application context) throws TUException;

    void initializeWithApiKey(String apiKey, Context context, boolean consented) throws TUException;

    void initializeWithApiKey(String apiKey, Context context) throws TUException;

    void setConfig(TutelaSDKConfig config) throws TUException;

    void setAaid(String newAaid, Context context);

    void userConsent(Context context, boolean isConsentGranted);

    boolean checkLocationPermissions(Activity activity);

    boolean registerReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter);

    boolean unRegisterReceiver(Context context, BroadcastReceiver receiver);
}
