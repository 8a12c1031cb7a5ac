/*
 * Runs a background network measurement cycle. It validates a deployment key at start, then
 * prepares the databases and settings. It keeps broadcast receivers for connectivity changes, QoS
 * results, export and archive completion, and settings refresh. It drives two timers, one for
 * periodic tests and one for export, and inserts connection, device, passive and QoS rows. All
 * state is static and shared through the flags below and FrameworkState, so start, stop, pause and
 * resume must keep those flags matched to what is actually registered. Start runs
 * startSdkInternal, then getDkCheckState, then either a background key check answered through
 * dkCheckReceiver or runSdkSetup directly; startCollection then registers receivers and timers,
 * and stopSdkInternal undoes them.
 */
package com.pritavex.sdk.framework;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.telephony.CellInfo;
import android.telephony.TelephonyManager;

import java.io.File;
import java.util.AbstractCollection;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Every member is static, so the registration flags, locks and timers below are shared by all
 * receivers, timer tasks and callers in the process.
 */
class AutomatedCollectionManager {
    private static final String logTag = "AutomatedCollection";

    /**
     * Encoded table, filled once by the static initializer and read only by buildDecodedString
     * when sendStartRequest resolves a class and method by reflection.
     */
    private static byte[] keyArray;
    private static int keylengths;

    static {
        // Runs at class load, so keyArray is already filled before any receiver can reach
        // sendStartRequest.
        initDecodeKey();
    }

    /**
     * Extra key on the archive-complete broadcast. sendExportPending writes it and
     * archiveCompleteReceiver reads it to decide whether fresh device and connection rows are
     * needed after archiving.
     */
    private static final String exportPendingExtra = "TNAT: EXPORT_IS_PENDING";

    /**
     * Set by pauseCollection and cleared by resumeCollection. qosReceiver drops results while it
     * is true, and clearDatabase reads it. It is volatile because receivers and timer threads read
     * it without a lock.
     */
    private static volatile boolean collectionSuspended = false;
    /**
     * Seconds counter for the periodic test timer. startDataCollectionTimer seeds it with the
     * start delay in seconds, each tick adds one, and cancelTestTimer puts it back to 0.
     */
    private static volatile int dataCollectionTick = 0;
    /**
     * Set when key validation reports an unfinished result and the SDK has been released. A later
     * validation broadcast with a finished result then takes the setup branch even when the info
     * is not verbose.
     */
    static boolean dkCheckPending = false;
    /**
     * Guards setupReceivers and unregisterReceivers. registerConnectivityReceivers sets it once
     * its steps have run, and unregisterReceivers clears it.
     */
    private static boolean receiversRegistered = false;
    /**
     * Each of these flags keeps its register and unregister pair idempotent, so a repeated call
     * does not register a receiver twice or unregister one that was never registered.
     */
    private static boolean dkReceiverRegistered = false;
    private static boolean dscRefreshRegistered = false;
    private static boolean archiveReceiverRegistered = false;
    private static boolean screenReceiversRegistered = false;
    private static boolean exportReceiverRegistered = false;
    /**
     * Cleared by the export timer task after its first run. While true, that run passes
     * ignoreOtherCheck as true to exportDb2.
     */
    private static boolean exportFirstRun = true;
    /**
     * True only when the export timer was started with exportAllData. The first timer run then
     * exports everything, and the task clears the flag so later periods do not.
     */
    private static boolean exportTimerForced = false;
    private static boolean qosReceiverRegistered = false;
    private static boolean highPriorityRegistered = false;
    @SuppressWarnings("unused")
    private static boolean batteryReceiverRegistered = false;
    /**
     * Tracks whether connectivityReceiver is registered with LocalBroadcaster, separately from the
     * ConnectivityReceiver helper registered on the context.
     */
    private static boolean connectivityReceiverRegistered = false;

    /**
     * These hold the last Intent object each receiver handled. The receivers compare by identity
     * (==), so they skip only a second delivery of the very same Intent instance, not a new Intent
     * with equal contents.
     */
    private static volatile Intent lastQosIntent;
    private static volatile Intent lastExportIntent;
    private static volatile Intent lastConnectionIntent;

    /**
     * Time in milliseconds of the last accepted passive test. insertPassiveTest drops any test
     * older than it, which keeps passive rows in time order; an equal time is still accepted.
     */
    private static long lastPassiveTestTime = 0L;
    /**
     * False after start or stop. The first connectivity broadcast that finds it false inserts the
     * connection row and starts the export timer; later broadcasts take the normal change path.
     */
    private static volatile boolean connectionHandled = false;

    /**
     * Bundle keys for the two decisions that getDkCheckState returns: whether to run a key check
     * and whether to shut down.
     */
    static String shouldCheckPref = "TNAT: SHOULD_CHECK";
    private static String shouldShutdownPref = "TNAT: SHOULD_SHUTDOWN";

    /**
     * Set from the result of a settings refresh in runSdkSetup and cleared at each validation
     * broadcast and each stop. While true, startCollection does nothing at all.
     */
    static volatile boolean dkExpired = false;
    /**
     * 900,000 ms is 15 minutes, so the screen-on receiver rechecks the connection at most once per
     * 15 minutes.
     */
    private static int screenCheckIntervalMs = 900000;
    /**
     * Preference key holding the time of the last screen-on connection check, in milliseconds.
     */
    private static String screenCheckTimePref = "SCREEN_CHECK_TIME_PREF";

    /**
     * Separate monitors, so connection inserts, device inserts, export decisions, timer
     * scheduling, passive inserts and QoS runs do not block one another. resetLock is taken by
     * both resetAndRestart and cancelTestTimer; Java monitors are reentrant, so that nesting does
     * not deadlock.
     */
    private static final Object connectionLock = new Object();
    private static final Object deviceInfoLock = new Object();
    private static final Object exportLock = new Object();
    private static final Object shouldExportLock = new Object();
    private static final Object exportTimerLock = new Object();
    private static final Object passiveInsertLock = new Object();
    private static final Object qosLock = new Object();
    private static final Object connectionIdLock = new Object();
    private static final Object triggerLock = new Object();
    private static final Object resetLock = new Object();

    protected static void setDkExpired(boolean flag) {
        dkExpired = flag;
    }

    /**
     * Receives QoS test results. While collection is not paused, it turns each result bundle into
     * a MetricsSnapshot, stores it through InsertDataHelper and may request app data usage for the
     * same connection.
     */
    private static BroadcastReceiver qosReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context,
                final Intent intent) {
            try {
                if (!collectionSuspended) {
                    // Both branches record the intent, but only a new Intent object is processed;
                    // the same instance delivered again is ignored.
                    if (lastQosIntent == intent) {
                        lastQosIntent = intent;
                    } else {
                        lastQosIntent = intent;

                        // A QoS row must attach to a connection row, so results are not stored
                        // while the connection table has no key, which the passive path logs as an
                        // empty table.
                        boolean keyAbsent = DbUtilities
                                .isKeyAbsent(ConditionChecker.TABLE_NAME);

                        if (!keyAbsent) {
                            SdkLogController.logDebug(logTag,
                                    "QoS results in, attempting to insert.");
                            // getExtras may return null; the reads below would then throw, and the
                            // outer catch logs the failure.
                            Bundle data = intent.getExtras();
                            boolean hasThroughput = data.getBoolean(QosKeys
                                    .getThroughputFlagKey());
                            SdkLogController.logDebug("NATSDK", "ReceivedData hasThroughput="
                                    + hasThroughput + ", at Time: "
                                    + System.currentTimeMillis());
                            // Times arrive in milliseconds and are rounded to seconds two lines
                            // below, so everything compared against database rows later uses
                            // seconds.
                            long startTime = data.getLong(QosKeys.getStartTimeKey());
                            long endTime = data.getLong(QosKeys.getEndTimeKey());
                            boolean passive = data.getBoolean(QosKeys.keyPassive());
                            long txBytes = data.getLong(QosKeys.getTxBytesKey());
                            long rxBytes = data.getLong(QosKeys.getRxBytesKey());
                            long txPackets = data.getLong(QosKeys.getTxPacketsKey());
                            long rxPackets = data.getLong(QosKeys.getRxPacketsKey());
                            // convert to Unix Time for use in Database
                            startTime = UtilityFunctions.millisToRoundedSeconds(startTime);
                            endTime = UtilityFunctions.millisToRoundedSeconds(endTime);
                            double lqt = data.getDouble(QosKeys.getDownloadSpeedKey());
                            double lqw = data.getDouble(QosKeys.getUploadSpeedKey());
                            double laltm = data.getDouble(QosKeys.keyDownloadPeak());
                            double alth = data.getDouble(QosKeys.keyUploadPeak());
                            double lacc = data.getDouble(QosKeys.getDownloadBytesKey());
                            double lalt = data.getDouble(QosKeys.getUploadBytesKey());

                            int qt = data.getInt(QosKeys.keyQosType());
                            // Several counters arrive as doubles and are cut to long by longValue,
                            // which truncates: a latency of 23.9 is stored as 23.
                            long rtt = Double.valueOf(
                                    data.getDouble(QosKeys.getLatencyAverageKey())).longValue();
                            double jtr = data.getDouble(QosKeys.getJitterAverageKey());
                            long pl = Double.valueOf(
                                    data.getDouble(QosKeys.getPacketsLostKey())).longValue();
                            long rdl = Double.valueOf(
                                    data.getDouble(QosKeys.getPacketsDuplicatedKey())).longValue();

                            double sprt = data.getDouble(QosKeys.keyServerResponseTime());
                            double spr2 = data.getDouble(QosKeys.keyServerResponseTimeSecondary());
                            double ttd = data.getDouble(QosKeys.keyTimeToDownload());
                            long spwt = Double.valueOf(
                                    data.getDouble(QosKeys.getLatencyMinKey())).longValue();
                            long spwr = Double.valueOf(
                                    data.getDouble(QosKeys.getLatencyMaxKey())).longValue();
                            int ctyp = data.getInt(QosKeys.keyTriggerType());

                            String s1 = data.getString(QosKeys.getDownloadHostKey());
                            String s2 = data.getString(QosKeys.getUploadHostKey());
                            String s3 = data.getString(QosKeys.getDownloadAddressKey());
                            String s4 = data.getString(QosKeys.getUploadAddressKey());
                            String s5 = data.getString(QosKeys.getServerHostKey());
                            String s6 = data.getString(QosKeys.getServerIpKey());

                            // Each pair is packed into one bracketed text field, for example
                            // "[host1,host2]"; a missing string becomes the text "null" through
                            // concatenation. Despite their names, ssid holds the two host extras,
                            // bssid the two address extras, and locServerIPs the server host and
                            // IP.
                            String ssid = "[" + s1 + "," + s2 + "]";
                            String bssid = "[" + s3 + "," + s4 + "]";
                            String locServerIPs = "[" + s5 + "," + s6 + "]";

                            // The timing gate in isInsertAllowed works on the rounded start time
                            // in seconds and the trigger code, so a result can be dropped here
                            // even though the test ran.
                            if (isInsertAllowed(startTime, ctyp)) {
                                int connId = data.getInt(QosKeys.keyConnectionId());
                                // Location is read when the result arrives, not when the test
                                // started, so a moving device records the position at insert time.
                                double lat = GoogleLocationService
                                        .getLatitude();
                                double lon = GoogleLocationService
                                        .getLongitude();

                                String s = LocationListener.formatLocation(lat, lon,
                                        GoogleLocationService.getAltitude(),
                                        GoogleLocationService.getAccuracy(),
                                        GoogleLocationService.getBearingAccuracy());

                                // The radio readings (RSRP, RSRQ, RSSNR, CQI, RSSI, link speed,
                                // TA) come from the same result bundle under IntentActions keys,
                                // so the tester must have put them there; missing ints read as 0.
                                MetricsSnapshot tqd = new MetricsSnapshot(
                                        connId, hasThroughput,
                                        startTime, endTime,
                                        passive, txBytes,
                                        rxBytes, txPackets,
                                        rxPackets, spwt,
                                        spwr,
                                        ctyp,
                                        lqt,
                                        lqw,
                                        laltm, alth, lacc, lalt,
                                        qt, rtt, jtr, pl, rdl,
                                        sprt, spr2, ttd,
                                        ssid, bssid, locServerIPs,
                                        data.getInt(IntentActions.getRsrp()),
                                        data.getInt(IntentActions.getRsrq()),
                                        data.getInt(IntentActions.getRssnr()),
                                        data.getInt(IntentActions.getCqi()),
                                        data.getInt(IntentActions.getRssi()),
                                        data.getInt(IntentActions.getLinkSpeed()),
                                        data.getInt(IntentActions.getTa()),
                                        s);

                                // passiveTestEnabled from the current settings is passed as the
                                // passive flag of this insert and of the app data usage request
                                // below.
                                boolean inPassiveMode = FrameworkState
                                        .getNetworkStats()
                                        .passiveTestEnabled;
                                InsertDataHelper.insertQosData(tqd,
                                        inPassiveMode, true);

                                // App data usage is requested only when the settings are enabled,
                                // the position lies inside the location filter, and the trigger is
                                // not ConnectionChange, OnStart or OnExport; insertPassiveTest
                                // uses the same rule.
                                boolean shouldFireAdu = FrameworkState
                                        .getNetworkStats()
                                        .enabled
                                        && (UtilityFunctions
                                        .isPointInFilter(FrameworkState.getContext(),
                                                lat, lon))
                                        && (ctyp != EventType.ConnectionChange
                                        .getCode())
                                        && (ctyp != EventType.OnStart
                                        .getCode())
                                        && (ctyp != EventType.OnExport
                                        .getCode());

                                if (shouldFireAdu) {
                                    // A start time of 0 is passed here, while insertPassiveTest
                                    // passes the test start in seconds.
                                    InsertDataHelper.requestAppDataUsage(0L,
                                            connId, true,
                                            inPassiveMode,
                                            ctyp);
                                }
                            }

                        }
                    }
                }
            } catch (Exception e) {
                SdkLogController.logWithLevel(190, logTag,
                        "Error in QoS Update Receiver", e);
            }
        }
    };
    /**
     * Handles the end of an export. It clears the upload flag, on success clears the pending
     * export mark, and then restores collection; the restore depends on whether the export was
     * started during SDK start.
     */
    private static BroadcastReceiver exportCompleteReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            try {
                if (intent != lastExportIntent) {
                    lastExportIntent = intent;

                    SdkLogController.logDebug(logTag, "Export Complete broadcast received");

                    boolean exportSuccessful = intent.getBooleanExtra(
                            IntentActions.getExportSuccess(), false);
                    boolean fromStart = intent.getBooleanExtra(
                            IntentActions.getExportFromStart(), false);

                    // The upload flag is cleared before the result is examined, so runPreQosCheck
                    // stops treating the SDK as mid-export even when the export failed.
                    FrameworkState.setUploadEnabled(false);

                    if (exportSuccessful) {
                        SdkLogController.logDebug(logTag, "receiver: Export successful");

                        // With passive tests enabled, the active logger is flushed if the database
                        // is ready and closed otherwise.
                        if (FrameworkState.getNetworkStats().enablePassiveTest) {
                            if (FrameworkState.isDatabaseReady()) {
                                LoggerRegistry.flushActiveLogger();
                            } else {
                                LoggerRegistry.closeActiveLogger();
                            }
                        }

                        // The pending export mark is cleared only on success. After a failure it
                        // stays set, so shouldExportDb and handleLiveDataConnection still see data
                        // waiting.
                        PreferenceStore.setPendingExport(
                                FrameworkState.getContext(), false);

                        // An export started during SDK start had deferred receiver setup, so
                        // settings are reloaded and receivers set up here before collection
                        // resumes. A successful export not started during SDK start does not call
                        // resumeCollection in this receiver.
                        if (fromStart) {
                            try {
                                ConfigurationContainer.loadConfiguration(FrameworkState.getContext());
                                setupReceivers();
                            } catch (Exception e) {
                                SdkLogController.logInfo(logTag,
                                        "Exception: " + e.toString());
                            }
                            resumeCollection();
                        }
                    } else {
                        SdkLogController.logDebug(logTag, "receiver: Export failed");
                        // On failure collection resumes whether or not the export came from start;
                        // only the reload and receiver setup depend on fromStart.
                        if (fromStart) {
                            try {
                                ConfigurationContainer.loadConfiguration(FrameworkState.getContext());
                                setupReceivers();
                            } catch (Exception e) {
                                SdkLogController.logInfo(logTag,
                                        "Exception: " + e.toString());
                            }
                        }
                        resumeCollection();
                    }

                    // Only an export not started during SDK start can ask, through its result
                    // extra, for the current connection to be written again at the present time.
                    if (!fromStart) {
                        if (intent.getBooleanExtra(
                                IntentActions.getReinsertConnection(), false)) {
                            long time = System.currentTimeMillis();
                            checkAndInsertConnection(time, true, null, false, true);
                        }
                    }

                    // The log file is set up again after every export, whatever the result.
                    LoggerRegistry.getLogger("TNATLogs").configure(true, true);
                }
            } catch (Exception e) {
                SdkLogController.logException(logTag, "Error export receiver.", e);
            }
        }
    };
    /**
     * Handles app-level connectivity change broadcasts. It ignores events older than the last one
     * seen, pauses collection, and either writes the first connection after start or routes the
     * change by connection type.
     */
    private static BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context,
                              Intent intent) {
            // ensureValidTime stops the SDK when the system clock is outside the valid range, so
            // no connection is recorded with a bad timestamp.
            if (ensureValidTime()) {
                // parseQosBundle reads the connectivity extras (type, cell and Wi-Fi fields,
                // timestamps) into a ConnectionSnapshot.
                ConnectionSnapshot snapshot = parseQosBundle(intent.getExtras());
                // Events older than the last one seen are dropped. An equal timestamp passes and
                // simply sets the same value again.
                if (FrameworkState.getLastSeenTime() <= snapshot.getTimestamp()) {
                    FrameworkState.setLastSeenTime(snapshot.getTimestamp());
                    try {
                        // While polling is enabled the change is ignored entirely. Otherwise
                        // pauseCollection runs before every branch, and of these branches only the
                        // repeated-intent one calls resumeCollection itself.
                        if (!FrameworkState.isPollingEnabled()) {
                            pauseCollection();
                            // The first broadcast after a start or stop writes the connection with
                            // a passive test and starts the export timer without the configured
                            // delay.
                            if (!connectionHandled) {
                                connectionHandled = true;
                                checkAndInsertConnection(snapshot.getTimestamp(), true, snapshot, true, false);
                                startExportTimer(false, false);
                            } else if (lastConnectionIntent == intent) {
                                lastConnectionIntent = intent;
                                resumeCollection();
                            } else {
                                lastConnectionIntent = intent;
                                SdkLogController.logDebug(logTag,
                                        "Connectivity Change being processed in NAT Conn Receiver");
                                // With no network the connection is only written. Any other type
                                // goes through handleLiveDataConnection, which may also start an
                                // immediate export on Wi-Fi.
                                if (snapshot.getConnectionType() == NetworkType3.None) {
                                    checkAndInsertConnection(snapshot.getTimestamp(), true, snapshot, false, false);
                                } else {
                                    handleLiveDataConnection(snapshot);
                                }
                            }
                        }
                    } catch (Exception e) {
                        SdkLogController.logWithLevel(190, logTag,
                                "Error in Connectivity Receiver onReceive", e);
                    }
                }
            }
        }
    };
    /**
     * Reacts to the settings-refreshed broadcast, and only when exportOnWiFi is set. A failed
     * download triggers another refresh attempt if the database is not ready; a successful one
     * applies the new settings.
     */
    private static BroadcastReceiver dscReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            try {
                SdkLogController.logDebug(logTag,
                        "New DSC received, sync to new prefs and restart functionality");

                Bundle extras = intent.getExtras();
                // Both flags default to false when missing, so an empty broadcast counts as a
                // failed download.
                boolean download_success = extras.getBoolean(
                        "TU: DOWNLOAD_DSC_SUCCESS");
                boolean isUnchanged = extras.getBoolean(
                        "TU: UNCHANGED_CONFIGURATION");

                if (FrameworkState.getNetworkStats().exportOnWiFi) {
                    if (!download_success) {
                        if (!FrameworkState.isDatabaseReady()) {
                            ConfigurationContainer.refreshConfigurationIfNeeded(FrameworkState.getContext(), true, false, false);
                        }
                    } else {
                        ConfigurationContainer.initConfiguration(FrameworkState.getContext(), isUnchanged);
                    }
                }
            } catch (Exception e) {
                SdkLogController.logException(logTag, "Error receiving DSC", e);
            }
        }
    };

    // The listener can only be created on a thread that has a looper.
    private static void ensureLooperPrepared() {
        // When the thread has no looper, no listener is created, and startPhoneStateListener later
        // logs an error unless a listener was set earlier.
        if (Looper.myLooper() != null) {
            FrameworkState.setSignalStrengthListener(new SignalStrengthListener());
        }
    }

    /**
     * Receives the result of the background deployment key check. It retries a failed check up to
     * the number of configured delays, and either runs setup when the check finished or releases
     * the SDK and marks a check as pending.
     */
    private static BroadcastReceiver dkCheckReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context,
                final Intent intent) {

            // The application context is captured once for the broadcasts below, so they do not
            // depend on the receiver's short-lived context.
            final Context c = context.getApplicationContext();

            setDkExpired(false);
            // If no Application is recorded yet, the context is at least set from this broadcast
            // so the calls below can reach preferences.
            if (FrameworkState.getApplication() == null) {
                FrameworkState.setContext(context
                        .getApplicationContext());
            }

            try {
                AppInfo info = (AppInfo) intent.getExtras()
                        .getSerializable(IntentActions.getDkValidationSuccessful());

                // A result without AppInfo marks initialization as not in progress (-1) and does
                // nothing else; the receiver stays registered.
                if (info == null) {
                    SdkPreferences.setInitializingSdk(FrameworkState
                            .getApplication(), -1);
                } else {
                    if (!info.getFinished()) {
                        // An unfinished check caused by a network error while the database is
                        // already running is ignored, so a running SDK keeps collecting.
                        if (FrameworkState.isDatabaseReady() && DeploymentKeyRegistration.hasNetworkError()) {
                            return;
                        }
                        // The value from info.getServerIpAddress() is what getDkCheckState
                        // compares with the stored deployment key.
                        Bundle check = getDkCheckState(
                                FrameworkState.getApplication(),
                                info.getServerIpAddress());
                        boolean dkCheckFailed = check
                                .getBoolean(shouldCheckPref);

                        // When a check is still needed, a retry is scheduled while the attempt
                        // count is below the length of the delay table; for example, with three
                        // delays, attempts 0, 1 and 2 reschedule. Once they are used up, the count
                        // is reset and initialization and testing are marked as stopped.
                        if (dkCheckFailed) {
                            int numRetries = DkRetryHelper
                                    .getRetryAttempts(info.getApp().getApplicationContext());
                            if (numRetries < DkRetryHelper.getRetryDelays().length) {
                                DkRetryHelper
                                        .scheduleRetry(info);
                                return;
                            }
                            DkRetryHelper
                                    .resetRetryAttempts(info.getApp().getApplicationContext());
                            SdkPreferences.setInitializingSdk(FrameworkState
                                    .getApplication(), -1);
                            InsertDataHelper.setTestRunning(false);
                        }
                    }

                    // Unregistered before the decision below, so a later check needs
                    // registerDkReceiver again, as resumeFromForeground and startSdkInternal do.
                    unregisterDkReceiver();
                    // A finished result that is not verbose and arrives with no pending check
                    // matches neither branch, so nothing follows the unregister.
                    if (!info.isVerbose() && !dkCheckPending) {
                        if (!info.getFinished()) {
                            dkCheckPending = true;
                            if (FrameworkState.isSyncing()) {
                                stopSdkInternal(true,
                                        false,
                                        false, false);
                            } else {
                                releaseSdkState();
                                UtilityFunctions.sendStateBroadcast(FrameworkState
                                        .getContext(), false);
                            }
                            // getFinished() is false on this path, so the broadcast reports no
                            // pending export and no completed activation.
                            sendExportPendingBroadcast(c, info.getFinished().booleanValue(), false);
                        }
                    } else if (info.isVerbose() || dkCheckPending) {
                        // A finished check after a pending one, or a verbose one, clears the
                        // pending mark and runs the full setup with key validation requested.
                        if (info.getFinished()) {
                            dkCheckPending = false;
                            SdkPreferences.createSdkStateManager(FrameworkState.getContext());
                            long time = System
                                    .currentTimeMillis();

                            // Zero means no export has been recorded. Seeding with now makes the
                            // export and archive intervals count from this moment; otherwise
                            // getTimeSinceLast would return the whole clock value and report an
                            // export as overdue at once.
                            if (PreferenceStore.getLastExportAttempt(FrameworkState.getContext()) == 0L) {
                                PreferenceStore.setLastExportAttempt(
                                        FrameworkState.getContext(), time);
                            }

                            if (PreferenceStore.getLastExportTime(FrameworkState.getContext()) == 0L) {
                                PreferenceStore.setLastExportTime(
                                        FrameworkState.getContext(), time);
                            }

                            // runSdkSetup starts the controller, prepares the databases and
                            // broadcasts the pending export state; the retry count is reset only
                            // after it returns.
                            runSdkSetup(c, true);
                            DkRetryHelper
                                    .resetRetryAttempts(info.getApp().getApplicationContext());
                            ActivityTracker.register(
                                    info.getApp(),
                                    FrameworkState.getSessionTracker());
                        } else {
                            dkCheckPending = true;
                            if (FrameworkState.isSyncing()) {
                                stopSdk(
                                        false,
                                        true);
                            } else {
                                releaseSdkState();
                                UtilityFunctions.sendStateBroadcast(FrameworkState
                                        .getContext(), false);
                            }
                            sendExportPendingBroadcast(c, info.getFinished().booleanValue(), false);
                        }
                    }
                }
            } catch (Exception e) {
                LoggerRegistry.logToSink(LogLevel.ERROR.maxCode, logTag,
                        "Exception in DKcheck receiver. " + e.getMessage(), e);
            }

        }
    };

    /**
     * The elapsed milliseconds go through millisToRoundedSeconds before the subtraction, so the
     * result is in the units of getUpdateFrequency. For example, a frequency of 3600 with the last
     * update 1,000,000 ms ago gives 3600 - 1000 = 2600, and an overdue refresh clamps to 0.
     */
    static long getRemainingWaitMs(Context context) {
        long lastUpdating = ConfigurationContainer.getPreferences(context,
                false, false).getLastTime().getTime();
        long diff = ConfigurationContainer.getUpdateFrequency()
                - UtilityFunctions.millisToRoundedSeconds(System.currentTimeMillis() - lastUpdating);
        return ((diff < 0L) ? 0L : diff);
    }

    /**
     * True only when no wait remains; any exception while reading the settings counts as not due.
     */
    private static boolean isInsertDue() {
        boolean insertDue = false;
        try {
            if (getRemainingWaitMs(FrameworkState.getContext()) == 0L) {
                insertDue = true;
            }
        } catch (Exception e) {
        }

        return insertDue;
    }

    /**
     * 86,400,000 ms is 24 hours. A stored time of 0 means no check has been recorded yet, so one
     * is due at once.
     */
    private static boolean isDailyCheckDue(Context context) {
        long lastDailyCheck = PreferenceStore.getLastDkCheckTime(context);
        return (lastDailyCheck == 0L || System.currentTimeMillis()
                - lastDailyCheck >= 86400000L);
    }

    /**
     * initialTime is in milliseconds and is compared with the expiration time scaled to
     * milliseconds by getArchiveThresholdMs.
     */
    private static boolean isAfterThreshold(Context context, long initialTime) {
        return (initialTime > getArchiveThresholdMs(context));
    }

    /**
     * The key expiration is stored in seconds; multiplying by 1000 makes it comparable with
     * System.currentTimeMillis().
     */
    static long getArchiveThresholdMs(Context context) {
        return DeploymentKeyRegistration.getDKExpirationTime(context) * 1000L;
    }

    /**
     * When no version is stored, the compiled version is the default, so the comparison is between
     * equal values and reports no downgrade.
     */
    private static boolean isDowngrade(Context context) {
        return UtilityFunctions.isVersionLower(SdkSettings.getSdkVersion(),
                UtilityFunctions.getSdkVersion(context, SdkSettings.getSdkVersion()));
    }

    /**
     * Any failure while reading the filters counts as having no filter, which keeps collection
     * from starting in shouldStartNat.
     */
    private static boolean hasLocationFilter(Context c) {
        boolean hasFilter = false;
        try {
            AbstractCollection<?> locations = SettingsProvider.getInstance(c)
                    .getLocationFilters();

            if (locations != null && !locations.isEmpty()) {
                hasFilter = true;
            }
        } catch (Exception e) {
            SdkLogController.logException(logTag, "Error while retrieving location filter.", e);
        }

        return hasFilter;
    }

    /**
     * Collection starts only with a location filter and no kill switch. Above API 25 (N_MR1), an
     * app in the background stops the SDK instead and returns false. Otherwise a valid clock and a
     * passing storage check are required, and the result is that of checkAppVersionUpdate.
     */
    private static boolean shouldStartNat() {
        boolean ret = false;

        if (hasLocationFilter(FrameworkState.getContext())
                && !PreferenceStore.isKillSwitchActivated(FrameworkState.getContext())) {

            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1
                    && ActivityTracker.isInBackground()) {
                try {
                    stopSdk(true, false);
                } catch (Exception e) {
                    SdkLogController.logException(logTag,
                            "Attempt to stop SDK failed: "
                                    + e.getMessage(), e);
                }

            } else if (ensureValidTime() && DeviceMetrics.checkStorage(true,
                    System.currentTimeMillis())) {
                ret = checkAppVersionUpdate();
            }
        }

        return ret;
    }

    /**
     * Three cases: syncing but not running starts the controller and logs "passed"; not syncing
     * and not running throws; already running passes with the bare prefix logged.
     */
    static void checkInitialized() throws TUException {
        String s = "Initialization Check: ";
        // If initialize was incomplete before - catch it here
        if (FrameworkState.isSyncing()
                && !SdkController.isRunning()) {
            SdkController.start(FrameworkState.getContext());
            s += "passed";
        } else {
            if ((!FrameworkState.isSyncing())
                    && !SdkController.isRunning()) {
                throw new TUException(
                        "Initialization Exception");
            }
        }
        SdkLogController.logDebug(logTag, s);
    }

    /**
     * Reads the connectivity broadcast extras into a ConnectionSnapshot, position by position.
     * Missing int extras read as 0 and missing strings as null, as Bundle does, and the three long
     * times default to 0 explicitly.
     */
    private static ConnectionSnapshot parseQosBundle(Bundle data) {
        // A missing connectivity type reads as 0 and is mapped by NetworkType3.fromCode.
        NetworkType3 conType = NetworkType3.fromCode(data.getInt(
                IntentActions.getConnectivityType(), 0));
        int radioType = data.getInt(IntentActions.getTech());
        String networkId = data.getString(IntentActions.getServiceProvider());
        long timestamp = data.getLong(IntentActions.getConnectivityTime(), 0L);
        int cid = data.getInt(IntentActions.getCid());
        int lac = data.getInt(IntentActions.getLac());
        String bssid = data.getString(IntentActions.getBssid());
        String ssid = data.getString(IntentActions.getSsid());
        long endTime = data.getLong(IntentActions.getAuthenticationTime(), 0L);
        long startTime = data.getLong(IntentActions.getDhcpResponseTime(), 0L);
        int signalLevel = data.getInt(IntentActions.getMcc());
        int signalQuality = data.getInt(IntentActions.getMnc());
        int networkGeneration = data.getInt(IntentActions.getMobileChannel());
        int serviceState = data.getInt(IntentActions.getPci());
        int dataState = data.getInt(IntentActions.getTzone());
        int frequency = data.getInt(IntentActions.getWifiFreq());
        int pci = data.getInt(IntentActions.getBsic());

        return new ConnectionSnapshot(conType, radioType, networkId, timestamp, cid,
                lac, bssid, ssid, endTime, startTime, signalLevel, signalQuality, networkGeneration, serviceState, dataState, frequency, pci);

    }

    /**
     * Both public entry points pass launchedFromSdk as true, so the background key check is always
     * told it came from the SDK.
     */
    static void startSdk(String dk,
                         Application application) {
        startSdkInternal(dk, application, true);
    }

    // The same method is used to both resume and start the SDK.
    static void resumeSdk(String dk,
                          Application application) {
        startSdkInternal(dk, application, true);
    }

    /**
     * Finishes startup once the key is accepted. It starts the controller, prepares logging and
     * the databases, clears stale flags and tells listeners through sendExportPendingBroadcast
     * whether startup succeeded.
     */
    private static void runSdkSetup(Context context,
            boolean isDkValidationRequested) {
        try {
            if (!SdkController.isRunning()) {
                SdkController
                        .start(context);
            }
            // Syncing is set before the database work, so a failure below must clear it again,
            // which both failure paths do.
            FrameworkState.setSyncing(true);
            FrameworkState.setDeviceKey(SdkPreferences
                    .getDeploymentKey(context));
            initLogging();

            boolean wasCleared = false;

            // A database failure recorded earlier forces a full reset, and the flag is cleared
            // first so a failure during the reset is recorded again by the else branch at the end.
            if (PreferenceStore.isDbFailure(context)) {
                PreferenceStore.setDbFailure(context, false);
                wasCleared = DbUtilities.resetDatabases();
            } else {
                wasCleared = DbUtilities.initializeDatabases(false);
            }

            // The checks run in order and stop at the first false: checkAppVersionUpdate runs only
            // after the databases are ready, and isConnectionRecordValid only after a version
            // change has been handled.
            if (wasCleared && checkAppVersionUpdate() && isConnectionRecordValid()) {
                LocationListener.disconnect();

                // An archive that was still in progress left data behind, so the tables are
                // cleared before collection starts again.
                if (PreferenceStore.isArchivingInProgress(context)) {
                    SdkLogController.logDebug(logTag,
                            "Clearing DB tables due to pending archive flag.");

                    DatabaseUtils.clearTables(FrameworkState.getDatabase(),
                            true);
                    PreferenceStore.setArchivingInProgress(context, false);
                }

                PreferenceStore.setLastExportFailed(context, false);
                PreferenceStore.setFirstSuccessExportAfterFail(context, false);

                NetworkQueueController.startQueue();

                // Removes leftover archive files, passing the path of the temporary zip in the
                // files directory.
                UtilityFunctions.cleanupArchives(context, context.getFilesDir() + "/TEMPZIP.zip");

                // Only a start that went through key validation with exportOnWiFi set listens for
                // settings refreshes. When the refresh is due, the stored expiry is reset to "0"
                // and the refresh result becomes dkExpired.
                if (isDkValidationRequested && FrameworkState.getNetworkStats().exportOnWiFi) {
                    registerDscRefreshReceiver();

                    if (isInsertDue()) {
                        SdkPreferences.putPref(context,
                                "LastDSCExpiryTime", "0");
                        setDkExpired(ConfigurationContainer
                                .refreshConfigurationIfNeeded(FrameworkState.getContext(),
                                        true, true, false));
                    }
                }

                // Broadcasts success, carrying dkExpired as the activation flag; startCollection
                // does nothing while that flag is true.
                sendExportPendingBroadcast(context, true, dkExpired);
            } else {
                // Any failed step leaves the SDK not syncing and records a database failure, so
                // the next setup resets the databases.
                FrameworkState.setSyncing(false);
                PreferenceStore.setDbFailure(context, true);
                sendExportPendingBroadcast(context, false, false);
            }
        } catch (Exception e) {
            e.printStackTrace();
            SdkLogController.logException(logTag, "Exception in sdk setup. ", e);
            FrameworkState.setSyncing(false);
            sendExportPendingBroadcast(context, false, dkExpired);
        }
    }

    /**
     * Decides whether to check the key with the server and whether to shut down. Same key, before
     * threshold, not expired: no check. Same key, after threshold and expired, with the daily
     * check not due: stop and shut down without a check. Every other combination (a different key,
     * an upgrade or downgrade, a due daily check) asks for a check without shutdown.
     */
    static Bundle getDkCheckState(Context context,
            String dk) {
        boolean doDkCheck = true;
        boolean shutdown;

        if (!isUpgrade(context) && !isDowngrade(context)) {
            // This local shadows the static dkExpired field; only the stored key state is read
            // here.
            boolean dkExpired = DeploymentKeyRegistration
                    .isDKExpired(context);
            boolean after = isAfterThreshold(context, System.currentTimeMillis());

            String lastAuthKey = SdkPreferences.getDeploymentKey(context);

            // With no stored key the placeholder text is compared instead, so an ordinary key
            // never matches and a check is requested.
            if (lastAuthKey == null) {
                lastAuthKey = "First Insert";
            }

            if (lastAuthKey.equals(dk) && !after && !dkExpired) {
                shutdown = false;
                doDkCheck = false;
            } else if (lastAuthKey.equals(dk) && after && !dkExpired) {
                shutdown = false;
            } else if (lastAuthKey.equals(dk) && !after && dkExpired) {
                shutdown = false;
            } else if (lastAuthKey.equals(dk) && after && dkExpired && !isDailyCheckDue(context)) {
                try {
                    stopSdk(true, false);
                } catch (Exception e) {
                    LoggerRegistry.logToSink(LogLevel.WARNING.maxCode, logTag,
                            "Performing fullStop() failed: "
                                    + e.getMessage(), e);
                }
                shutdown = true;
                doDkCheck = false;
            } else {
                shutdown = false;
            }
        } else {
            try {
                SdkPreferences.putPref(context,
                        "GetDKExpired", "false");
            } catch (Exception e) {
                LoggerRegistry.logToSink(LogLevel.WARNING.maxCode, logTag,
                        "Failed to reset DK expired flag:" + e.getMessage(), e);
            }
            shutdown = false;
        }

        // Recording the time whenever a check is requested restarts the 24-hour window used by
        // isDailyCheckDue.
        if (doDkCheck) {
            PreferenceStore.setLastDkCheckTime(context,
                    System.currentTimeMillis());
        }

        Bundle bundle = new Bundle();
        bundle.putBoolean(shouldCheckPref, doDkCheck);
        bundle.putBoolean(shouldShutdownPref, shutdown);

        return bundle;
    }

    /**
     * Common start path. It records the Application, honours the kill switch, works out whether
     * the app is in the background, registers for the key check result and then either starts a
     * background key check or runs setup directly.
     */
    private static void startSdkInternal(String dk,
            Application application, boolean launchedFromSdk) {
        FrameworkState.setApplication(application);
        SdkLogController.saveTimestamp(System.currentTimeMillis());

        // With the kill switch active, both the export-pending and state broadcasts report false
        // and nothing else runs.
        if (PreferenceStore.isKillSwitchActivated(FrameworkState.getApplication().getApplicationContext())) {
            sendExportPendingBroadcast(application.getApplicationContext(), false, false);
            UtilityFunctions.sendStateBroadcast(FrameworkState
                    .getContext(), false);
        } else {
            UtilityFunctions
                    .resetTargetVersionCache(application.getApplicationContext());
            boolean onBackground = false;

            // Only above API 22 (LOLLIPOP_MR1) is the process importance read; on older versions
            // the app counts as in the foreground.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
                ActivityManager mActivityManager = (ActivityManager) application
                        .getApplicationContext().getSystemService(
                                Context.ACTIVITY_SERVICE);
                List<ActivityManager.RunningAppProcessInfo> processes = null;

                if (mActivityManager != null) {
                    processes = mActivityManager.getRunningAppProcesses();
                }

                // get the info from the currently running task
                if (processes != null && processes.size() != 0) {
                    // The first entry of the running process list decides; an empty or null list
                    // counts as background.
                    int importance = processes.get(0).importance;

                    onBackground = !((importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) || (importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND_SERVICE));
                } else {
                    onBackground = true;
                }
            }

            ActivityTracker.setInBackground(onBackground, true);

            // The receiver is registered before the check starts so the async result cannot arrive
            // unheard; when no check is needed it is removed again at once.
            registerDkReceiver(FrameworkState.getApplication()
                    .getApplicationContext());
            Bundle check = getDkCheckState(FrameworkState
                    .getApplication(), dk);
            boolean dkCheckFailed = check.getBoolean(shouldCheckPref);

            if (dkCheckFailed) {
                DeploymentKeyRegistration.checkDeploymentKeyInBackground(application,
                        dk, launchedFromSdk, true);
            } else {
                unregisterDkReceiver();
                runSdkSetup(FrameworkState.getApplication(), false);
            }
        }
    }

    /**
     * Starts measurement after setup. It resets any running state, checks shouldStartNat, clears
     * data left by a failed export, loads settings, writes device info and registers the
     * receivers. The outer try also catches failures from ensureLooperPrepared and the stop call.
     */
    protected static void startCollection(boolean resumePortion) {
        try {
            ensureLooperPrepared();

            // An already running database is stopped first without a stop test, release or
            // broadcast, so start begins from cleared flags and timers.
            if (FrameworkState.isDatabaseReady()) {
                stopSdkInternal(false, false, false, false);
            }

            try {
                // While dkExpired is set, start returns without any state broadcast.
                if (!dkExpired) {
                    if (!shouldStartNat()) {
                        UtilityFunctions.sendStateBroadcast(FrameworkState
                                .getContext(), false);
                    } else {
                        SdkPreferences.setLastRunningSdkId(FrameworkState
                                .getContext(), SdkSettings.getTargetApiLevel());
                        SdkPreferences.setLastRunningSdkName(FrameworkState
                                        .getContext(),
                                AutomatedCollectionManager.class
                                        .getName());

                        SdkLogController.logDebug(logTag,
                                "Attempting to start NAT");
                        // Ready is set before the cleanup so that a cleanup failure can reset it
                        // and report the failed start.
                        FrameworkState.setDatabaseReady(true);

                        // A previous export did not clear the database, so tables and archives are
                        // cleared now; if that fails, start is abandoned rather than mixing old
                        // and new rows.
                        if (PreferenceStore
                                .isDbCleanupPending(FrameworkState.getContext())) {
                            try {
                                DatabaseUtils.clearTables(FrameworkState.getDatabase(), true);
                                UtilityFunctions.cleanupArchives(FrameworkState.getContext(), null);
                            } catch (Exception e) {
                                SdkLogController.logException(logTag,
                                        "Cannot clear DB on START. Last Export didn't clear DB!",
                                        e);
                                FrameworkState.setDatabaseReady(false);
                                UtilityFunctions.sendStateBroadcast(FrameworkState
                                                .getContext(),
                                        false);
                                return;
                            }
                            PreferenceStore.setDbCleanupPending(
                                    FrameworkState.getContext(), false);

                            PreferenceStore.setPendingExport(
                                    FrameworkState.getContext(), false);
                        }

                        if (!FrameworkState.isMobileAllowed()) {
                            ActivityTracker
                                    .register(FrameworkState
                                                    .getApplication(),
                                            FrameworkState
                                                    .getSessionTracker());
                        }
                        // A fresh ConfigurationContainer replaces the settings object, so every
                        // getNetworkStats() read below sees the newly loaded values.
                        FrameworkState.setNetworkStats(new ConfigurationContainer());

                        // With data usage disabled, the usage row builder is reset and device ids
                        // are collected when background service is not allowed. With it enabled,
                        // the same happens only when a valid current position lies outside the
                        // location filter.
                        if (!FrameworkState.getNetworkStats().enabled) {
                            AppDataUsageRowBuilder.reset();
                            if (!FrameworkState.getNetworkStats().isBackgroundServiceAllowed()) {
                                DeviceIds.collect(FrameworkState.getContext());
                            }
                        } else if (!UtilityFunctions.isCurrentLocationInFilter(FrameworkState.getContext())
                                && GoogleLocationService.isValidLocation(GoogleLocationService.buildLocation())) {
                            AppDataUsageRowBuilder.reset();
                            DeviceIds.collect(FrameworkState.getContext());
                        }

                        long time = System.currentTimeMillis();

                        // Device info goes in before any connection or QoS row, since those paths
                        // use the device table through ensureDeviceId.
                        insertDeviceInfo(UtilityFunctions.millisToRoundedSeconds(time));

                        resumeCollection();

                        registerExportReceiver();
                        registerScreenReceivers();

                        // A resumed start runs an export under the storage policy;
                        // exportCompleteReceiver later reloads settings and sets up receivers if
                        // that export came from start. A plain start sets up receivers now and
                        // writes a connection row directly only when there is no network, leaving
                        // other types to the connectivity receiver.
                        if (resumePortion) {
                            exportDb2(false, true, false);
                        } else {
                            ConfigurationContainer.loadConfiguration(FrameworkState.getContext());
                            setupReceivers();
                            if (ConnectionInformation
                                    .getConnectionType(FrameworkState
                                            .getContext()) == NetworkType3.None) {
                                checkAndInsertConnection(time, true, null, false, false);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                FrameworkState.setDatabaseReady(false);
                SdkLogController.logException(logTag,
                        "Cannot start SDK!", e);
                UtilityFunctions.sendStateBroadcast(FrameworkState.getContext(),
                        false);
            }
        } catch (Exception e) {
            FrameworkState.setDatabaseReady(false);
            SdkLogController.logException(logTag, "Error during SDK start.",
                    e);
            UtilityFunctions.sendStateBroadcast(FrameworkState.getContext(), false);
        }
    }

    /**
     * Unregisters the activity tracker, then stops only while syncing. A stop test is inserted
     * only when the database is ready and flagDk is true.
     */
    static void stopSdk(boolean flagDk, boolean launchedInternally) {
        ActivityTracker.unregister(FrameworkState.getApplication(), FrameworkState.getSessionTracker());

        boolean readyToUpload = FrameworkState.isDatabaseReady() && flagDk;
        if (FrameworkState.isSyncing()) {
            stopSdkInternal(readyToUpload, launchedInternally, true, false);
        }
    }

    /**
     * Tears down collection. insertStopTest adds an OnStop passive row, releaseState stops the
     * controller, notifyStopped sends the stopped broadcast, and startedInBackground skips the
     * database work.
     */
    protected static void stopSdkInternal(boolean insertStopTest, boolean releaseState, boolean notifyStopped, boolean startedInBackground) {
        try {
            // checkInitialized throws when the SDK is neither syncing nor running. The catch below
            // then skips the rest of the teardown, but release, notify and any pending start
            // request still run.
            checkInitialized();

            SdkLogController.logDebug(logTag, "Attempting to stop NAT");
            // Clearing ready first stops runTriggeredTest from starting new tests while the timers
            // are being cancelled.
            FrameworkState.setDatabaseReady(false);
            setDkExpired(false);

            unregisterReceivers();
            // Reset so that the first connectivity broadcast after the next start writes a
            // connection and starts the export timer.
            connectionHandled = false;

            cancelTestTimer();
            cancelExportTimer();

            long time = System.currentTimeMillis();

            pauseCollection();

            if (!startedInBackground && FrameworkState.getDatabase() != null) {
                // The stop row is tied to the connection open at the current time in seconds; -1
                // means none was found.
                int connId = findConnectionRecord(UtilityFunctions.millisToRoundedSeconds(time), -1, false);

                if (insertStopTest) {
                    insertPassiveTest(time, false,
                            true, EventType.OnStop, false, connId, null);
                }
            }
            BatteryMonitor.unregisterBatteryReceiver(FrameworkState.getContext());

            LocationListener.disconnect();

            FrameworkState.setUploadEnabled(false);
            ConfigurationContainer.reloadConfiguration();
        } catch (Exception e) {
            SdkLogController.logWithLevel(LogLevel.WARNING.minCode,
                    logTag, "Error in stop(): ", e);
        }

        // Release and notify run outside the try, so they happen even when the teardown above
        // failed.
        if (releaseState) {
            releaseSdkState();
        }

        if (notifyStopped) {
            UtilityFunctions.sendStateBroadcast(FrameworkState.getContext(),
                    true);
        }
        // A start request saved by highPriorityReceiver is sent only after a stop that both
        // released and notified, and only then are the saved values cleared.
        if (pendingAction != null && releaseState &&
                notifyStopped) {
            sendStartRequest(pendingAction, pendingExtra, pendingFlag, FrameworkState.getContext());
            pendingAction = null;
            pendingExtra = null;
        }
    }

    private static void stopListeners() {
        try {
            SdkLogController.logDebug(logTag, "stop listener ");
            if (FrameworkState.getSignalStrengthListener() != null) {
                FrameworkState.getSignalStrengthListener().stopListening();
            }
        } catch (Exception e) {
            SdkLogController.logException(logTag, "Error stopping listeners", e);
        }
    }

    /**
     * Export and screen receivers are unregistered even when receiversRegistered is false. The
     * second calls inside are no-ops because each helper checks its own flag.
     */
    private static void unregisterReceivers() {
        unregisterExportReceiver();
        unregisterScreenReceivers();
        if (receiversRegistered) {
            try {
                SdkLogController.logDebug(logTag, "stop receivers  ");

                unregisterDkReceiver();
                unregisterExportReceiver();
                unregisterScreenReceivers();
                unregisterHighPriorityReceiver();

                // The Wi-Fi scan receiver is removed only when backgroundLocation is set, matching
                // the condition under which registerConnectivityReceivers added it.
                if (FrameworkState.getNetworkStats().backgroundLocation
                        && FrameworkState.getWifiScanReceiver() != null) {
                    FrameworkState.getContext()
                            .unregisterReceiver(FrameworkState.getWifiScanReceiver());
                }

                ConnectivityReceiver.unregister(FrameworkState.getContext());

                if (connectivityReceiverRegistered && connectivityReceiver != null) {
                    LocalBroadcaster.getInstance(FrameworkState.getContext()).unregisterReceiver(
                               connectivityReceiver);
                    connectivityReceiverRegistered = false;
                }

                unregisterDscRefreshReceiver();
                unregisterArchiveReceiver();

            } catch (Exception e) {
                SdkLogController.logError(logTag, "Error stopping receivers");
            }

            // Listeners are stopped, and the flag cleared, only when receivers had been
            // registered.
            stopListeners();

            receiversRegistered = false;
        }
    }

    /**
     * Receives a request broadcast sent to the whole context, not the local broadcaster, carrying
     * a package value. It compares that value with one read from the receiving Context by
     * reflection, and on a match stops its own collection and answers with sendStartRequest.
     */
    private static BroadcastReceiver highPriorityReceiver = new BroadcastReceiver() {
        // Encoded table read only by decodeLocal. Seeds below come from fixed positions in it, so
        // changing an entry changes both the class and the method names resolved here.
        private final byte[] localKeyArray = {91, -20, -101, -17, -21, 2, -22, -5, -2, -3, 46, -61, -20, -7, -14, 7,
                -17, -14, 62, -29, -52, -7, -14, 7, -27, -4, -6, -23, 28, -25, -10, -16, 2, -14, -6, 15, -27, -20,
                0};
        @SuppressWarnings("unused")
        private int localKeyLength = 194;

        @Override
        public final void onReceive(Context c,
                final Intent intent) {
            try {
                try {
                    String intentValue = intent
                            .getStringExtra(IntentActions.getUninstallAlternateSdkPackage());
                    Object resolvedValue;
                    try {
                        byte classSeed = (byte) localKeyArray[38];
                        byte classLength = (byte) classSeed;
                        // The class name is decoded from table entry 38, and the method name from
                        // entries 5 and 4. The method is called with no arguments on the receiving
                        // Context.
                        Class<?> target = Class.forName(decodeLocal(classSeed, classLength, (byte) (classLength - 1)));
                        byte methodSeed = (byte) (localKeyArray[5] - 1);
                        resolvedValue = target.getMethod(decodeLocal(methodSeed, (byte) methodSeed, (byte) -localKeyArray[4]),
                                (Class<?>[]) null).invoke(c, (Object[]) null);
                    } catch (Throwable e) {
                        // Reflection wraps errors from the called method; rethrowing the cause
                        // passes the real exception on. Exceptions reach the logging catch below,
                        // and other Throwables reach the outer sneakyThrow.
                        Throwable cause = e.getCause();
                        if (cause != null) {
                            throw cause;
                        }
                        throw e;
                    }

                    // A request without the package extra makes intentValue null; the call throws
                    // and the inner catch logs it.
                    if (intentValue.equals(resolvedValue)) {
                        // On a match this receiver unregisters itself and the tracker, saves the
                        // reply values, and then either stops with release and notify, so
                        // stopSdkInternal sends the reply, or replies at once when nothing is
                        // running.
                        unregisterHighPriorityReceiver();
                        ActivityTracker.unregister(FrameworkState
                                .getApplication(), FrameworkState.getSessionTracker());

                        pendingAction = intent
                                .getStringExtra(IntentActions.getUninstallAlternateSdkKey());
                        pendingExtra = intent
                                .getStringExtra(IntentActions.getUninstallAlternateSdkReferrer());
                        pendingFlag = intent
                                .getBooleanExtra(IntentActions.getUninstallAlternateSdkIsDk(), false);
                        if (FrameworkState.isSyncing()
                                && FrameworkState.isDatabaseReady()) {
                            stopSdkInternal(false, true, true, false);
                        } else {
                            sendStartRequest(pendingAction, pendingExtra, pendingFlag, c);

                            pendingAction = null;
                            pendingExtra = null;
                        }
                    }
                } catch (Exception e) {
                    SdkLogController.logException(logTag,
                            "Error during in onReceive of highPrioritySDKStartRequestReceiver.",
                            e);
                }
            } catch (Throwable undeclared) {
                // Rethrows a non-Exception Throwable unchanged from a method that cannot declare
                // checked throws.
                throw sneakyThrow(undeclared);
            }

        }

        // Builds a string from the encoded table above.
        private String decodeLocal(int seed, byte lengthSeed, int offset) {
            int position = -1;
            // Output length is 23 - lengthSeed*9 bytes. The first byte is seed*6 + 97, and each
            // later byte is the previous one minus the next table entry minus 8, reading from
            // offset+5 onward. The byte casts wrap, so values stay in -128..127.
            int length = 23 - lengthSeed * 9;
            byte[] table = localKeyArray;
            int value = seed * 6 + 97;
            int index = offset + 4;
            byte[] out = new byte[length];
            int last = length - 1;
            if (table == null) {
                value = -value + index - 8;
            }
            while (true) {
                position++;
                out[position] = (byte) value;
                index++;
                if (position == last) {
                    // The hibyte constructor String(byte[], int) puts each byte in the low 8 bits
                    // of a char with high byte 0, so no charset is involved.
                    return new String(out, 0);
                }
                value = -table[index] + value - 8;
            }
        }

        // The unchecked cast to T is erased at runtime, so any Throwable passes through without a
        // throws clause. The RuntimeException return type lets callers write throw sneakyThrow(e)
        // to end a branch.
        @SuppressWarnings("unchecked")
        private <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
            throw (T) thrown;
        }
    };
    /**
     * Reply values saved by highPriorityReceiver while a stop is pending; stopSdkInternal sends
     * them and clears the two strings.
     */
    private static String pendingAction = null;
    private static String pendingExtra = null;
    private static boolean pendingFlag = false;
    /**
     * Completes an archive. It unregisters itself and clears the archiving flag. When no export
     * was pending, it writes new device info and a connection row so collection continues on the
     * cleared tables.
     */
    private static BroadcastReceiver archiveCompleteReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            try {
                SdkLogController.logDebug(logTag,
                        "Archiving completed BC received");
                unregisterArchiveReceiver();
                PreferenceStore.setArchivingInProgress(
                        FrameworkState.getContext(), false);

                boolean pendingExport = intent.getBooleanExtra(
                        exportPendingExtra, false);
                if (!pendingExport) {
                    long time = System.currentTimeMillis();

                    insertDeviceInfo(UtilityFunctions.millisToRoundedSeconds(time));
                    checkAndInsertConnection(time, true, null, false, true);
                }
            } catch (Exception e) {
                SdkLogController.logException(logTag,
                        "Error in archive complete receiver.", e);
            }
        }
    };
    /**
     * Screen-on handler, used below API 23. At most once every 15 minutes it compares the current
     * connection with the last stored one and records it again if they differ.
     */
    private static BroadcastReceiver screenOnReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context,
                              Intent intent) {
            try {
                if (isScreenCheckDue()) {
                    // The time is stored before the comparison, so a failure below still waits the
                    // full interval before the next try.
                    setLastScreenCheck(System.currentTimeMillis());
                    if (!isConnectionSame()) {
                        recordCurrentConnection();
                    }
                }
            } catch (Exception e) {
                SdkLogController.logException(logTag,
                        "Error in screenOnDetectionReceiver.", e);
            }
        }
    };

    /**
     * Registered with LocalBroadcaster for the settings-refreshed action. The flag makes a second
     * call from runSdkSetup or registerConnectivityReceivers a no-op.
     */
    private static void registerDscRefreshReceiver() {
        if (!dscRefreshRegistered) {
            IntentFilter configfilter = new IntentFilter(
                    "TU: Configuration_Refreshed");
            LocalBroadcaster.getInstance(FrameworkState.getContext()).registerReceiver(dscReceiver, configfilter);

            dscRefreshRegistered = true;
        }
    }

    private static void unregisterDscRefreshReceiver() {
        if (dscRefreshRegistered && dscReceiver != null) {
            LocalBroadcaster.getInstance(
                    FrameworkState.getContext()).unregisterReceiver(
                    dscReceiver);
            dscRefreshRegistered = false;
        }
    }

    /**
     * Guarded only by receiversRegistered, so a second call does not register receivers, start the
     * phone listener or connect location again.
     */
    private static void setupReceivers() {
        SdkLogController.logDebug(logTag, "Setting up receivers and listeners");
        if (!receiversRegistered) {
            registerConnectivityReceivers();
            registerHighPriorityReceiver();
            startPhoneStateListener();

            LocationListener.connect(ActivityTracker
                    .isInBackground());
        }
    }

    /**
     * Pausing sets the flag first so qosReceiver drops results at once, then stops the queue,
     * clears queued throughput and server-response tasks, and unregisters the QoS receiver.
     */
    static void pauseCollection() {
        collectionSuspended = true;
        NetworkQueueController.stopQueue();
        TestConfiguration.setCollectionPaused(true);

        NetworkQueueController.removeByTag("THROUGHPUT_TEST");
        NetworkQueueController.removeByTag("SERVER_RESPONSE_TEST");

        if (qosReceiverRegistered && qosReceiver != null) {
            LocalBroadcaster.getInstance(FrameworkState.getContext())
                    .unregisterReceiver(qosReceiver);
            qosReceiverRegistered = false;
        }
    }

    /**
     * The reverse of pauseCollection, except that removed queue tasks are not restored; the QoS
     * receiver is registered again only if it is missing.
     */
    static void resumeCollection() {
        collectionSuspended = false;
        TestConfiguration.setCollectionPaused(false);

        NetworkQueueController.startQueue();

        if (!qosReceiverRegistered) {
            final IntentFilter qosFilter = new IntentFilter(QosKeys.getResultActionKey());

            LocalBroadcaster.getInstance(FrameworkState.getContext())
                    .registerReceiver(qosReceiver, qosFilter);

            qosReceiverRegistered = true;
        }
    }

    /**
     * The export-complete receiver goes on the local broadcaster; startCollection registers it and
     * unregisterReceivers removes it.
     */
    private static void registerExportReceiver() {
        if (!exportReceiverRegistered) {
            SdkLogController.logDebug(logTag, "register Export Complete Receiver");
            IntentFilter exportCompleteFilter = new IntentFilter(
                    IntentActions.getExportComplete());

            LocalBroadcaster.getInstance(FrameworkState.getContext())
                    .registerReceiver(exportCompleteReceiver,
                            exportCompleteFilter);
            exportReceiverRegistered = true;
        }
    }

    private static void unregisterExportReceiver() {
        if (exportReceiverRegistered && exportCompleteReceiver != null) {

            SdkLogController.logDebug(logTag, "unregister Export Complete Receiver");

            LocalBroadcaster.getInstance(FrameworkState.getContext())
                    .unregisterReceiver(exportCompleteReceiver);

            exportReceiverRegistered = false;
        }
    }

    /**
     * The flag is cleared only after a successful unregister with a non-null context, so a failed
     * attempt leaves it set for the next try.
     */
    private static void unregisterHighPriorityReceiver() {
        if (highPriorityRegistered) {
            try {
                if (highPriorityReceiver != null
                        && FrameworkState.getContext() != null) {
                    SdkLogController.logDebug(logTag,
                            "UNREG: High priority SDK receiver");

                    FrameworkState.getContext().unregisterReceiver(
                            highPriorityReceiver);
                    highPriorityRegistered = false;
                }
            } catch (Exception e) {
                SdkLogController.logException(logTag,
                        "Error in UNREGISTERING receiver",
                        e);
            }
        }
    }

    /**
     * Registered on the context, not the local broadcaster, so broadcasts from other apps can
     * reach it. Callbacks run on the TaskExecutor handler. Registration also marks initialization
     * as finished (-1).
     */
    private static void registerHighPriorityReceiver() {
        if (!highPriorityRegistered) {
            try {
                SdkLogController.logDebug(logTag, "REG: High priority SDK receiver");
                IntentFilter highIntentFilter = new IntentFilter(
                        IntentActions.getUninstallAlternateSdkRequest());
                FrameworkState.getContext().registerReceiver(
                        highPriorityReceiver,
                        highIntentFilter, null,
                        TaskExecutor.getHandler());

                SdkPreferences.setInitializingSdk(FrameworkState
                        .getContext(), -1);
                highPriorityRegistered = true;
            } catch (Exception e) {
                SdkLogController.logWithLevel(190, logTag,
                        "Error in registering receiver", e);
            }
        }
    }

    /**
     * The busy flag makes repair single-entry: this method only sets it, so further calls do
     * nothing until some other code clears it.
     */
    protected static void startDbAutoRepair(DbErrorType errorType) {
        if (!FrameworkState.isBusy()) {
            FrameworkState.setBusy(true);
            try {
                DbErrorHandler.handleDatabaseError(FrameworkState.getContext(),
                        errorType);
            } catch (Exception e) {
                SdkLogController.logException(logTag, "Exception while attempting to start DBAutoRepair.", e);
            }
        }
    }

    /**
     * Builds and sends the reply to an alternate-SDK request through the whole context. It carries
     * the key, the referrer, the key-request flag and a value read from c by reflection under the
     * package extra key.
     */
    private static void sendStartRequest(String dk, String pkg, boolean isSDKStartRequest, Context c) {
        try {
            Intent i = new Intent(IntentActions.getUninstallAlternateSdkResponse());
            i.putExtra(QosKeys.getDeploymentKeyExtra(), dk);
            i.putExtra(QosKeys.getReferrerExtra(), pkg);
            i.putExtra(QosKeys.getFromDeploymentExtra(), isSDKStartRequest);
            String callerKey = IntentActions.getUninstallAlternateSdkPackage();
            String resolvedValue;
            try {
                // Class and method names are decoded from entries 5 and 38 of keyArray, so those
                // entries must stay as built by initDecodeKey.
                byte classSeed = (byte) (keyArray[5] - 1);
                byte classLength = (byte) classSeed;
                Class<?> target = Class.forName(buildDecodedString(classSeed, classLength, (byte) classLength));
                byte methodSeed = (byte) keyArray[38];
                byte methodLength = (byte) methodSeed;
                resolvedValue = (String) target.getMethod(buildDecodedString(methodSeed, methodLength, (byte) methodLength),
                        (Class<?>[]) null).invoke(c, (Object[]) null);
            } catch (Throwable e) {
                // Unwraps reflection failures as in highPriorityReceiver; every Throwable leaves
                // through sneakyThrow unchanged.
                Throwable cause = e.getCause();
                if (cause != null) {
                    throw cause;
                }
                throw e;
            }
            i.putExtra(callerKey, resolvedValue);
            c.sendBroadcast(i);
        } catch (Throwable undeclared) {
            throw sneakyThrow(undeclared);
        }
    }

    /**
     * Each registration has its own try, so one failure does not block the rest.
     * receiversRegistered is set at the end even if some steps failed.
     */
    private static void registerConnectivityReceivers() {
        try {
            SdkLogController.logDebug(logTag, "register receivers ");

            // The Wi-Fi scan receiver is created on demand and registered only when
            // backgroundLocation is set; unregisterReceivers uses the same condition.
            if (FrameworkState.getNetworkStats()
                    .backgroundLocation) {
                FrameworkState.ensureWifiScanReceiver();
                if (FrameworkState.getWifiScanReceiver() != null) {
                    IntentFilter scanFilter = new IntentFilter(
                            "android.net.wifi.SCAN_RESULTS");
                    FrameworkState.getContext().registerReceiver(
                            FrameworkState.getWifiScanReceiver(),
                            scanFilter, null,
                            TaskExecutor.getHandler());
                }
            }
        } catch (Exception e) {
            SdkLogController.logWithLevel(190, logTag, "Error in registering wifi scan receiver", e);
        }

        try {
            ConnectivityReceiver.register(
                    FrameworkState.getContext(), FrameworkState.getNetworkStats().isBackgroundServiceAllowed());
        } catch (Exception e) {
            SdkLogController.logWithLevel(190, logTag, "Error in registering Utilities connectivity receiver", e);
        }

        try {
            if (!connectivityReceiverRegistered) {
                final IntentFilter connectionChangeFilter = new IntentFilter(
                        IntentActions.getConnectivityChange());

                LocalBroadcaster.getInstance(FrameworkState.getContext())
                        .registerReceiver(connectivityReceiver,
                                connectionChangeFilter);
                connectivityReceiverRegistered = true;
            }
        } catch (Exception e) {
            SdkLogController.logWithLevel(190, logTag,
                    "Error in registering app level connectivity change receiver", e);
        }

        try {
            BatteryMonitor.registerBatteryReceiver(FrameworkState.getContext());
        } catch (Exception e) {
            SdkLogController.logWithLevel(190, logTag, "Error in registering battery receiver", e);
        }

        try {
            registerDscRefreshReceiver();
        } catch (Exception e) {
            SdkLogController.logWithLevel(190, logTag, "Error in dsc refresh receiver", e);
        }

        receiversRegistered = true;
    }

    private static void startPhoneStateListener() {
        SdkLogController.logDebug(logTag, "STARTUP PhoneStateListener");
        initTelephony();
        // The listener exists only if ensureLooperPrepared ran on a looper thread at some earlier
        // start.
        if (FrameworkState.getSignalStrengthListener() != null) {
            FrameworkState.getSignalStrengthListener().startListening(
                    FrameworkState.getContext());
        } else {
            SdkLogController.logError(logTag, "TU_PhoneStateListener is not initialized");
        }
    }

    private static void initTelephony() {
        SdkLogController.logDebug(logTag, "Init TelephonyManager");
        SignalStrengthListener
                .initTelephonyManager(FrameworkState.getContext());
    }

    /**
     * Activates the log sink for the current deployment key. An empty key is first replaced by the
     * stored one; if no key is found, or reading it throws, logging stays marked as not ready.
     */
    static void initLogging() {
        try {
            Context context = FrameworkState.getContext();
            if (FrameworkState
                    .getDeviceKey().equals("")
                    && SdkPreferences
                    .getDeploymentKey(context) != null) {
                FrameworkState.setDeviceKey(SdkPreferences
                        .getDeploymentKey(context));
            }
            String activeAppKey = FrameworkState
                    .getDeviceKey();

            if (activeAppKey != null) {
                String sdkVersion = String.valueOf(SdkSettings.getSdkVersion());
                String lowestApi = String.valueOf(SdkSettings.getMinApiLevel());
                // The Play services flag is "true" unless the version lookup returns -1.
                String playServices = String.valueOf(GoogleLocationService.getGooglePlayVersion(context) != -1);

                SdkLogController.setLogSink(LoggerRegistry.activate(new LogSessionInfo(context, activeAppKey,
                        "TNATLogs", sdkVersion, lowestApi, playServices)));

                FrameworkState.setLoggingReady(true);
            }
        } catch (Exception e) {
            e.printStackTrace();
            FrameworkState.setLoggingReady(false);
        }
    }

    /**
     * Runs under triggerLock so timer ticks and event triggers do not check and run tests at the
     * same time. It does nothing once stop has cleared databaseReady.
     */
    private static void runTriggeredTest(boolean doThroughput,
                                         long eventDate, EventType trigger) {
        synchronized (triggerLock) {
            if (FrameworkState.isDatabaseReady()) {
                // The CPU threshold is reset before the test so insertPassiveTest sees a fresh
                // reading, or the pending marker, for this round.
                submitExecutorTask();
                runPreQosCheck(doThroughput, eventDate, trigger);
            }
        }
    }

    /**
     * Runs one test now for the start, export, connection and location triggers, and then restarts
     * the periodic timer. After an immediate test the timer waits one interval; otherwise it
     * starts at once.
     */
    static void scheduleTests(EventType trigger, long ts) {
        if (ensureValidTime()) {
            long delay;
            // Trigger test immediately if the loop was just started
            boolean restart = false;

            if (trigger.equals(EventType.OnStart)
                    || trigger.equals(EventType.OnExport)
                    || trigger.equals(EventType.ConnectionChange)
                    || trigger.equals(EventType.LocationChange)) {
                runTriggeredTest(true, ts, trigger);
                restart = true;
            }

            // The locals are named against their sources: throughput comes from
            // serverResponseTestEnabled and serverResponse from periodicTestEnabled. Their order
            // matters below.
            boolean throughput = FrameworkState.getNetworkStats().serverResponseTestEnabled;
            boolean serverResponse = FrameworkState.getNetworkStats().periodicTestEnabled;

            if (throughput || serverResponse) {

                if (restart) {
                    long interval;
                    // With both enabled, the delay is the smaller of the two intervals. For
                    // example, 300 and 60 seconds give 60, so the timer first fires after 60,000
                    // ms.
                    if (throughput && serverResponse) {
                        if (FrameworkState.getNetworkStats().serverResponseTestInterval >= FrameworkState.getNetworkStats()
                                .locationUpdateTime) {
                            interval = FrameworkState.getNetworkStats()
                                    .locationUpdateTime;
                        } else {
                            interval = FrameworkState.getNetworkStats()
                                    .serverResponseTestInterval;
                        }
                    } else if (throughput) {
                        interval = FrameworkState.getNetworkStats()
                                .locationUpdateTime;
                    } else {
                        interval = FrameworkState.getNetworkStats()
                                .serverResponseTestInterval;
                    }

                    delay = interval * 1000L;
                } else {
                    delay = 0L;
                }
                startDataCollectionTimer(throughput, serverResponse, delay);
            }
        }
    }

    /**
     * Ticks once per second after the delay. A tick that is a multiple of locationUpdateTime runs
     * a throughput test; otherwise, a multiple of serverResponseTestInterval runs a
     * server-response test. With a 60,000 ms delay the tick starts at 60, so an interval of 60
     * fires on the very first run.
     */
    private static void startDataCollectionTimer(boolean throughput,
                                                 boolean serverResponse, long delay) {

        dataCollectionTick = (int) (delay / 1000L);
        FrameworkState
                .getTimer()
                .schedule(
                        new TimerTask() {
                            @Override
                            public final void run() {
                                try {
                                    // The counter goes back to 0 just below Integer.MAX_VALUE so
                                    // the increment never overflows into negative values.
                                    if (dataCollectionTick == Integer.MAX_VALUE - 1) {
                                        dataCollectionTick = 0;
                                    }

                                    if (throughput) {
                                        if (dataCollectionTick
                                                % FrameworkState
                                                .getNetworkStats()
                                                .locationUpdateTime == 0) {
                                            runTriggeredTest(true, 0L,
                                                    EventType.OnThroughputTimer);
                                        } else if (serverResponse
                                                && dataCollectionTick
                                                % FrameworkState
                                                .getNetworkStats()
                                                .serverResponseTestInterval == 0) {
                                            runTriggeredTest(false,
                                                    0L,
                                                    EventType.OnServerResponseTimer);
                                        }
                                    } else if (serverResponse
                                            && dataCollectionTick
                                            % FrameworkState
                                            .getNetworkStats()
                                            .serverResponseTestInterval == 0) {
                                        runTriggeredTest(false,
                                                0L,
                                                EventType.OnServerResponseTimer);
                                    }
                                    dataCollectionTick++;
                                } catch (Exception e) {
                                    SdkLogController.logException(logTag,
                                            "Error inside data collection loop", e);
                                }
                            }
                        }, delay, 1000L);// period is every 1 second
    }

    /**
     * Restarts the periodic tests after an event. Scheduling happens only if the old timer was
     * replaced; cancelTestTimer takes resetLock again, which is allowed because the monitor is
     * reentrant.
     */
    static void resetAndRestart(EventType trigger, long testTime) {
        synchronized (resetLock) {
            try {
                if (FrameworkState.isDatabaseReady()) {
                    SdkLogController.logDebug(logTag,
                            "Resetting timers and execution loop. Likely from connection change.");

                    if (cancelTestTimer()) {
                        scheduleTests(trigger, testTime);
                    }
                }
            } catch (Exception e) {
                SdkLogController.logWithLevel(190, logTag,
                        "Error in resetandRestart()",
                        e);
            }
        }
    }

    /**
     * A cancelled java.util.Timer cannot take new tasks, so it is replaced with a new one. Any
     * Throwable leaves the result false, and callers then skip scheduling. A null timer is not
     * replaced but still counts as removed.
     */
    private static boolean cancelTestTimer() {
        boolean removed = false;

        synchronized (resetLock) {
            dataCollectionTick = 0;

            try {
                if (FrameworkState.getTimer() != null) {
                    FrameworkState.getTimer().cancel();
                    FrameworkState.getTimer().purge();
                    FrameworkState.setTimer(new Timer());
                }
                removed = true;
            } catch (OutOfMemoryError e) {
            } catch (InternalError e) {
            } catch (Throwable e) {
            }
        }
        return removed;

    }

    /*
     * Export scheduler
     */
    static void startExportTimer(boolean useExportDelay, boolean exportAllData) {
        // Scheduling needs both a replaced background timer and enableDataUsage. The period is
        // exportFrequency minutes in int milliseconds, so it stays positive only up to 35,791
        // minutes; a larger value wraps, Timer rejects it, and the catch below logs it.
        synchronized (exportTimerLock) {
            try {
                if (cancelExportTimer() && FrameworkState
                        .getNetworkStats().enableDataUsage) {
                    // convert from minutes to ms
                    int exportInterval = FrameworkState.getNetworkStats().exportFrequency
                            * 60 * 1000;
                    long delay = computeExportDelay(useExportDelay, exportAllData);

                    SdkLogController.logDebug(logTag,
                            "Start export timer in "
                                    + String.valueOf(delay / 1000L) + "s");

                    // An unforced timer runs its first export with ignoreOtherCheck; a forced one
                    // runs its first export with exportAll. The task clears both flags after that
                    // run, so later periods call exportDb2(false, false, false).
                    exportFirstRun = !exportAllData & true;
                    exportTimerForced = exportAllData;
                    FrameworkState
                            .getBackgroundTimer()
                            .schedule(new TimerTask() {
                                          @Override
                                          public final void run() {
                                              try {
                                                  exportDb2(exportTimerForced, false, exportFirstRun);
                                                  if (exportFirstRun) {
                                                      exportFirstRun = false;
                                                  }
                                                  if (exportTimerForced) {
                                                      exportTimerForced = false;
                                                  }
                                              } catch (Exception e) {
                                                  SdkLogController.logException(logTag,
                                                          "Error starting Export Timer", e);
                                              }
                                          }
                                      }, delay,
                                    exportInterval);
                }
            } catch (IllegalStateException e) {
                SdkLogController.logException(logTag,
                        "Can't schedule Export Timer",
                        e);
            } catch (Exception e) {
                SdkLogController.logException(logTag,
                        "Can't schedule Export Timer: " + e.getMessage(), e);
            }
        }
    }

    /**
     * Same replace-on-cancel pattern as cancelTestTimer, applied to the background timer that
     * carries the export task.
     */
    static boolean cancelExportTimer() {
        boolean canceled = false;
        synchronized (exportTimerLock) {

            try {
                if (FrameworkState.getBackgroundTimer() != null) {
                    FrameworkState.getBackgroundTimer().cancel();
                    FrameworkState.getBackgroundTimer().purge();
                    FrameworkState
                            .setBackgroundTimer(new Timer());
                }
                canceled = true;
            } catch (OutOfMemoryError e) {
            } catch (InternalError e) {
            } catch (Throwable e) {
            }

        }
        return canceled;
    }

    /**
     * An immediate export has no delay. useExportDelay waits one full randomized interval.
     * Otherwise only the rest of it is waited: with 60 minutes (3,600,000 ms) and the last export
     * 1,000,000 ms ago, the delay is 2,600,000 ms, and an overdue export gets 0.
     */
    private static long computeExportDelay(boolean useExportDelay,
            boolean immediateExport) {
        long exportDelay = 0L;

        if (!immediateExport) {
            // convert from minutes to ms
            long exportInterval = FrameworkState.getNetworkStats().randomizedExportFrequency * 60
                    * 1000L;

            if (useExportDelay) {
                exportDelay = exportInterval;

            } else {
                long lastExport = getTimeSinceLast(false);

                // calculate remaining delay if interval has not been reached
                if (lastExport < exportInterval) {
                    exportDelay = exportInterval - lastExport;
                }
            }
        }

        return exportDelay;
    }

    /**
     * true reads the last export attempt, false the last export time, both in milliseconds. A
     * stored 0 makes the result the full current clock value.
     */
    private static long getTimeSinceLast(boolean checkArchive) {
        long last;
        if (checkArchive) {
            last = PreferenceStore.getLastExportAttempt(FrameworkState
                    .getContext());
        } else {
            last = PreferenceStore.getLastExportTime(FrameworkState
                    .getContext());
        }

        return System.currentTimeMillis() - last;
    }

    /**
     * The randomized frequency applies after a failed export, while polling, on the first success
     * after a failure, or when forced; otherwise the normal frequency applies. Archiving is due
     * unless that frequency is non-zero and less than frequency*archiveMultiplier has passed: at
     * 60 minutes with a multiplier of 2, it is due after 7,200,000 ms.
     */
    static boolean isArchiveDue(boolean inPollingMode,
            boolean forceArchive) {
        boolean isDue = true;

        long diff = getTimeSinceLast(true);

        boolean txFlag = PreferenceStore.isLastExportFailed(FrameworkState.getContext());
        boolean isPolling = PreferenceStore.isFirstSuccessExportAfterFail(FrameworkState
                .getContext());

        long storageTime;
        if (txFlag || inPollingMode || isPolling || forceArchive) {
            // convert from minutes to ms for Polling
            storageTime = FrameworkState.getNetworkStats().randomizedExportFrequency * 60
                    * 1000L;
        } else {
            // convert from minutes to ms for Cached
            storageTime = FrameworkState.getNetworkStats().exportFrequency * 60
                    * 1000L;
        }

        if (storageTime != 0L && diff < (storageTime
                * QosKeys.archiveMultiplier())) {
            isDue = false;
        }

        return isDue;
    }

    /**
     * Local broadcast telling listeners whether startup left an export pending and whether
     * activation completed.
     */
    private static void sendExportPendingBroadcast(Context context, boolean pending, boolean activationComplete) {
        Intent intentExportPending = new Intent(QosKeys.getDeploymentKeyAction());
        intentExportPending.putExtra(QosKeys.getResultExtraKey(), pending);
        intentExportPending.putExtra(QosKeys.keyActivationComplete(), activationComplete);
        LocalBroadcaster.getInstance(context).sendBroadcast(
                intentExportPending);
    }

    /**
     * Queued work that closes the current data window. It ends the open connection with a passive
     * row, copies the database file to an archive, clears the tables and broadcasts completion.
     * archiveTimestamp is in seconds.
     */
    private static class ArchiveRunnable implements Runnable {
        long archiveTimestamp = 0L;
        Context archiveContext = null;

        ArchiveRunnable(Context c, long archiveTS) {
            archiveTimestamp = archiveTS;
            archiveContext = c;
        }

        @Override
        public void run() {
            try {
                // Registered first so the completion broadcast sent at the end of run is received.
                registerArchiveReceiver();

                // While an upload is running nothing is archived; completion is still broadcast
                // with pending set to true, so the receiver does not insert new rows.
                boolean isPendingExport = FrameworkState.isUploadEnabled();

                if (!isPendingExport) {
                    pauseCollection();
                    SdkLogController.logDebug(logTag, "About to archive db file");

                    if (!DbUtilities.isKeyAbsent(QoSTable.tableName)) {
                        DbUtilities.getWindowIndex(archiveTimestamp);
                        // The connection open at the archive time gets a ConnectionEnd passive
                        // row, with the seconds scaled back to milliseconds.
                        int connId = findConnectionRecord(archiveTimestamp, -1, false);
                        if (connId != -1) {
                            SdkLogController.logInfo(logTag,
                                    "Connection END on ARCHIVE.");
                            insertPassiveTest(archiveTimestamp * 1000L, false,
                                    true, EventType.ConnectionEnd,
                                    false, connId, null);
                        }

                        // Above API 27 (O_MR1) the database is closed before its file is copied.
                        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O_MR1) {
                            FrameworkState
                                    .getDatabase().close();
                        }
                        boolean copied = UtilityFunctions
                                .archiveDatabase(archiveContext, "TNData");

                        if (!copied) {
                            SdkLogController.logError(logTag,
                                    "ArchiveExistingDBFile failed");
                        }
                    }
                    AbstractLogger logger = LoggerRegistry
                            .getLogger("TNATLogs");

                    if (logger != null) {
                        logger.configure(true, true);
                    }

                    if (FrameworkState.getDatabase() != null) {
                        DatabaseUtils.clearTables(FrameworkState.getDatabase(), true);
                    }
                }

                // Waits half a second after the work before broadcasting completion.
                Thread.sleep(500L);

                sendExportPending(archiveContext, isPendingExport);
            } catch (Exception e) {
                SdkLogController.logException(logTag, "Exception in Archive runnable.", e);
            }
        }
    }

    /**
     * Decides whether an export may run now. The archive interval must have passed, or exportAll
     * is set; there must be QoS rows or a non-empty archive zip; and the network must allow it.
     * Finding data marks an export as pending even when the network then refuses it.
     */
    static boolean shouldExportDb(boolean exportAll, boolean useStoragePolicy,
            boolean ignoreOtherCheck) {
        boolean shouldExport = false;
        synchronized (shouldExportLock) {
            if (isArchiveDue(useStoragePolicy, ignoreOtherCheck) || exportAll) {
                boolean isQoSEmpty = DbUtilities
                        .isKeyAbsent(QoSTable.tableName);
                File archiveDB = new File(FrameworkState.getContext().getFilesDir()
                        + "/" + "TEMPZIP.zip");

                boolean onWifi = ConnectionInformation
                        .isOnWifi(FrameworkState.getContext());
                boolean onCellular = ConnectionInformation
                        .isOnMobile(FrameworkState.getContext());
                SdkLogController.logDebug(logTag
                                + "-shouldExport",
                        "isQoSEmpty: " + String.valueOf(isQoSEmpty) + ", Wifi:"
                                + String.valueOf(onWifi) + ", Mobile: "
                                + String.valueOf(onCellular));

                boolean isAvailable;
                if (!isQoSEmpty) {
                    SdkLogController.logDebug(logTag
                            + "-shouldExport",
                            "QOS for export are available.");
                    isAvailable = true;
                } else if (archiveDB.exists() && archiveDB.isFile()
                        && archiveDB.length() > 0L) {
                    SdkLogController.logDebug(logTag
                            + "-shouldExport",
                            "Archive available for export.");
                    isAvailable = true;
                } else {
                    isAvailable = false;
                }

                if (isAvailable) {
                    PreferenceStore.setPendingExport(
                            FrameworkState.getContext(), true);

                    // exportAll bypasses the network rule. Otherwise includeSystemApps must be set
                    // to export on Wi-Fi and enableApplicationDataUsage to export on cellular.
                    if (exportAll) {
                        shouldExport = true;
                    } else if (onWifi
                            && FrameworkState.getNetworkStats().includeSystemApps) {
                        shouldExport = true;
                    } else if (onCellular
                            && FrameworkState.getNetworkStats().enableApplicationDataUsage) {
                        shouldExport = true;
                    } else {
                        SdkLogController.logDebug(logTag + "- shouldExport",
                                "Export not allowed. Wifi/Export:" + onWifi
                                        + "/"
                                        + FrameworkState.getNetworkStats().includeSystemApps
                                        + " Cell/Export:" + onCellular + "/"
                                        + FrameworkState.getNetworkStats().enableApplicationDataUsage);
                    }
                }
            }
        }

        return shouldExport;
    }

    /**
     * Starts an export when shouldExportDb allows it. With the database running it queues an
     * ExportTask; otherwise it ends the open connection and exports directly while holding
     * exportLock. It returns true once started and false when rejected or failed.
     */
    static boolean exportDb2(boolean exportAll, boolean useStoragePolicy,
            boolean ignoreOtherCheck) {
        boolean started = false;
        synchronized (exportLock) {
            try {
                if (!shouldExportDb(exportAll, useStoragePolicy, ignoreOtherCheck)) {
                    ExportTask.onExportRejected(false, useStoragePolicy, false);
                    SdkLogController.logDebug(logTag, "Export rejected.");
                    return started;
                }

                SdkLogController.logDebug(logTag + " exportDb()", "shouldExport: true");
                long exportTS = System.currentTimeMillis();
                // The last export time is updated before the export runs, so the interval counts
                // from this request even if the export later fails.
                PreferenceStore.setLastExportTime(
                        FrameworkState.getContext(), exportTS);

                if (FrameworkState.isDatabaseReady()) {
                    SdkLogController.logDebug(logTag,
                            "Adding to Queue: Export Database at time: " + exportTS);
                    NetworkQueueController.tryAddToQueue(new ExportTask(
                            exportAll, useStoragePolicy, ignoreOtherCheck), "EXPORT_DATABASE_DATA");
                } else {
                    FrameworkState.setUploadEnabled(true);

                    pauseCollection();

                    DbUtilities.getWindowIndex(UtilityFunctions.millisToRoundedSeconds(exportTS));

                    // An open connection is ended at the export time first; if that fails, the
                    // export is rejected so no row is left without an end.
                    if (ConditionChecker.hasOpenConnection()
                            && ConditionChecker.endConnectionAt(UtilityFunctions.millisToRoundedSeconds(exportTS))
                            == TUException.getDefaultErrorCode()) {
                        ExportTask.onExportRejected(false, useStoragePolicy, false);
                        return started;
                    }

                    DbUtilities.prepareForExport(FrameworkState.getContext());
                    // Above API 27 the database is closed before DbExporter reads its file.
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O_MR1) {
                        FrameworkState.getDatabase().close();
                    }
                    DbExporter.startExport(FrameworkState.getContext(), "TNData", FrameworkState.getDatabase(),
                            FrameworkState.getDeviceKey(),
                            useStoragePolicy);

                    FrameworkState.setUploadEnabled(false);
                }
            } catch (Exception e) {
                SdkLogController.logException(logTag,
                        "Exception happened during export request", e);
                FrameworkState.setUploadEnabled(false);
                return started;
            }
            started = true;
        }
        return started;
    }

    /**
     * Gate for one test round. On mobile with several SDKs and no subscription info, and during an
     * export or poll, the round is skipped. A database that fails the size check only marks an
     * export as pending, and a failed storage check stops the SDK.
     */
    private static void runPreQosCheck(boolean doThroughput,
                                       long eventTs, EventType trigger) {
        if (FrameworkState.getConnectionType() == NetworkType3.Mobile
                .getCode()
                || FrameworkState.getConnectionType() == NetworkType3.MobileRoaming
                .getCode()) {

            if (SdkPreferences
                    .hasMultipleSdks(FrameworkState.getContext())) {
                if (!SdkPreferences.getSdkSession(
                        FrameworkState.getContext())
                        .hasSubscriptionInfo()) {
                    return;
                }
            }

        }

        SdkLogController.logDebug("Processing Connection",
                "Do TP: " + doThroughput + ", Trigger: " + trigger.toString());

        try {
            boolean midExport = FrameworkState.isUploadEnabled();
            boolean midPoll = FrameworkState.isPollingEnabled();

            if (midExport || midPoll) {
                SdkLogController.logDebug(logTag,
                        "Exit because of: midExport= "
                                + String.valueOf(midExport) + " midArchive= "
                                + String.valueOf(midPoll));
                return;
            }
        } catch (Exception e) {
            SdkLogController.logError(logTag,
                    "Unexpected error in preQoSTestCheck while checking export/archive flags");
        }

        synchronized (qosLock) {
            try {
                SdkLogController.logDebug(logTag, "Processing QOS request");

                if (DatabaseUtils.checkDatabaseSize(FrameworkState.getContext(),
                        "TNData")) {
                    PreferenceStore.setPendingExport(
                            FrameworkState.getContext(), true);
                } else {
                    long testTime = System.currentTimeMillis();

                    boolean shouldContinue = DeviceMetrics.checkStorage(false, testTime);

                    if (!shouldContinue) {
                        stopSdk(false, false);
                    } else {
                        // A timer-triggered round passes 0, so the current time is used as the
                        // event time.
                        if (eventTs == 0L) {
                            eventTs = testTime;
                        }

                        insertDeviceInfo(UtilityFunctions.millisToRoundedSeconds(eventTs));

                        // When the connection differs from the stored one, this round records the
                        // new connection instead of testing.
                        if (!isConnectionSame()) {
                            recordCurrentConnection();
                        } else {
                            runQosTests(new InsertDataHelper(), doThroughput,
                                    trigger, eventTs);

                            String connType = ConnectionInformation
                                    .isOnWifi(FrameworkState.getContext()) ? "Wifi AP"
                                    : (ConnectionInformation
                                    .isOnMobile(FrameworkState.getContext()) ? "Mobile AP"
                                    : "Unknown Connection");
                            SdkLogController.logDebug("AutomatedCollection",
                                    connType + " : connection processed");
                        }
                    }
                }

            } catch (Exception e) {

                SdkLogController.logWithLevel(190, logTag,
                        "Error in preQoSTestCheck()"
                                + e.getMessage(), e);
            }
        }
    }

    /**
     * Builds a snapshot of the current network at the present time and hands it to
     * ConnectivityReceiver.processState, the same path as a real connectivity change.
     */
    private static void recordCurrentConnection() {
        ConnectionSnapshot snapshot = ConnectivityReceiver.buildNetworkInfo(
                FrameworkState.getContext(), System.currentTimeMillis(),
                ConnectionInformation
                        .getConnectionType(FrameworkState.getContext()));
        ConnectivityReceiver.processState(FrameworkState.getContext(), snapshot);
    }

    /**
     * True only with a location service, location permission, a fresh fix and coordinates that are
     * not the error code. A stale fix while location services are disconnected also starts a
     * reconnect, but still returns false.
     */
    protected static boolean hasValidLocation() {
        boolean isLocationValid = false;

        if (FrameworkState.getLocationService() != null) {
            if (UtilityFunctions
                    .hasLocationPermission(FrameworkState.getContext())) {
                boolean locationAvailable = GoogleLocationService
                        .isLocationFresh();

                if (locationAvailable) {
                    if (LocationListener.getLatitude() != TUException.getDefaultErrorCode()
                            && LocationListener.getLongitude() != TUException.getDefaultErrorCode()) {
                        isLocationValid = locationAvailable;
                    }
                } else if (!GoogleLocationService.isConnected()) {
                    isLocationValid = locationAvailable;
                    // if GPS is not connected, refresh with aosp
                    refreshLocation();
                } else {
                    isLocationValid = locationAvailable;
                }
            }

            if (!isLocationValid) {
                SdkLogController.logDebug(logTag,
                        "Location issue! GPS connected:"
                                + GoogleLocationService.isConnected()
                                + "Lat:" + LocationListener.getLatitude()
                                + " Long:"
                                + LocationListener.getLongitude());
            }
        }

        return isLocationValid;
    }

    protected static void refreshLocation() {
        LocationListener.connect(ActivityTracker
                .isInBackground());
    }

    /**
     * The stored version defaults to "", so with nothing stored the result depends on how
     * isVersionGreater treats an empty version.
     */
    private static boolean isUpgrade(Context context) {
        return UtilityFunctions.isVersionGreater(SdkSettings.getSdkVersion(),
                UtilityFunctions.getSdkVersion(context, ""));
    }

    private static void registerArchiveReceiver() {
        if (!archiveReceiverRegistered) {
            IntentFilter f = new IntentFilter(QosKeys.archiveCompleteAction());
            LocalBroadcaster.getInstance(FrameworkState.getContext()).registerReceiver(
                    archiveCompleteReceiver, f);
            archiveReceiverRegistered = true;
        }
    }

    /**
     * Device idle mode changes (API 23 and up) trigger a connection comparison each time, without
     * the 15-minute limit of the screen-on receiver.
     */
    protected static BroadcastReceiver deviceIdleReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context,
                Intent intent) {
            try {
                if (!isConnectionSame()) {
                    recordCurrentConnection();
                }
            } catch (Exception e) {
                SdkLogController.logException(logTag,
                        "Error in DeviceIdleDetectorRunnable.", e);
            }
        }
    };

    /**
     * Below API 23 (M) the screen-on receiver is used, otherwise the device-idle receiver; one
     * flag covers whichever was registered, and unregisterScreenReceivers makes the same version
     * choice.
     */
    private static void registerScreenReceivers() {
        try {
            if (!screenReceiversRegistered) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    IntentFilter f = new IntentFilter(
                            "android.intent.action.SCREEN_ON");
                    FrameworkState.getContext()
                            .registerReceiver(screenOnReceiver,
                                    f, null,
                                    TaskExecutor.getHandler());
                } else {
                    IntentFilter f = new IntentFilter(
                            "android.os.action.DEVICE_IDLE_MODE_CHANGED");
                    FrameworkState.getContext()
                            .registerReceiver(deviceIdleReceiver,
                                    f, null,
                                    TaskExecutor.getHandler());
                }
                screenReceiversRegistered = true;
            }
        } catch (Exception e) {
            SdkLogController.logDebug(logTag, "Exception while registering BroadcastReceivers.");
        }
    }

    private static void unregisterScreenReceivers() {
        try {
            if (screenReceiversRegistered) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    FrameworkState.getContext().unregisterReceiver(
                            screenOnReceiver);
                } else {
                    FrameworkState.getContext().unregisterReceiver(
                            deviceIdleReceiver);
                }
                screenReceiversRegistered = false;
            }
        } catch (Exception e) {
            SdkLogController.logDebug(logTag, "Exception while unregistering BroadcastReceivers.");
        }
    }

    private static void unregisterArchiveReceiver() {
        if (archiveReceiverRegistered &&
                archiveCompleteReceiver != null) {
            LocalBroadcaster.getInstance(FrameworkState.getContext())
                    .unregisterReceiver(archiveCompleteReceiver);
            archiveReceiverRegistered = false;
        }
    }

    /**
     * Sent on the archive-complete action that archiveCompleteReceiver listens for.
     */
    private static void sendExportPending(Context c, boolean availableExport) {
        Intent sync = new Intent(QosKeys.archiveCompleteAction());
        sync.putExtra(exportPendingExtra, availableExport);
        LocalBroadcaster.getInstance(c).sendBroadcast(sync);
    }

    /**
     * Failures are ignored; the flag stays set if unregistering threw.
     */
    private static void unregisterDkReceiver() {
        try {
            if (dkReceiverRegistered) {
                LocalBroadcaster.getInstance(FrameworkState.getContext()).unregisterReceiver(
                        dkCheckReceiver);
                dkReceiverRegistered = false;
            }
        } catch (Exception e) {
        }
    }

    protected static void registerDkReceiver(Context context) {
        if (!dkReceiverRegistered) {
            IntentFilter dkCheckFilter = new IntentFilter(IntentActions
                    .getDkValidationComplete());
            LocalBroadcaster.getInstance(context).registerReceiver(
                    dkCheckReceiver, dkCheckFilter);
            dkReceiverRegistered = true;
        }
    }

    /**
     * Due once 15 minutes have passed since the stored time; with nothing stored, the preference
     * read is expected to give 0, so the first screen-on check runs at once.
     */
    private static boolean isScreenCheckDue() {
        return System.currentTimeMillis() >= getLastScreenCheck()
                + screenCheckIntervalMs;
    }

    private static long getLastScreenCheck() {
        return PreferenceStore.getLongPref(FrameworkState
                .getContext(), screenCheckTimePref);
    }

    private static void setLastScreenCheck(long screenCheckTime) {
        PreferenceStore.setLongPref(FrameworkState
                .getContext(), screenCheckTimePref, screenCheckTime);
    }

    /**
     * Inserts one passive measurement (traffic counters, radio readings, location) tied to connId.
     * It needs a valid location, a non-empty connection table, a passing network filter and time
     * order. Start-type triggers must match the last connection time exactly, and location
     * triggers must not be older than it.
     */
    static void insertPassiveTest(long testTime,
            boolean periodicTest, boolean passiveTest, EventType trigger, boolean shouldContinue, int connId,
            Bundle info) {
        synchronized (passiveInsertLock) {
            if (FrameworkState
                    .getConnectionType() == NetworkType3.Mobile
                    .getCode()
                    || FrameworkState
                    .getConnectionType() == NetworkType3.MobileRoaming
                    .getCode()) {

                if (SdkPreferences
                        .hasMultipleSdks(FrameworkState.getContext())) {
                    if (!SdkPreferences
                            .getSdkSession(FrameworkState
                                    .getContext())
                            .hasSubscriptionInfo()) {
                        return;
                    }
                }

            }

            SdkLogController.logDebug("AutomatedCollection",
                    "Processing passive insert: "
                            + trigger.name());

            // Without a valid location nothing is inserted, and because pausing happens inside
            // this branch, collection is not paused either.
            boolean locationReceived = hasValidLocation();

            if (locationReceived) {
                double latitude = GoogleLocationService
                        .getLatitude();
                double longitude = GoogleLocationService
                        .getLongitude();

                String s = LocationListener.formatLocation(latitude, longitude,
                        GoogleLocationService.getAltitude(),
                        GoogleLocationService.getAccuracy(),
                        GoogleLocationService.getBearingAccuracy());

                // shouldContinue pauses collection around the insert and resumes it at the end of
                // this block, so queued tests and QoS results stay out while the row is written.
                if (shouldContinue) {
                    pauseCollection();
                }

                if (DbUtilities.isKeyAbsent(ConditionChecker.TABLE_NAME)) {
                    SdkLogController.logDebug(logTag,
                            "PassiveTest Dropped - Conn table is empty and therefore the test is abandoned.");
                } else {
                    boolean isPassedDataNetworkFilter = NetworkFilter.isPassiveDue(FrameworkState.getContext(),
                            UtilityFunctions.millisToRoundedSeconds(System.currentTimeMillis()));

                    if (!isPassedDataNetworkFilter) {
                        SdkLogController.logDebug(logTag, "PassiveTest NOT passed network test and is therefore abandoned.");
                    } else if (testTime < lastPassiveTestTime) {
                        SdkLogController.logDebug(logTag, "PassiveTest NOT passed due to wrong ordering of passive tests and therefore it is abandoned");
                    } else {
                        lastPassiveTestTime = testTime;

                        long numTx;
                        long numRx;
                        long numTxPackets;
                        long numRxPackets;

                        // Totals since boot from TrafficStats; any exception puts the error code
                        // in all four values.
                        try {
                            numTx = TrafficStats.getTotalTxBytes();
                            numRx = TrafficStats.getTotalRxBytes();
                            numTxPackets = TrafficStats.getTotalTxPackets();
                            numRxPackets = TrafficStats.getTotalRxPackets();

                        } catch (Exception ex) {
                            numTx = TUException.getDefaultErrorCode();
                            numRx = TUException.getDefaultErrorCode();
                            numTxPackets = TUException.getDefaultErrorCode();
                            numRxPackets = TUException.getDefaultErrorCode();
                        }

                        long startTime = UtilityFunctions.millisToRoundedSeconds(testTime);

                        // Without radio readings from the caller, they are read now from the
                        // current connection and SIM session.
                        if (info == null) {
                            info = ConnectionInformation.getRssiBundle(FrameworkState.getContext(),
                                    NetworkType3.fromCode(FrameworkState.getConnectionType()),
                                    FrameworkState.getRadioType(),
                                    FrameworkState.getLastSeenTime(),
                                    SdkPreferences.getSdkSession(FrameworkState.getContext()).getMcc2(),
                                    SdkPreferences.getSdkSession(FrameworkState.getContext()).getMnc2());
                        }

                        // Start and end both use the same rounded start time, since a passive
                        // sample covers a single moment.
                        final MetricsSnapshot tqd = new MetricsSnapshot(connId, periodicTest, startTime, startTime,
                                passiveTest, numTx, numRx, numTxPackets, numRxPackets, trigger.getCode(),
                                info.getInt(IntentActions.getRsrp()),
                                info.getInt(IntentActions.getRsrq()),
                                info.getInt(IntentActions.getRssnr()),
                                info.getInt(IntentActions.getCqi()),
                                info.getInt(IntentActions.getRssi()),
                                info.getInt(IntentActions.getLinkSpeed()),
                                info.getInt(IntentActions.getTa()),
                                s);

                        // For ConnectionChange, OnStart and OnExport the test time must equal the
                        // last connection timestamp exactly; a newer connection event means the
                        // sample belongs to an older connection and is dropped.
                        if ((trigger == EventType.ConnectionChange ||
                                trigger == EventType.OnStart ||
                                trigger == EventType.OnExport) &&
                                FrameworkState.getLastSeenTime() != testTime) {
                            SdkLogController.logError("AutomatedCollection",
                                    "Dropping passsive test - QOS ts: " + testTime + " Conn SCTS: " + FrameworkState.getLastSeenTime());
                        } else {

                            if (trigger == EventType.LocationChange && FrameworkState.getLastSeenTime() > testTime) {
                                SdkLogController.logError("AutomatedCollection",
                                        "Dropping passsive QOS location test - QOS ts: " + testTime + " Conn SCTS: " + FrameworkState.getLastSeenTime());
                            } else {
                                SdkLogController.logDebug("AutomatedCollection",
                                        "About to insert a passive QOS test triggered by: " + trigger.name());

                                // A non-negative CPU threshold means a reading is ready, so the
                                // row is inserted now and a new reading is started. ConnectionEnd
                                // and ExportStart rows, and any row above API 25, are inserted
                                // without waiting. Older devices otherwise read the CPU usage on
                                // the executor first and insert there.
                                if (FrameworkState.getThreshold() >= 0.0) {
                                    InsertDataHelper.insertQosData(tqd, true, shouldContinue);
                                    submitExecutorTask();
                                } else if (trigger == EventType.ConnectionEnd || trigger == EventType.ExportStart) {
                                    InsertDataHelper.insertQosData(tqd, true, shouldContinue);
                                } else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
                                    InsertDataHelper.insertQosData(tqd, true, shouldContinue);
                                } else {
                                    try {
                                        FrameworkState
                                                .getGenExecutor()
                                                .execute(
                                                        new Runnable() {
                                                            @Override
                                                            public final void run() {
                                                                FrameworkState
                                                                        .setThreshold(DeviceMetrics
                                                                                .readCpuUsage());
                                                                InsertDataHelper.insertQosData(tqd, true, shouldContinue);
                                                            }
                                                        });
                                    } catch (Exception e1) {
                                        SdkLogController.logException(logTag,
                                                "Exception while submitting runnable to executor",
                                                e1);
                                    }
                                }

                                // App data usage follows the same rule as in qosReceiver, but
                                // passes the start time in seconds instead of 0.
                                if (FrameworkState.getNetworkStats().enabled
                                        && UtilityFunctions.isPointInFilter(FrameworkState.getContext(), latitude, longitude)
                                        && (trigger != EventType.ConnectionChange) && (trigger != EventType.OnStart)
                                        && (trigger != EventType.OnExport)) {
                                    SdkLogController.logDebug("AutomatedCollection",
                                            "About to insert ADU triggered by: " + trigger.name());
                                    InsertDataHelper.requestAppDataUsage(startTime, connId, shouldContinue, true, trigger.getCode());
                                }

                                // The passive counter stores the start time in seconds of the last
                                // inserted passive test.
                                PreferenceStore.setPassiveTestCounter(FrameworkState.getContext(), startTime);
                            }
                        }
                    }
                }

                if (shouldContinue) {
                    resumeCollection();
                }
            }
        }
    }

    /**
     * Pauses only when collection is active and the QoS receiver is registered, and does not
     * resume afterwards. Device info is written again so the device table is not left empty.
     */
    static void clearDatabase() {
        SdkLogController.logDebug(logTag, "Clearing db.");
        if (!collectionSuspended
                && qosReceiverRegistered) {
            pauseCollection();
        }

        DatabaseUtils
                .clearTables(FrameworkState.getDatabase(), true);

        SdkLogController.logDebug(logTag, "DB tables cleared.");
        insertDeviceInfo(UtilityFunctions.millisToRoundedSeconds(System.currentTimeMillis()));
    }

    /**
     * Valid unless the latest connection is still open (end column 0) and closing it fails. It is
     * closed at its own start time when the last QoS row belongs to another connection, and at the
     * last QoS start otherwise. With no connection rows it is valid.
     */
    static boolean isConnectionRecordValid() {
        boolean valid = true;

        int cSeq = ConditionChecker.getLastConnectionId();
        if (cSeq != -1 && ConditionChecker.getConnectionColumn(cSeq,
                "C5") == 0L) {
            Bundle b = QoSTable.getLastTestStartAndConnId();

            int cSeqQos = b.getInt("CID", -1);
            long cTS = b.getLong("CD", -1L);

            if (cSeqQos != cSeq) {
                long lastQosTm = ConditionChecker.endConnectionAt(ConditionChecker
                        .getConnectionColumn(cSeq, "C4"));
                if (lastQosTm == TUException.getDefaultErrorCode()) {
                    valid = false;
                }

            } else {
                long tmStart = ConditionChecker
                        .endConnectionAt(cTS);
                if (tmStart == TUException.getDefaultErrorCode()) {
                    valid = false;
                }
            }
        }

        return valid;
    }

    /**
     * Marks the CPU threshold as pending with the alternate error code. Only up to API 25 is a
     * fresh CPU reading started on the executor; on newer versions the threshold stays at that
     * code.
     */
    private static void submitExecutorTask() {
        FrameworkState
                .setThreshold(TUException.getAltErrorCode());
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1) {
            try {
                FrameworkState
                        .getGenExecutor()
                        .execute(
                                new Runnable() {
                                    @Override
                                    public final void run() {
                                        FrameworkState
                                                .setThreshold(DeviceMetrics
                                                        .readCpuUsage());
                                    }
                                });
            } catch (Exception e1) {
                SdkLogController.logException(logTag,
                        "Exception while submitting runnable to executor(CPU1).",
                        e1);
            }
        }
    }

    /**
     * Compares the current network with the last stored connection. It defaults to true, so a
     * failed lookup, an unparsable stored type or any exception counts as the same connection and
     * no new connection is recorded.
     */
    protected static boolean isConnectionSame() {
        boolean sameConn = true;

        try {
            Bundle cInfo = ConditionChecker.getLastConnectionInfo();

            if (cInfo.getBoolean("SUCCESS")) {
                String bssid = cInfo.getString("BSSID");
                String cid = cInfo.getString("CID");
                String tech = cInfo.getString("TECH");
                String lac = cInfo.getString("LAC");
                String pci = cInfo.getString("PCI");
                String connType = cInfo.getString("CONN_TYPE");

                NetworkType3 ct = ConnectionInformation
                        .getConnectionType(FrameworkState.getContext());

                // wifi without a known subnet or bssid is treated as an unknown connection
                if ((ct.equals(NetworkType3.Wifi)
                        || ct.equals(NetworkType3.WifiRoaming))
                        && ConnectionInformation.getBssid(FrameworkState.getContext())
                        .equals(String.valueOf(TUException.getAltErrorCode()))
                        && ConnectionInformation.getBssid(FrameworkState.getContext())
                        .equals(String.valueOf(TUException.getAltErrorCode()))) {
                    ct = NetworkType3.Unknown;
                }

                // A different type code means a new connection. For the same type, Wi-Fi compares
                // BSSID, mobile and None compare the cell identity, and every other type counts as
                // the same.
                if (Integer.parseInt(connType) != ct.getCode()) {
                    sameConn = false;
                } else {
                    switch (ct) {
                        case Wifi:
                        case WifiRoaming:
                            sameConn = ConnectionInformation.getBssid(FrameworkState.getContext()).equals(bssid);
                            break;
                        case Mobile:
                        case MobileRoaming:
                            sameConn = isCellSame(cid, lac, tech, pci, bssid);
                            break;
                        case None:
                            sameConn = isCellSame(cid, lac, tech, pci, bssid);
                            break;
                        default:
                            break;
                    }
                }
            }
        } catch (Exception e) {
            SdkLogController.logException(logTag, "ERROR in isConnectionTheSame.", e);
        }

        return sameConn;
    }

    /**
     * Finds the connection whose span contains qosStartTime in seconds. It walks down from the
     * latest id to finalConnId, where 0 or -1 becomes 1. With rows 3 [100, open] and 2 [50, 99], a
     * time of 75 skips row 3 (100 > 75) and returns 2. When archiving, only finalConnId itself is
     * checked. A missing row returns -1.
     */
    static int findConnectionRecord(long qosStartTime, int finalConnId, boolean archiving) {
        long sts = -1L;
        long ets = -1L;

        if (finalConnId == -1 || finalConnId == 0) {
            finalConnId = 1;
        }

        int connId = archiving ? finalConnId : ConditionChecker.getLastConnectionId();

        for (; connId >= finalConnId; connId--) {
            sts = ConditionChecker
                    .getConnectionColumn(connId,
                            "C4");
            ets = ConditionChecker
                    .getConnectionColumn(connId,
                            "C5");

            if (sts == TUException.getDefaultErrorCode()
                    || ets == TUException.getDefaultErrorCode()) {
                SdkLogController.logDebug(logTag,
                        "QOS or ADU - no record in DB for connID: " + finalConnId);
                return -1;
            }
            if (sts <= qosStartTime && (ets >= qosStartTime || ets == 0L)) {
                return connId;
            }
        }

        SdkLogController.logDebug(logTag,
                "QOS or ADU DROPPED - qosStartTime: "
                        + new Date(qosStartTime * 1000L) + " SCTS:"
                        + new Date(sts * 1000L) + " ECTS:"
                        + new Date(ets * 1000L));

        return -1;
    }

    /**
     * Reads the current cell identity (cell id, LAC, PCI, technology) and compares it as text with
     * the stored one; the stored BSSID must also be the alternate error code. When the telephony
     * service or subscription info is missing, it returns true so no new connection is recorded.
     */
    @SuppressLint("MissingPermission")
    private static boolean isCellSame(String cid, String lac, String tech, String pci, String bssid) {
        boolean allowScan = UtilityFunctions.hasLocationPermission(FrameworkState.getContext());

        List<CellInfo> infoList = null;
        TelephonyManager tm = (TelephonyManager) FrameworkState.getContext()
                .getSystemService(Context.TELEPHONY_SERVICE);

        if (tm == null) {
            return true;
        }

        // Cell scans need location permission; without it, or when the scan throws, only the
        // non-scan identity paths are used.
        if (allowScan) {
            try {
                infoList = tm.getAllCellInfo();
            } catch (Exception e) {
                SdkLogController.logWithLevel(LogLevel.INFO.minCode, logTag, "TelephonyManager.getAllCellInfo() threw exception: ", e);
                infoList = null;
            }
        }

        int activeNetworkType = tm.getNetworkType();
        int[] ids;

        if (SdkPreferences.hasMultipleSdks(FrameworkState.getContext())) {
            if (!SdkPreferences.getSdkSession(FrameworkState.getContext()).hasSubscriptionInfo()) {
                return true;
            }

            // Above API 27 a per-subscription TelephonyManager reads the chosen data SIM. Older
            // versions use the reflected helpers, with the active network subtype as the network
            // type, falling back to a reflected read when that subtype is 0.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O_MR1) {
                TelephonyManager stm = tm.createForSubscriptionId(
                        SdkPreferences.getSdkSession(FrameworkState.getContext()).getSubscriptionId2());
                if (stm == null) {
                    return true;
                }

                activeNetworkType = stm.getNetworkType();
                ids = ConnectionInformation.getMccMnc(stm, allowScan, ConnectionInformation.toNetworkType(activeNetworkType));

            } else {
                SimConfig cfg = SdkPreferences.getSdkSession(FrameworkState.getContext());
                ConnectivityManager connMgr = (ConnectivityManager) FrameworkState.getContext().getSystemService(
                        Context.CONNECTIVITY_SERVICE);

                if (connMgr == null) {
                    return true;
                }
                NetworkInfo active = connMgr.getActiveNetworkInfo();

                if (active != null) {
                    activeNetworkType = active.getSubtype();
                } else {
                    activeNetworkType = 0;
                }

                if (activeNetworkType == 0) {
                    activeNetworkType = ConnectionInformation.getNetworkTypeReflected(tm, cfg);
                }
                ids = ConnectionInformation.getMccMncReflected(tm, allowScan, cfg, ConnectionInformation.toNetworkType(activeNetworkType));
            }

        } else {
            ids = ConnectionInformation.getMccMnc(tm, allowScan, ConnectionInformation.toNetworkType(activeNetworkType));
        }

        IntervalSettings cellInfo = ConnectionInformation.getCellLocationInfo(infoList, tm, allowScan, ids[0],
                ids[1]);

        int type = ConnectionInformation.validateNetworkType(cellInfo.getCounter(),
                ConnectionInformation.toNetworkType(activeNetworkType).getCode());

        boolean isLte = NetworkType2.fromCode(type) == NetworkType2.LTE
                || NetworkType2.fromCode(type) == NetworkType2.LTE_CA;

        // On LTE an alternate-coded PCI is turned into the default error code so it compares equal
        // to stored values written the same way.
        if ((isLte) && (cellInfo.getFifth() == TUException
                .getAltErrorCode())) {
            cellInfo.setFifth(TUException
                    .getDefaultErrorCode());

        }

        // When every field is the error code and the type is unknown, the identity is reset before
        // it is turned into strings.
        if (cellInfo.getThird() == TUException.getDefaultErrorCode()
                && cellInfo.getFourth() == TUException.getDefaultErrorCode()
                && cellInfo.getFirst() == TUException.getDefaultErrorCode()
                && cellInfo.getSecond() == TUException.getDefaultErrorCode()
                && type == NetworkType2.UNKNOWN.getCode()) {

            cellInfo.reset();
        }

        String cellid = String.valueOf(cellInfo.getThird());
        String lacs = String.valueOf(cellInfo.getFourth());
        String pcis = String.valueOf(cellInfo.getFifth());
        String techs = String.valueOf(type);
        boolean eq = cid.equals(cellid) && tech.equals(techs) &&
                bssid.equals(String.valueOf(TUException.getAltErrorCode())) && pci.equals(pcis) &&
                lac.equals(lacs);

        return eq;
    }

    /**
     * Makes sure the device table holds one row with a usable id. An id equal to the error code
     * makes it delete and reinsert the row. It then trims extra rows when the id is usable, or
     * tries updateDeviceId and trims when it is not. Any exception returns false.
     */
    static boolean ensureDeviceId() {
        boolean hasValidDeviceId;

        try {
            String deviceId = DeviceTable.getDeviceId();

            if (deviceId != null && deviceId.equals(String.valueOf(TUException.getDefaultErrorCode()))) {
                SdkLogController.logError(logTag, "Device id is error code");
                long ts = UtilityFunctions.millisToRoundedSeconds(System.currentTimeMillis());
                DatabaseUtils.deleteTableRows(FrameworkState.getDatabase(),
                        DbTables.DEVICE_TABLE);
                InsertDataHelper.insertDevice(checkConnectionChange(FrameworkState.getContext(), ts), ts);
                deviceId = DeviceTable.getDeviceId();
            }

            if (deviceId != null && !deviceId.equals("") && !deviceId.equals(String.valueOf(TUException.getDefaultErrorCode()))) {
                trimDeviceIdRows();
                hasValidDeviceId = true;
            } else {
                SdkLogController.logError(logTag, "Device id has wrong format2");
                hasValidDeviceId = DeviceTable.updateDeviceId(checkConnectionChange(FrameworkState.getContext(),
                        UtilityFunctions.millisToRoundedSeconds(System.currentTimeMillis())));
                trimDeviceIdRows();
            }
        } catch (Exception e) {
            SdkLogController.logException(logTag, "Exception checking for proper device ID", e);
            hasValidDeviceId = false;
        }

        return hasValidDeviceId;
    }

    /**
     * Deletes through DbUtilities.putValue until one row is left; a false return from putValue
     * also ends the loop, so it cannot spin when a delete fails.
     */
    private static void trimDeviceIdRows() {
        SQLiteDatabase db = FrameworkState.getDatabase();
        if (db != null) {
            while (DatabaseUtils.getRowCount(db, DbTables.DEVICE_TABLE) > 1
                    && DbUtilities.putValue(DeviceTable.TABLE_NAME, "_id")) {
            }
        }
    }

    /**
     * Under deviceInfoLock, an empty device table gets a new row; otherwise the existing id is
     * checked and repaired.
     */
    static void insertDeviceInfo(long ts) {
        synchronized (deviceInfoLock) {
            SdkLogController.logDebug(logTag, "check if should insert device info   ");

            if (DbUtilities
                    .isKeyAbsent(DeviceTable.TABLE_NAME)) {
                InsertDataHelper.insertDevice(checkConnectionChange(FrameworkState.getContext(), ts), ts);
            } else if (!ensureDeviceId()) {
                SdkLogController.logDebug(logTag, "Device Id Could not be updated properly.");
            }
        }
    }

    /**
     * Picks the connection id for new test rows. With both ids set it returns the smaller: cached
     * 5 with db 7 gives 5, cached 7 with db 5 gives 5. Cached -1 returns the db id, and a db id of
     * -1 gives -1 whatever is cached.
     */
    static int getConnectionId() {
        int result = -1;
        synchronized (connectionIdLock) {
            int cachedId = FrameworkState.getCachedStatus();
            int dbId = ConditionChecker.getLastConnectionId();

            if (cachedId == -1) {
                if (dbId != -1) {
                    result = dbId;
                }
            } else if (cachedId < dbId) {
                result = cachedId;
            } else if (dbId != -1) {
                result = dbId;
            }
        }
        return result;
    }

    /**
     * Writes a connection row for insertTime in milliseconds. It is skipped when the device id or
     * data SIM changed, since those paths archive or clear and insert on their own. Insertion
     * needs checkInsert or an empty table, and no collection already marked active. It returns
     * whether a row was written.
     */
    private static boolean checkAndInsertConnection(long insertTime, boolean checkInsert, ConnectionSnapshot qData, boolean doPassiveTest, boolean fromConnChange) {
        boolean insertOccurred = false;
        synchronized (connectionLock) {
            if (!hasConnectionChanged(FrameworkState.getContext(), UtilityFunctions.millisToRoundedSeconds(insertTime))
                    && !archiveOnSimChange(FrameworkState.getContext(), insertTime)) {
                SdkLogController.logDebug(logTag,
                        "In checkIfShouldInsertConnectionInfo(): FromConnectionChange - "
                                + String.valueOf(checkInsert));
                boolean isConnIdEmpty = DbUtilities
                        .isKeyAbsent(ConditionChecker.TABLE_NAME);

                if ((checkInsert || isConnIdEmpty) && !FrameworkState.isDataCollectionActive()) {
                    // An empty table turns on the active flag. This method does not clear it, so
                    // while it stays set, later calls here write nothing.
                    if (isConnIdEmpty) {
                        FrameworkState.setDataCollectionActive(true);
                    }

                    // The last-seen time only moves forward, so an older insert does not move it
                    // back.
                    if (FrameworkState.getLastSeenTime() <= insertTime) {
                        FrameworkState.setLastSeenTime(insertTime);
                    }

                    if (qData == null) {
                        NetworkType3 currentConnType = ConnectionInformation
                                .getConnectionType(FrameworkState.getContext());
                        FrameworkState.setLastConnectionSnapshot(ConnectivityReceiver.buildNetworkInfo(
                                FrameworkState.getContext(), insertTime, currentConnType));
                    } else {
                        FrameworkState.setLastConnectionSnapshot(qData);
                    }

                    if (checkInsert || isConnIdEmpty
                            || FrameworkState.isDataCollectionActive()) {
                        // The receiver state is restored from the snapshot only when it holds an
                        // older event, so the next real broadcast is compared with this
                        // connection.
                        if (ConnectivityReceiver.getLastEventTime() < insertTime) {
                            ConnectivityReceiver.restoreState(insertTime,
                                    FrameworkState.getLastConnectionSnapshot().getCellId(),
                                    FrameworkState.getLastConnectionSnapshot().getLac(),
                                    FrameworkState.getLastConnectionSnapshot().getRadioType(),
                                    FrameworkState.getLastConnectionSnapshot().getServiceState(),
                                    FrameworkState.getLastConnectionSnapshot().getSsid(),
                                    FrameworkState.getLastConnectionSnapshot().getConnectionType());
                        }

                        InsertDataHelper.insertConnectionData(
                                FrameworkState.getLastConnectionSnapshot(), insertTime,
                                doPassiveTest, fromConnChange);
                        insertOccurred = true;
                    }
                }
            }
        }
        return insertOccurred;
    }

    /**
     * Picks the test for this round. Passive mode, unknown Wi-Fi subnets, captive portals and
     * Wi-Fi without a test setting insert passive rows. Otherwise runQosTest runs, with throughput
     * when qosOnConnectivityChange is set. On mobile, a connection change needs
     * throughputTestEnabled and a location change needs exportOnCellular, or nothing is inserted.
     */
    private static void runQosTests(InsertDataHelper insertHelper, boolean doThroughput, EventType trigger, long eventTs) {
        if (hasValidLocation() && ensureValidTime()) {
            Bundle stats = ConnectionInformation.getRssiBundle(FrameworkState.getContext(),
                    NetworkType3.fromCode(FrameworkState.getConnectionType()),
                    FrameworkState.getRadioType(), FrameworkState.getLastSeenTime(),
                    SdkPreferences.getSdkSession(FrameworkState.getContext()).getMcc2(), SdkPreferences.getSdkSession(FrameworkState.getContext()).getMnc2());

            boolean inPassiveMode = FrameworkState.getNetworkStats()
                    .passiveTestEnabled;

            SdkLogController.logDebug(logTag, "run actual QOS tests: "
                    + " inPassiveMode " + inPassiveMode + "Trigger: "
                    + trigger.toString() + " Do TP: " + doThroughput);

            // Location-triggered rounds go ahead only when the network filter advances its
            // counter; other triggers always go ahead.
            if (!trigger.equals(EventType.LocationChange)
                    || NetworkFilter.advanceTestCounter(FrameworkState.getContext(), doThroughput)) {
                int connId = getConnectionId();

                if (!inPassiveMode) {
                    if (ConnectionInformation
                            .isOnWifi(FrameworkState.getContext())) {
                        if (!SettingsProvider.getInstance(FrameworkState.getContext()).isSubnetCheckDisabled()
                                && ConnectionInformation
                                .getBssid(FrameworkState.getContext()).equals(
                                        String.valueOf(TUException.getAltErrorCode()))) {
                            runPassiveTestDefault(eventTs, false, trigger, connId, stats);
                        } else if (!UtilityFunctions.checkCaptivePortal(FrameworkState.getContext(), false)) {

                            // A connection change on Wi-Fi flushes logs that are waiting to be
                            // exported before the test starts.
                            if (trigger.equals(EventType
                                    .ConnectionChange)
                                    && LoggerRegistry
                                    .isPendingExportLogs(FrameworkState.getContext())) {
                                LoggerRegistry.flushActiveLogger();
                            }

                            if (doThroughput) {
                                if (FrameworkState
                                        .getNetworkStats()
                                        .qosOnConnectivityChange) {
                                    insertHelper.runQosTest(true, trigger.getCode(), eventTs, stats);
                                } else if (FrameworkState
                                        .getNetworkStats()
                                        .qosOnLocationChange) {
                                    insertHelper.runQosTest(false, trigger.getCode(), eventTs, stats);
                                } else {
                                    runPassiveTestDefault(eventTs, false,
                                            trigger, connId,
                                            stats);
                                }

                            } else if (FrameworkState
                                    .getNetworkStats()
                                    .qosOnLocationChange) {
                                insertHelper.runQosTest(false, trigger.getCode(), eventTs, stats);
                            } else {
                                runPassiveTestDefault(eventTs, false, trigger, connId, stats);
                            }
                        } else {
                            runPassiveTestDefault(eventTs, false, trigger, connId, stats);
                        }

                    } else if (ConnectionInformation.isOnMobile(FrameworkState.getContext())) {
                        if (trigger.equals(EventType.ConnectionChange)) {
                            if (FrameworkState.getNetworkStats()
                                    .throughputTestEnabled) {
                                runMobileTests(insertHelper, doThroughput, trigger, eventTs, stats);
                            }
                        } else if (trigger.equals(EventType.LocationChange)) {
                            if (FrameworkState.getNetworkStats()
                                    .exportOnCellular) {
                                runMobileTests(insertHelper, doThroughput, trigger, eventTs, stats);
                            }
                        } else {
                            runMobileTests(insertHelper, doThroughput, trigger, eventTs, stats);
                        }

                    } else {
                        runPassiveTestDefault(eventTs, false, trigger, connId, stats);
                    }
                } else {
                    runPassiveTestDefault(eventTs, false, trigger, connId, stats);
                }
            }
        }
    }

    /**
     * Passive rows from a test round are never periodic and use shouldContinue, so collection is
     * paused around the insert.
     */
    private static void runPassiveTestDefault(long testTime, boolean passiveTest, EventType trigger, int connId, Bundle stats) {
        insertPassiveTest(testTime, false, passiveTest, trigger, true, connId, stats);
    }

    /**
     * collectWifiScans with a throughput request runs the full test, passiveTestOverWifi runs the
     * test without throughput, and anything else inserts a passive row. Only the runQosTest paths
     * can return true.
     */
    private static boolean runMobileTests(InsertDataHelper insertHelper, boolean doThroughput, EventType trigger, long eventTs, Bundle stats) {
        boolean qosInserted = false;
        SdkLogController.logDebug(logTag, "run mobile test "
                + " doTP  " + doThroughput);

        if (FrameworkState.getNetworkStats()
                .collectWifiScans && doThroughput) {
            qosInserted = insertHelper.runQosTest(true, trigger.getCode(), eventTs, stats);
        } else if (FrameworkState.getNetworkStats()
                .passiveTestOverWifi) {
            qosInserted = insertHelper.runQosTest(false, trigger.getCode(), eventTs, stats);
        } else {
            runPassiveTestDefault(eventTs, false, trigger, getConnectionId(),
                    stats);
        }

        return qosInserted;
    }

    /**
     * Gates a QoS insert by time, in seconds. It needs a known connection start no later than
     * startTime, and no earlier QoS row. For the same timer or location trigger as the last row,
     * the interval must have passed: with locationUpdateTime 60 and the last test at 1000, a start
     * at 1030 is refused and one at 1060 is allowed. Different triggers are allowed.
     */
    static boolean isInsertAllowed(long startTime, int trigger) {
        boolean allowed = false;
        long connectionStart = ConditionChecker.getCurrentConnectionStart();
        if (connectionStart != TUException.getDefaultErrorCode() && startTime >= connectionStart) {
            long lastQosTime = QoSTable.getLastTestStart();
            if (lastQosTime == TUException.getDefaultErrorCode()) {
                allowed = true;
            } else if (startTime >= lastQosTime) {
                int lastTrigger = QoSTable.getLastTestTrigger();
                if (lastTrigger == -1) {
                    allowed = true;
                } else {
                    EventType previous = EventType.fromCode(lastTrigger);
                    EventType current = EventType.fromCode(trigger);
                    if (previous != null && previous.equals(current)) {
                        int interval;
                        switch (current) {
                            case OnServerResponseTimer:
                                interval = FrameworkState.getNetworkStats().serverResponseTestInterval;
                                break;
                            case OnThroughputTimer:
                                interval = FrameworkState.getNetworkStats().locationUpdateTime;
                                break;
                            case LocationChange:
                                interval = FrameworkState.getNetworkStats().locationUpdateInterval;
                                break;
                            default:
                                return true;
                        }
                        long elapsed = startTime - lastQosTime;
                        // elapsed == 0 can only be true when the interval is 0 or negative, so a
                        // zero interval still refuses two tests in the same second.
                        if (elapsed < interval || elapsed == 0L) {
                            return allowed;
                        }
                    }
                    allowed = true;
                }
            }
        }
        return allowed;
    }

    /**
     * On Wi-Fi with an export pending and the last export not failed, an immediate forced export
     * is scheduled. The connection row is then written in every case.
     */
    private static void handleLiveDataConnection(ConnectionSnapshot snapshot) {
        try {
            if ((snapshot.getConnectionType() == NetworkType3.Wifi || snapshot.getConnectionType() == NetworkType3.WifiRoaming)
                    && PreferenceStore.hasPendingExport(FrameworkState.getContext())
                    && !PreferenceStore.isLastExportFailed(FrameworkState.getContext())) {
                startExportTimer(false, true);
            }
            checkAndInsertConnection(snapshot.getTimestamp(), true, snapshot, false, true);
        } catch (Exception e) {
            SdkLogController.logException(logTag, "Error in handleLiveDataConnection", e);
        }
    }

    /**
     * Runs only when the SDK last saw the app in the background. It marks the app as in the
     * foreground, does a full start if not initialized, and otherwise repeats the key decision: it
     * starts a background check or stops and reports no pending export.
     */
    static void resumeFromForeground(Context context, String dk) {
        if (ActivityTracker.isInBackground()) {
            SdkLogController.logDebug(logTag, "resuming SDK on foreground re-entry");
            ActivityTracker.setInBackground(false, false);
            boolean initialized = false;
            try {
                checkInitialized();
                initialized = true;
            } catch (Exception e) {
            }
            if (!initialized) {
                startSdkInternal(dk, FrameworkState.getApplication(), true);
            } else {
                Bundle bundle = getDkCheckState(FrameworkState.getApplication(), dk);
                if (bundle.getBoolean(shouldCheckPref)) {
                    registerDkReceiver(context);
                    DeploymentKeyRegistration.checkDeploymentKeyInBackground(FrameworkState.getApplication(), dk, false, true);
                } else if (bundle.getBoolean(shouldShutdownPref)) {
                    stopSdk(false, true);
                    sendExportPendingBroadcast(context, false, false);
                }
            }
        }
    }

    /**
     * Stops the controller and clears syncing, which makes later stops skip stopSdkInternal.
     */
    static void releaseSdkState() {
        SdkController.stop();
        FrameworkState.setSyncing(false);
    }

    /**
     * Stored versions containing "0.0.0" count as a first install and simply get the current
     * version. An upgrade or downgrade resets the databases, the device creation date and the log
     * file, then stores the new version. False is returned only when that database reset fails.
     */
    protected static boolean checkAppVersionUpdate() {
        SdkLogController.logDebug(logTag, "Checking to see if app version has updated.");
        String change = "";
        if (UtilityFunctions.getSdkVersion(FrameworkState.getContext(), "").contains("0.0.0")) {
            UtilityFunctions.setSdkVersion(FrameworkState.getContext(), SdkSettings.getSdkVersion());
        } else {
            if (isUpgrade(FrameworkState.getContext())) {
                change = "UPGRADE";
            } else if (isDowngrade(FrameworkState.getContext())) {
                change = "DOWNGRADE";
            }
            if (change.length() > 0) {
                SdkLogController.logInfo(logTag, "Handling SDK " + change);
                if (!DbUtilities.resetDatabases()) {
                    return false;
                }
                SdkPreferences.putPref(FrameworkState.getContext(), "DeviceCreationDate", "0");
                AbstractLogger logger = LoggerRegistry.getLogger("TNATLogs");
                if (logger != null) {
                    logger.configure(false, false);
                }
                UtilityFunctions.setSdkVersion(FrameworkState.getContext(), SdkSettings.getSdkVersion());
            }
        }
        return true;
    }

    /**
     * From API 21 on, compares the SIM codes of the session with those in the device table. A SIM
     * is usable when its codes are not both the alternate code and not both the default code. On a
     * change it archives, or clears and writes a connection when no QoS rows exist, and returns
     * true so checkAndInsertConnection skips its own insert.
     */
    public static boolean archiveOnSimChange(Context context, long time) {
        boolean simChanged = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            SimConfig sim = SdkPreferences.getSdkSession(context);
            if ((sim.getMnc2() != TUException.getAltErrorCode() || sim.getMcc2() != TUException.getAltErrorCode())
                    && (sim.getMnc2() != TUException.getDefaultErrorCode() || sim.getMcc2() != TUException.getDefaultErrorCode())) {
                Bundle bundle = DeviceTable.readSimInfo();
                if (bundle.getBoolean("SUCCESS", false)
                        && (bundle.getInt("TD20") != sim.getMcc2() || bundle.getInt("TD19") != sim.getMnc2())) {
                    if (ensureDeviceId() && !DbUtilities.isKeyAbsent(QoSTable.tableName)) {
                        if (NetworkQueueController.hasPendingExportDatabase()) {
                            SdkLogController.logInfo(logTag,
                                    "Export in progress - skipping archiving Reason: Data SIM has changed");
                        } else {
                            resumeCollection();
                            PreferenceStore.setArchivingInProgress(context, true);
                            if (NetworkQueueController.tryAddToQueue(new ArchiveRunnable(context,
                                    UtilityFunctions.millisToRoundedSeconds(time)), "ARCHIVE_DATABASE_DATA")) {
                                SdkLogController.logDebug(logTag,
                                        "Adding to Queue: Archive Database at time: " + time
                                                + " Reason: Data SIM has changed");
                            }
                        }
                    } else {
                        clearDatabase();
                        checkAndInsertConnection(time, true, null, false, true);
                        SdkLogController.logInfo(logTag,
                                "Cannot archive - no QOS - db cleared. Reason: Data SIM has changed");
                    }
                    simChanged = true;
                }
            }
        }
        return simChanged;
    }

    /**
     * Reads the stored id before checkConnectionChange may overwrite it. With stored "A" and
     * current "B" the result is true; with nothing stored the comparison is with itself and gives
     * false.
     */
    static boolean hasConnectionChanged(Context context, long time) {
        String stored = PreferenceStore.getDeviceId(context);
        String current = checkConnectionChange(context, time);
        return !current.equals(stored == null ? current : stored);
    }

    /**
     * Returns the current device id. It recomputes only when none is stored or checkDatabaseSize
     * returns false; otherwise the stored id is returned unchanged. A changed id is stored, and
     * then data is archived, or cleared with a new connection row, unless there is only one
     * connection or no device row.
     */
    static String checkConnectionChange(Context context, long time) {
        String stored = PreferenceStore.getDeviceId(context);
        if (stored == null || !DatabaseUtils.checkDatabaseSize(FrameworkState.getContext(), "TNData")) {
            String current = DeviceIds.getDeviceId(context);
            if (stored == null) {
                PreferenceStore.setDeviceId(context, current);
            } else if (!stored.equals(current)) {
                PreferenceStore.setDeviceId(context, current);
                if (DbRetrieval.countConnections() == 1
                        || DbUtilities.isKeyAbsent(DeviceTable.TABLE_NAME)) {
                    return current;
                }
                if (ensureDeviceId() && !DbUtilities.isKeyAbsent(QoSTable.tableName)) {
                    if (NetworkQueueController.hasPendingExportDatabase()) {
                        SdkLogController.logInfo(logTag, "Export in progress - skipping archiving");
                    } else {
                        resumeCollection();
                        PreferenceStore.setArchivingInProgress(context, true);
                        if (NetworkQueueController.tryAddToQueue(new ArchiveRunnable(context, time), "ARCHIVE_DATABASE_DATA")) {
                            SdkLogController.logDebug(logTag,
                                    "Adding to Queue: Archive Database at time: " + time);
                        }
                    }
                } else {
                    clearDatabase();
                    // time arrives in seconds here, while checkAndInsertConnection expects
                    // milliseconds.
                    checkAndInsertConnection(1000L * time, true, null, false, true);
                    SdkLogController.logInfo(logTag, "Cannot archive - no QOS - db cleared.");
                }
            }
            stored = current;
        }
        return stored;
    }

    /**
     * An out-of-range system clock stops the SDK and returns false, so callers skip their work
     * instead of recording bad timestamps.
     */
    static boolean ensureValidTime() {
        boolean valid = false;
        if (!UtilityFunctions.isWithinValidDateRange()) {
            try {
                stopSdk(false, false);
            } catch (Exception e) {
                SdkLogController.logException(logTag,
                        "Couldnt stop SDK after failed time validation " + e.getMessage(), e);
            }
            SdkLogController.logError(logTag,
                    "Could not get valid system time: " + System.currentTimeMillis());
        } else {
            valid = true;
        }
        return valid;
    }

    /**
     * Fills keyArray for buildDecodedString; keylengths is set at the same time.
     */
    private static void initDecodeKey() {
        keyArray = new byte[] {59, 21, -5, 88, -21, 2, -22, -5, -2, -3, 46, -61, -20, -7, -14, 7, -17, -14, 62, -29,
                -52, -7, -14, 7, -27, -4, -6, -23, 28, -25, -10, -16, 2, -14, -6, 15, -27, -20, 0};
        keylengths = 126;
    }

    // Builds a string from the encoded table in keyArray.
    private static String buildDecodedString(short multiplier, int keylength, short decrease) {
        // Output length is 14 + keylength*9 bytes. The first byte is 103 - multiplier*6, and each
        // later byte is the previous one minus keyArray[increment] minus 8, where increment starts
        // at 25 - decrease*22 and grows by one per byte. The byte casts wrap, and the result is
        // built with the hibyte String constructor.
        int increment = ((25) - (decrease * 22));
        byte[] ka1 = keyArray;
        byte init = ((byte) ((int) 103 - (multiplier * 6)));
        int x = 0;
        int len = 14 + (keylength * 9);
        byte[] ka = new byte[len];

        if (ka1 == null) {
            init = (byte) (-increment + len - 8);
        }

        while (true) {
            ka[x] = init;
            ++x;
            if (x == len) {
                break;
            }
            ++increment;
            init = (byte) (-ka1[increment] + init - 8);
        }
        return new String(ka, 0);
    }

    /**
     * Same erased-cast rethrow as in highPriorityReceiver; sendStartRequest uses it to pass
     * reflection failures out unchanged.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
