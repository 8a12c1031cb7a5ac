/*
 * Keeps process-wide static state that many SDK components share: the SQLite database and its
 * helper, the application and context, background executors and timers, configuration containers,
 * and a set of status flags, counters and cached values. Most members are plain static getter and
 * setter pairs with no locking; a handful of fields are volatile so a write on one thread is seen
 * by readers on others, and only getDatabase takes a lock. Several getters build their object on
 * first use and so do not return null, while the rest return whatever was last set. getDatabase
 * relies on DbUtilities.initializeDatabases, which writes the helper and the open database back
 * here through setDbHelper and setDatabase.
 */
package com.pritavex.sdk.framework;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.net.TrafficStats;

import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Holds static state that is needed by multiple components of the SDK.
 */
class FrameworkState {

    static final String LOGS_TAG = "TNATLogs";

    /**
     * Open connection, replaced through setDatabase; read it through getDatabase, which reopens it
     * when it is null or closed.
     */
    private static SQLiteDatabase database;
    private static BroadcastReceiver wifiScanReceiver = null;
    private static ConfigurationContainer networkStats = null;
    private static boolean databaseReady = false;
    private static String deviceKey = "";
    /**
     * Volatile so a status written on one thread is visible to readers on others; it holds -1
     * until setCachedStatus is called.
     */
    private static volatile int cachedStatus = -1;
    private static GoogleLocationService locationService = null;
    private static SignalStrengthListener signalStrengthListener = null;
    private static Context context = null;
    /**
     * Both executors are created lazily by getDbExecutor and getGenExecutor and recreated whenever
     * they are found shut down.
     */
    private static ExecutorService dbExecutor = null;
    private static ExecutorService generalExecutor = null;

    private static TNDatabaseHelper dbHelper = null;

    /**
     * Holds -1 until a connection type is recorded through setConnectionType.
     */
    private static int connectionType = -1;
    private static int radioType = 0;
    private static String stateLabel = "";
    private static String stateDetail = "";
    private static long lastSeenTime = 0;
    /**
     * Both timeouts start as the value TUException.getAltErrorCode() returns when this class is
     * initialized, and keep it until a setter replaces it.
     */
    private static int startTimeout = TUException.getAltErrorCode();
    private static int endTimeout = TUException.getAltErrorCode();
    private static boolean busy = false;

    /**
     * Creating a java.util.Timer starts its own background thread, so this one exists as soon as
     * the class is loaded, even if nothing is ever scheduled on it.
     */
    private static Timer timer = new Timer();
    /**
     * Volatile because setBackgroundTimer may store null, and getBackgroundTimer then replaces it
     * with a new Timer on the next read.
     */
    private static volatile Timer backgroundTimer = new Timer();
    private static boolean syncing = false;
    /**
     * Volatile, as are uploadEnabled and dataCollectionActive, so a flag changed on one thread is
     * seen by readers on other threads without a lock.
     */
    private static volatile boolean pollingEnabled = false;
    private static volatile boolean uploadEnabled = false;

    private static ConnectionSnapshot lastConnectionSnapshot = new ConnectionSnapshot();
    /**
     * Device-wide transmitted and received byte totals read from TrafficStats when the class
     * initializes; TrafficStats reports -1 (UNSUPPORTED) on devices without these counters. The
     * setters replace them.
     */
    private static long txBytesBase = TrafficStats.getTotalTxBytes();
    private static long rxBytesBase = TrafficStats.getTotalRxBytes();

    private static ConfigUpdates updateManager = null;
    private static boolean mobileAllowed = false;
    /**
     * Reference to the running application, used to get the application Context.
     */
    private static Application application = null;
    /**
     * Starts as the value TUException.getDefaultErrorCode() returns, widened to double, until
     * setThreshold is called.
     */
    private static double threshold = TUException.getDefaultErrorCode();
    private static volatile boolean dataCollectionActive = false;
    private static ActivityTracker sessionTracker = null;
    /**
     * Null until setConfigByKey is called, so callers of getConfigByKey must handle a missing map.
     */
    private static Map<String, List<TestParams>> configByKey = null;
    private static boolean paused = false;
    private static boolean loggingReady = false;
    /**
     * Guards only getDatabase, so two callers of it cannot both see a missing or closed database
     * and initialize it at the same time; setDatabase writes the field without taking this lock.
     */
    private static final Object lock = new Object();

    protected static boolean isPollingEnabled() {
        return pollingEnabled;
    }

    /**
     * Sets the polling flag.
     */
    public static void setPollingEnabled(boolean enable) {
        pollingEnabled = enable;
    }

    public static boolean isUploadEnabled() {
        return uploadEnabled;
    }

    /**
     * Sets the upload flag.
     */
    public static void setUploadEnabled(boolean enable) {
        uploadEnabled = enable;
    }

    static double getThreshold() {
        return threshold;
    }

    static void setThreshold(double threshold) {
        FrameworkState.threshold = threshold;
    }

    static boolean isDataCollectionActive() {
        return dataCollectionActive;
    }

    static void setDataCollectionActive(boolean dataCollectionActive) {
        FrameworkState.dataCollectionActive = dataCollectionActive;
    }

    static ConfigUpdates getUpdateManager() {
        return updateManager;
    }

    static void setUpdateManager(ConfigUpdates updateManager) {
        FrameworkState.updateManager = updateManager;
    }

    static int getCachedStatus() {
        return cachedStatus;
    }

    static void setCachedStatus(int cachedStatus) {
        FrameworkState.cachedStatus = cachedStatus;
    }

    static long getTxBytesBase() {
        return txBytesBase;
    }

    static void setTxBytesBase(long txBytesBase) {
        FrameworkState.txBytesBase = txBytesBase;
    }

    static long getRxBytesBase() {
        return rxBytesBase;
    }

    static void setRxBytesBase(long rxBytesBase) {
        FrameworkState.rxBytesBase = rxBytesBase;
    }

    static SignalStrengthListener getSignalStrengthListener() {
        return signalStrengthListener;
    }

    /**
     * Only sets the signalStrengthListener if it hasn't been set yet.
     *
     * @param signalStrengthListener to set if not set yet.
     */
    static void setSignalStrengthListener(SignalStrengthListener signalStrengthListener) {
        // The first non-null listener wins: later calls, even with a different listener, are
        // ignored, and a call with null while unset leaves the field null.
        if (FrameworkState.signalStrengthListener == null) {
            FrameworkState.signalStrengthListener = signalStrengthListener;
        }
    }

    static ConnectionSnapshot getLastConnectionSnapshot() {
        return lastConnectionSnapshot;
    }

    static void setLastConnectionSnapshot(ConnectionSnapshot lastConnectionSnapshot) {
        FrameworkState.lastConnectionSnapshot = lastConnectionSnapshot;
    }

    static int getConnectionType() {
        return connectionType;
    }

    static void setConnectionType(int connectionType) {
        FrameworkState.connectionType = connectionType;
    }

    static String getStateLabel() {
        return stateLabel;
    }

    static void setStateLabel(String stateLabel) {
        FrameworkState.stateLabel = stateLabel;
    }

    static String getStateDetail() {
        return stateDetail;
    }

    static void setStateDetail(String stateDetail) {
        FrameworkState.stateDetail = stateDetail;
    }

    static void setRadioType(int radioType) {
        FrameworkState.radioType = radioType;
    }

    static int getRadioType() {
        return radioType;
    }

    static long getLastSeenTime() {
        return lastSeenTime;
    }

    static void setLastSeenTime(long lastSeenTime) {
        FrameworkState.lastSeenTime = lastSeenTime;
    }

    static int getStartTimeout() {
        return startTimeout;
    }

    static void setStartTimeout(int startTimeout) {
        FrameworkState.startTimeout = startTimeout;
    }

    static int getEndTimeout() {
        return endTimeout;
    }

    static void setEndTimeout(int endTimeout) {
        FrameworkState.endTimeout = endTimeout;
    }

    static BroadcastReceiver getWifiScanReceiver() {
        return wifiScanReceiver;
    }

    static void ensureWifiScanReceiver() {
        // Builds the receiver only once, stamped with the time of that first call; later calls
        // keep the existing instance and its original start time. Nothing here registers it with a
        // context.
        if (wifiScanReceiver == null) {
            long startTime = System.currentTimeMillis();
            wifiScanReceiver = new WifiScanReceiver(startTime);
        }
    }

    static Timer getTimer() {
        return timer;
    }

    static void setTimer(Timer timer) {
        FrameworkState.timer = timer;
    }

    static Timer getBackgroundTimer() {
        // Recreates a Timer when setBackgroundTimer has stored null, so callers never get null; a
        // Timer that was cancelled but left in place is returned unchanged.
        if (backgroundTimer == null) {
            backgroundTimer = new Timer();
        }
        return backgroundTimer;
    }

    static void setBackgroundTimer(Timer backgroundTimer) {
        FrameworkState.backgroundTimer = backgroundTimer;
    }

    /**
     * Get the current ConfigurationContainer, creating it if the current reference is null.
     *
     * @return the current ConfigurationContainer
     */
    protected static ConfigurationContainer getNetworkStats() {
        // Creates an empty ConfigurationContainer on first use, so callers such as
        // DbUtilities.reinitializeIfNeeded can call methods on the result without a null check.
        if (networkStats == null) {
            setNetworkStats(new ConfigurationContainer());
        }
        return networkStats;
    }

    /**
     * Set the current ConfigurationContainer
     *
     * @param stats the container to use
     */
    protected static void setNetworkStats(ConfigurationContainer stats) {
        networkStats = stats;
    }

    /**
     * Get application Context.
     *
     * @return application's context
     */
    protected static Context getContext() {
        // Prefers the application's context whenever setApplication has been called; the field set
        // by setContext is used only before that and is null if neither setter has run.
        if (getApplication() == null) {
            return context;
        } else {
            return getApplication().getApplicationContext();
        }
    }

    /**
     * Set this class's context.
     *
     * @param context to set as this class's context.
     */
    protected static void setContext(Context context) {
        FrameworkState.context = context;
    }

    /**
     * Get the current GoogleLocationService
     */
    static GoogleLocationService getLocationService() {
        return locationService;
    }

    /**
     * Set a new GoogleLocationService
     */
    static void setLocationService(GoogleLocationService locationService) {
        FrameworkState.locationService = locationService;
    }

    /**
     * Check the status of the Database
     *
     * @return true if the database is ready
     */
    protected static boolean isDatabaseReady() {
        return databaseReady;
    }

    /**
     * Set the database status
     *
     * @param databaseReady true if the database is READY
     */
    protected static void setDatabaseReady(boolean databaseReady) {
        FrameworkState.databaseReady = databaseReady;
    }

    /**
     * Get the database, initializing it under a lock if it is missing or closed.
     *
     * @return SQLiteDatabase connection instance
     */
    protected static SQLiteDatabase getDatabase() {

        synchronized (lock) {
            // Reinitializes when there is no database yet or it has been closed;
            // initializeDatabases(true) stores a new connection through setDatabase, and on
            // failure it logs the exception and leaves the field as it was, so the returned value
            // can still be null or closed.
            if (database == null || !database.isOpen()) {
                DbUtilities.initializeDatabases(true);
            }
            return database;
        }
    }

    static void setDatabase(SQLiteDatabase database) {
        FrameworkState.database = database;
    }

    static TNDatabaseHelper getDbHelper() {
        return dbHelper;
    }

    static void setDbHelper(TNDatabaseHelper dbHelper) {
        FrameworkState.dbHelper = dbHelper;
    }

    static void setSyncing(boolean b) {
        syncing = b;
    }

    /**
     * Returns the current Syncing boolean.
     *
     * @return the syncing flag.
     */
    protected static boolean isSyncing() {
        return syncing;
    }

    static String getDeviceKey() {
        return deviceKey;
    }

    static void setDeviceKey(String deviceKey) {
        FrameworkState.deviceKey = deviceKey;
    }

    static boolean isMobileAllowed() {
        return mobileAllowed;
    }

    static void setMobileAllowed(boolean mobileAllowed) {
        FrameworkState.mobileAllowed = mobileAllowed;
    }

    static Application getApplication() {
        return application;
    }

    static void setApplication(Application application) {
        FrameworkState.application = application;
        // Also overwrites the fallback context so that both paths of getContext agree.
        FrameworkState.context = application.getApplicationContext();
    }

    static ActivityTracker getSessionTracker() {
        // Created on the first call and reused afterwards; there is no setter, so the same tracker
        // serves the whole process.
        if (sessionTracker == null) {
            sessionTracker = new ActivityTracker();
        }
        return sessionTracker;
    }

    protected static boolean isBusy() {
        return busy;
    }

    protected static void setBusy(boolean busy) {
        FrameworkState.busy = busy;
    }

    static Map<String, List<TestParams>> getConfigByKey() {
        return configByKey;
    }

    static void setConfigByKey(Map<String, List<TestParams>> configByKey) {
        FrameworkState.configByKey = configByKey;
    }

    protected static boolean isPaused() {
        return paused;
    }

    protected static void setPaused(boolean paused) {
        FrameworkState.paused = paused;
    }

    protected static boolean isLoggingReady() {
        return loggingReady;
    }

    protected static void setLoggingReady(boolean loggingReady) {
        FrameworkState.loggingReady = loggingReady;
    }

    public static ExecutorService getDbExecutor() {
        // A single-thread executor runs database tasks one at a time in submission order; if it
        // was shut down, a fresh executor with a fresh NamedThreadFactory replaces it, so thread
        // numbering restarts at TUDb-0.
        if (dbExecutor == null || dbExecutor.isShutdown()) {
            dbExecutor = Executors.newSingleThreadExecutor(new NamedThreadFactory("TUDb"));
        }
        return dbExecutor;
    }

    public static ExecutorService getGenExecutor() {
        if (generalExecutor == null || generalExecutor.isShutdown()) {
            // Same pattern as getDbExecutor for general work on TUGen-numbered threads; as a
            // separate executor, its tasks do not queue behind database tasks.
            generalExecutor = Executors.newSingleThreadExecutor(new NamedThreadFactory("TUGen"));
        }
        return generalExecutor;
    }

    /**
     * Custom thread factory to create threads with an identifiable name.
     */
    static class NamedThreadFactory implements ThreadFactory {
        /**
         * Each new thread takes the current count and then increments it, giving names such as
         * TUDb-0, then TUDb-1.
         */
        private int threadCount = 0;
        private String namePrefix;

        protected NamedThreadFactory(String namePrefix) {
            this.namePrefix = namePrefix;
        }

        @Override
        public Thread newThread(Runnable r) {
            return new Thread(r,namePrefix + "-" + threadCount++);
        }
    }
}
