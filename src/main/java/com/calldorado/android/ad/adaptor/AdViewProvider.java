package com.calldorado.android.ad.adaptor;

import android.content.Context;
import android.view.View;

import com.calldorado.android.ad.interfaces.AdLoadListener;
import com.calldorado.data.AdProfile;

/**
 * One provider's ad shown as a view inside a screen (the after-call list). Handing the view out
 * marks the ad used.
 */
public abstract class AdViewProvider {

    protected final AdProfile adProfile;
    protected final AdLoadListener adListener;
    protected View adView;
    private boolean used;

    protected AdViewProvider(AdProfile adProfile, AdLoadListener adListener) {
        this.adProfile = adProfile;
        this.adListener = adListener;
    }

    public abstract void load(Context context);

    public abstract void destroy();

    public View getAdView() {
        used = true;
        return adView;
    }

    public boolean isUsed() { return used; }
}
