package com.calldorado.android.ad;

import android.content.Context;

import com.calldorado.android.CalldoradoApplication;
import com.calldorado.android.ad.adaptor.AdViewProvider;
import com.calldorado.data.AdProfile;

/**
 * A loaded ad waiting in the ad queue. The priority is the profile's place in its waterfall
 * (0 the first, the best); the queue keeps the newest ad first.
 */
public class AdBufferItem implements Comparable<AdBufferItem> {

    /** How long a loaded ad may wait to be shown, unless the debug ad timeout says otherwise. */
    static final long EXPIRY_MS = 60 * 60 * 1000L;

    private final AdViewProvider adViewProvider;
    private final AdProfile adProfile;
    private final int priority;
    private final long timestamp;

    public AdBufferItem(AdViewProvider adViewProvider, AdProfile adProfile, int priority) {
        this.adViewProvider = adViewProvider;
        this.adProfile = adProfile;
        this.priority = priority;
        this.timestamp = System.currentTimeMillis();
    }

    public AdViewProvider getAdViewProvider() { return adViewProvider; }

    public int getPriority() { return priority; }

    public long getTimestamp() { return timestamp; }

    /** The debug ad timeout, in seconds, replaces the hour a loaded ad lasts. */
    public boolean isExpired(Context context) {
        long timeout = CalldoradoApplication.getInstance(context).getClientConfig().getDebugAdTimeout();
        return System.currentTimeMillis() - timestamp > (timeout > 0 ? timeout * 1000 : EXPIRY_MS);
    }

    /** Its view has been handed out to a screen. */
    public boolean isUsed() { return adViewProvider.isUsed(); }

    public String getDescription(Context context) {
        return adProfile.getProvider() + " " + adProfile.getAdUnitId() + ", priority=" + priority
                + ", age=" + (System.currentTimeMillis() - timestamp) / 1000 + " s"
                + (isUsed() ? ", used" : "") + (isExpired(context) ? ", expired" : "");
    }

    public String toDebugString(Context context) { return getDescription(context); }

    public String toDisplayString(Context context) { return getDescription(context); }

    @Override
    public int compareTo(AdBufferItem other) {
        return Long.compare(other.timestamp, timestamp);
    }
}
