/*
 * Keeps a per-device data budget for tests in stored preferences. isQuotaAvailable first resets
 * the window start and the used amount once windowMillis has passed. It then estimates the test's
 * traffic from its connection type with blockCost and, under the shared lock, adds that estimate
 * to the used amount only if it still fits under the limit taken from getTimeout(). updateQuota
 * later subtracts the same estimate, clamped at zero, and isIntervalElapsed separately compares
 * the time since the stored last test with a wait time parsed from getServerUrl().
 */
package com.pritavex.sdk.framework;

import android.content.Context;

/**
 * Utility class to decide whether a test fits within the data quota.
 * The estimated data of each accepted test is added to the usage of the quota window,
 * and the usage is reset once the window has elapsed.
 *
 * @exclude
 */

class DataQuotaLimiter {
    /**
     * Added once per counted block in blockCost, on top of the block's payload.
     */
    private static final int SLOT_OVERHEAD = 40; // bytes added per block

    /**
     * blockCost never counts a block larger than this, so bigger amounts are costed as more blocks
     * of this size.
     */
    private static final int MAX_BLOCK = 1500; // largest block size counted

    /**
     * Window length in milliseconds (30 × 86,400,000). The field is not final, so
     * rollWindowIfExpired uses whatever value it holds at call time.
     */
    static long windowMillis = 2592000000L; // 30 days

    final static long DEFAULT_WINDOW_DAYS = 30;

    /**
     * Guards the read-then-write of the stored usage in tryConsume and deductUsage, so two threads
     * cannot both start from the same old usage.
     */
    private static final Object lock = new Object();//lock object for accessing shared params thread safe

    /**
     * checks if the test would stay within the quota data limit and, if so, adds its data to the usage
     *
     * @return true if test complies to the quota data limit, false if not
     */
    protected static boolean isQuotaAvailable(Context context, TestParams meas) {
        // A limit of zero means no quota: the test is accepted without rolling the window or
        // recording any usage.
        if (meas.getTimeout() == 0) return true;
        // The type index is stored as text, and a non-numeric value throws NumberFormatException
        // out of this method.
        int ctype = Integer.parseInt(meas.getTypeIndex());
        TestSizeSettings conversion = new TestSizeSettings(ConnectionTypes.fromCode(ctype));
        // The count and duration settings serve as the incoming and outgoing amounts for the cost
        // estimate.
        long dataIn = conversion.getCount();
        long dataOut = conversion.getDuration();
        return checkAndConsume(context, dataOut, dataIn, meas);
    }

    /**
     * Gives back the estimated cost of the test's connection type, reversing what isQuotaAvailable
     * added, and returns whether the preference write succeeded. It does not roll the window
     * first.
     */
    protected static boolean updateQuota(Context context, TestParams meas) {
        int ctype = Integer.parseInt(meas.getTypeIndex());
        TestSizeSettings conversion = new TestSizeSettings(ConnectionTypes.fromCode(ctype));
        long dataIn = conversion.getCount();
        long dataOut = conversion.getDuration();
        return deductUsage(context, dataIn, dataOut, meas.getDeviceId());
    }

    private static boolean deductUsage(Context context, long dataIn, long dataOut, String deviceId) {
        long transmittedData = sumBlockCosts(dataOut, dataIn);
        synchronized (lock) {
            // Example: a usage of 500 minus a cost of 700 would be -200, so 0 is stored.
            long remainingData = readUsage(context, deviceId) - transmittedData;
            // usage never goes below zero
            if (remainingData < 0) remainingData = 0;
            return QoSTestPreferences.setCurrentQuota(context, deviceId, remainingData);
        }
    }

    /**
     * True when at least the wait time has passed since the stored last test time. With nothing
     * stored, that time defaults to 0, so any now at or above the wait time passes.
     */
    static boolean isIntervalElapsed(Context context, long now, TestParams meas) {
        // The wait time is parsed from the getServerUrl() value, and a non-numeric string throws
        // NumberFormatException.
        final long waitTime = Long.parseLong(meas.getServerUrl());
        long lastTestTime = readLongValue(context, meas.getDeviceId(), 0);
        return (now - lastTestTime) >= waitTime;
    }

    private static long readLongValue(Context context, String deviceId, long defaultValue) {
        return QoSTestPreferences.getLastTestTime(context, deviceId, defaultValue);
    }

    /**
     * The window is rolled before the cost check, so an expired window's usage cannot block a new
     * test.
     */
    private static boolean checkAndConsume(Context context, long dataOut, long dataIn, TestParams meas) {
        rollWindowIfExpired(context, meas);
        long transmittedData = sumBlockCosts(dataOut, dataIn);
        return tryConsume(context, transmittedData, meas);
    }

    /**
     * Reads the stored window start, defaulting to the current time. When the default comes back,
     * that time is saved, so the first test opens the window.
     */
    private static long getWindowStart(Context context, TestParams meas) {
        long now = System.currentTimeMillis();
        long nowWindow = QoSTestPreferences.getQuotaStartTime(context, meas.getDeviceId(), now);
        if (nowWindow == now) {
            QoSTestPreferences.setQuotaStartTime(context, meas.getDeviceId(), now);
        }
        return nowWindow;
    }

    private static void markWindowStart(Context context, String deviceId) {
        QoSTestPreferences.setQuotaStartTime(context, deviceId, System.currentTimeMillis());
    }

    private static boolean rollWindowIfExpired(Context context, TestParams meas) {
        long nowWindow = getWindowStart(context, meas);
        // Once a full window has passed, the start time and the usage are reset together.
        // checkAndConsume ignores the returned flag.
        if ((System.currentTimeMillis() - nowWindow) >= windowMillis) {
            markWindowStart(context, meas.getDeviceId());
            clearUsage(context, meas.getDeviceId());
            return true;
        }
        return false;
    }

    private static long readUsage(Context context, String deviceId) {
        return QoSTestPreferences.getCurrentQuota(context, deviceId, 0);
    }

    /**
     * The check and the add happen in one locked step, and a request equal to the remaining quota
     * is still accepted. Example: limit 10,000, usage 2,300 and a request of 7,700 leave exactly 0
     * and pass.
     */
    private static boolean tryConsume(Context context, long requestedData, TestParams meas) {
        synchronized (lock) {
            long remainingQuota = getRemainingQuota(context, meas);
            if (remainingQuota >= requestedData) {
                addUsage(context, requestedData, meas.getDeviceId());
                return true;
            } else return false;
        }
    }

    private static long getRemainingQuota(Context context, TestParams meas) {
        long dataToDate = readUsage(context, meas.getDeviceId());
        // The value from getTimeout() serves as the quota limit.
        long quotaLimit = meas.getTimeout();
        return quotaLimit - dataToDate;
    }

    private static void addUsage(Context context, long requestedData, String deviceId) {
        long currentUsage = readUsage(context, deviceId);
        QoSTestPreferences.setCurrentQuota(context, deviceId, currentUsage + requestedData);
    }

    private static void clearUsage(Context context, String deviceId) {
        QoSTestPreferences.setCurrentQuota(context, deviceId, 0);
    }

    /**
     * Each direction is costed separately, so 0 bytes out and 100 bytes in cost 0 + 700 = 700.
     */
    private static long sumBlockCosts(long dataOut, long dataIn) {
        return blockCost(dataOut) + blockCost(dataIn);
    }

    private static long blockCost(long dataWithoutOverhead) {
        // Zero data in a direction costs nothing, which also keeps the division below from using a
        // zero block size.
        if (dataWithoutOverhead == 0) {
            return 0;
        }
        // Example: 3000 bytes gives a block of 1500, then 3000/1500 + 1 + 3 = 6 blocks at 1540
        // each, for 9240. An input of 100 bytes gives 5 blocks at 140, for 700.
        long cappedBlock = dataWithoutOverhead <= MAX_BLOCK ? dataWithoutOverhead : MAX_BLOCK;
        long headerTraffic = SLOT_OVERHEAD;
        return (headerTraffic + cappedBlock) * ((dataWithoutOverhead / cappedBlock) + 1 + 3);
    }
}
