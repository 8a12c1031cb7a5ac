package com.pritavex.sdk.framework;

import android.content.Context;

/**
 * The SDK's monthly mobile-data quota, shared by the active tests and the uploads made over a
 * mobile network. Usage is counted in bytes over a 30-day window kept in the configuration
 * preferences.
 */
final class TestQuota {

    /** Bytes the SDK may use over mobile networks in one window. */
    static final long MONTHLY_LIMIT_BYTES = 100L * 1024L * 1024L;

    private static final long WINDOW_MS = 30L * 24L * 60L * 60L * 1000L;

    private static final Object lock = new Object();

    private TestQuota() {
    }

    /**
     * A server response test sends and receives each packet once.
     */
    static boolean isWithinQuota(Context context, int packetCount, int packetSize) {
        return consume(context, 2L * packetCount * packetSize);
    }

    /**
     * A throughput test downloads and uploads its sizes on top of the server response probes.
     */
    static boolean isWithinTestSizeQuota(Context context, int packetCount, int packetSize, long downloadBytes,
                                         long uploadBytes) {
        return consume(context, 2L * packetCount * packetSize + downloadBytes + uploadBytes);
    }

    static boolean hasQuotaFor(Context context, long bytes) {
        return consume(context, bytes);
    }

    /**
     * Counts the bytes when they fit in what is left of the window.
     */
    private static boolean consume(Context context, long bytes) {
        synchronized (lock) {
            long now = System.currentTimeMillis();
            long windowStart = SdkPreferences.getLongPref(context, SdkPreferences.MONTHLY_CELL_QUOTA_START_TIME);
            long used = SdkPreferences.getLongPref(context, SdkPreferences.CURRENT_MONTHLY_CELL_USAGE);
            if (windowStart == 0L || now - windowStart >= WINDOW_MS) {
                SdkPreferences.putLongPref(context, SdkPreferences.MONTHLY_CELL_QUOTA_START_TIME, now);
                used = 0L;
                SdkPreferences.putLongPref(context, SdkPreferences.CURRENT_MONTHLY_CELL_USAGE, used);
            }
            if (used + bytes > MONTHLY_LIMIT_BYTES) {
                return false;
            }
            SdkPreferences.putLongPref(context, SdkPreferences.CURRENT_MONTHLY_CELL_USAGE, used + bytes);
            return true;
        }
    }
}
