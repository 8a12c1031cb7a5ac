/*
 * Base for one provider's interstitial: subclasses implement load, show and destroy, and the final
 * setters hand in the settings and the show-time callback. scheduleLoadCheck starts a
 * once-a-second LoadTimeoutCheck poll. That poll reads the loaded and failed flags, advances
 * retryCount and, on timeout, calls adListener.onFailed.
 */
package com.calldorado.android.ad.interstitial;

import android.content.Context;
import android.os.Handler;

import com.calldorado.android.AdSettings2;
import com.calldorado.android.ad.AdConfig;
import com.calldorado.android.ad.interfaces.AdLoadListener;
import com.calldorado.data.AdProfile;

public abstract class BaseInterstitial {

    static final String TAG = BaseInterstitial.class.getSimpleName();

    protected boolean loaded;
    protected boolean failed;
    protected Context context;
    protected InterstitialCallback callback;
    protected AdSettings2 settings;
    protected AdLoadListener adListener;
    protected AdConfig adController;
    protected AdProfile adProfile;
    private final int maxRetries = 7; // 7 seconds
    int retryCount = 0;

    public BaseInterstitial() {
        loaded = false;
        failed = false;
    }

    public abstract void load(Context context);

    public abstract boolean show();

    public abstract void destroy();

    public final void setSettings(AdSettings2 settings) {
        this.settings = settings;
    }

    public final void setCallback(InterstitialCallback callback) {
        this.callback = callback;
    }

    /**
     * The no-argument Handler binds to the calling thread's Looper, so call this from a thread
     * that has one.
     */
    protected final void scheduleLoadCheck() {
        new Handler().postDelayed(new LoadTimeoutCheck(this), 1000);
    }
}
