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

class AutomatedCollectionManager {
    private static final String logTag = "AutomatedCollection";

    private static byte[] keyArray;
    private static int keylengths;

    static {
        initDecodeKey();
    }

    private static final String exportPendingExtra = "TNAT: EXPORT_IS_PENDING";

    private static volatile boolean collectionSuspended = false;
    private static volatile int dataCollectionTick = 0;
    static boolean dkCheckPending = false;
    private static boolean receiversRegistered = false;
    private static boolean dkReceiverRegistered = false;
    private static boolean dscRefreshRegistered = false;
    private static boolean archiveReceiverRegistered = false;
    private static boolean screenReceiversRegistered = false;
    private static boolean exportReceiverRegistered = false;
    private static boolean exportFirstRun = true;
    private static boolean exportTimerForced = false;
    private static boolean qosReceiverRegistered = false;
    private static boolean highPriorityRegistered = false;
    @SuppressWarnings("unused")
    private static boolean batteryReceiverRegistered = false;
    private static boolean connectivityReceiverRegistered = false;

    private static volatile Intent lastQosIntent;
    private static volatile Intent lastExportIntent;
    private static volatile Intent lastConnectionIntent;

    private static long lastPassiveTestTime = 0L;
    private static volatile boolean connectionHandled = false;

    static String shouldCheckPref = "TNAT: SHOULD_CHECK";
    private static String shouldShutdownPref = "TNAT: SHOULD_SHUTDOWN";

    static volatile boolean dkExpired = false;
    private static int screenCheckIntervalMs = 900000;
    private static String screenCheckTimePref = "SCREEN_CHECK_TIME_PREF";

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

    private static BroadcastReceiver qosReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context,
                final Intent intent) {
            try {
                if (!collectionSuspended) {
                    if (lastQosIntent == intent) {
                        lastQosIntent = intent;
                    } else {
                        lastQosIntent = intent;

                        boolean keyAbsent = DbUtilities
                                .isTableEmpty(ConditionChecker.TABLE_NAME);

                        if (!keyAbsent) {
                            SdkLog.debug(logTag,
                                    "QoS results in, attempting to insert.");
                            Bundle data = intent.getExtras();
                            boolean hasThroughput = data.getBoolean(QosKeys
                                    .keyHasThroughput());
                            SdkLog.debug("NATSDK", "ReceivedData hasThroughput="
                                    + hasThroughput + ", at Time: "
                                    + System.currentTimeMillis());
                            long startTime = data.getLong(QosKeys.keyStartTime());
                            long endTime = data.getLong(QosKeys.keyEndTime());
                            boolean passive = data.getBoolean(QosKeys.keyPassive());
                            long txBytes = data.getLong(QosKeys.keyTxBytes());
                            long rxBytes = data.getLong(QosKeys.keyRxBytes());
                            long txPackets = data.getLong(QosKeys.keyTxPackets());
                            long rxPackets = data.getLong(QosKeys.keyRxPackets());
                            // convert to Unix Time for use in Database
                            startTime = UtilityFunctions.toUnixSeconds(startTime);
                            endTime = UtilityFunctions.toUnixSeconds(endTime);
                            double lqt = data.getDouble(QosKeys.keyDownloadThroughput());
                            double lqw = data.getDouble(QosKeys.keyUploadThroughput());
                            double laltm = data.getDouble(QosKeys.keyDownloadPeak());
                            double alth = data.getDouble(QosKeys.keyUploadPeak());
                            double lacc = data.getDouble(QosKeys.keyDownloadSize());
                            double lalt = data.getDouble(QosKeys.keyUploadSize());

                            int qt = data.getInt(QosKeys.keyQosType());
                            long rtt = Double.valueOf(
                                    data.getDouble(QosKeys.keyRoundTripTime())).longValue();
                            double jtr = data.getDouble(QosKeys.keyJitter());
                            long pl = Double.valueOf(
                                    data.getDouble(QosKeys.keyPacketLoss())).longValue();
                            long rdl = Double.valueOf(
                                    data.getDouble(QosKeys.keyPacketDiscard())).longValue();

                            double sprt = data.getDouble(QosKeys.keyServerResponseTime());
                            double spr2 = data.getDouble(QosKeys.keyServerResponseTimeSecondary());
                            double ttd = data.getDouble(QosKeys.keyTimeToDownload());
                            long spwt = Double.valueOf(
                                    data.getDouble(QosKeys.keyServerResponseMin())).longValue();
                            long spwr = Double.valueOf(
                                    data.getDouble(QosKeys.keyServerResponseMax())).longValue();
                            int ctyp = data.getInt(QosKeys.keyTriggerType());

                            String s1 = data.getString(QosKeys.keyServer1Name());
                            String s2 = data.getString(QosKeys.keyServer2Name());
                            String s3 = data.getString(QosKeys.keyServer1Address());
                            String s4 = data.getString(QosKeys.keyServer2Address());
                            String s5 = data.getString(QosKeys.keyLocationServer1());
                            String s6 = data.getString(QosKeys.keyLocationServer2());

                            String ssid = "[" + s1 + "," + s2 + "]";
                            String bssid = "[" + s3 + "," + s4 + "]";
                            String locServerIPs = "[" + s5 + "," + s6 + "]";

                            if (isInsertAllowed(startTime, ctyp)) {
                                int connId = data.getInt(QosKeys.keyConnectionId());
                                double lat = GoogleLocationService
                                        .getLatitude();
                                double lon = GoogleLocationService
                                        .getLongitude();

                                String s = LocationListener.formatLocation(lat, lon,
                                        GoogleLocationService.getAltitude(),
                                        GoogleLocationService.getHorizontalAccuracy(),
                                        GoogleLocationService.getVerticalAccuracy());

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
                                        data.getInt(IntentActions.keyCellRsrp()),
                                        data.getInt(IntentActions.keyCellRsrq()),
                                        data.getInt(IntentActions.keyCellRssnr()),
                                        data.getInt(IntentActions.keyCellCqi()),
                                        data.getInt(IntentActions.keyCellRssi()),
                                        data.getInt(IntentActions.keyCellAsu()),
                                        data.getInt(IntentActions.keyCellTimingAdvance()),
                                        s);

                                boolean inPassiveMode = FrameworkState
                                        .getConfig()
                                        .passiveMode;
                                InsertDataHelper.insertQos(tqd,
                                        inPassiveMode, true);

                                boolean shouldFireAdu = FrameworkState
                                        .getConfig()
                                        .isAppDataUsageEnabled()
                                        && (UtilityFunctions
                                        .isInAppUsageArea(FrameworkState.getContext(),
                                                lat, lon))
                                        && (ctyp != EventType.ConnectionChange
                                        .getCode())
                                        && (ctyp != EventType.OnStart
                                        .getCode())
                                        && (ctyp != EventType.OnExport
                                        .getCode());

                                if (shouldFireAdu) {
                                    InsertDataHelper.insertAppDataUsage(0L,
                                            connId, true,
                                            inPassiveMode,
                                            ctyp);
                                }
                            }

                        }
                    }
                }
            } catch (Exception e) {
                SdkLog.logExceptionWithLevel(190, logTag,
                        "Error in QoS Update Receiver", e);
            }
        }
    };
    private static BroadcastReceiver exportCompleteReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            try {
                if (intent != lastExportIntent) {
                    lastExportIntent = intent;

                    SdkLog.debug(logTag, "Export Complete broadcast received");

                    boolean exportSuccessful = intent.getBooleanExtra(
                            IntentActions.keyExportSuccessful(), false);
                    boolean fromStart = intent.getBooleanExtra(
                            IntentActions.keyExportFromStart(), false);

                    FrameworkState.setExporting(false);

                    if (exportSuccessful) {
                        SdkLog.debug(logTag, "receiver: Export successful");

                        if (FrameworkState.getConfig().appLoggingEnabled) {
                            if (FrameworkState.isSdkRunning()) {
                                LoggerRegistry.scheduleLogExport();
                            } else {
                                LoggerRegistry.exportLogs();
                            }
                        }

                        PreferenceStore.setExportPending(
                                FrameworkState.getContext(), false);

                        if (fromStart) {
                            try {
                                ConfigurationContainer.loadConfiguration(FrameworkState.getContext());
                                setupReceivers();
                            } catch (Exception e) {
                                SdkLog.info(logTag,
                                        "Exception: " + e.toString());
                            }
                            resumeCollection();
                        }
                    } else {
                        SdkLog.debug(logTag, "receiver: Export failed");
                        if (fromStart) {
                            try {
                                ConfigurationContainer.loadConfiguration(FrameworkState.getContext());
                                setupReceivers();
                            } catch (Exception e) {
                                SdkLog.info(logTag,
                                        "Exception: " + e.toString());
                            }
                        }
                        resumeCollection();
                    }

                    if (!fromStart) {
                        if (intent.getBooleanExtra(
                                IntentActions.keyReinsertConnection(), false)) {
                            long time = System.currentTimeMillis();
                            checkAndInsertConnection(time, true, null, false, true);
                        }
                    }

                    LoggerRegistry.getLogger("TNATLogs").flush(true, true);
                }
            } catch (Exception e) {
                SdkLog.logException(logTag, "Error export receiver.", e);
            }
        }
    };
    private static BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context,
                              Intent intent) {
            if (ensureValidTime()) {
                ConnectionSnapshot snapshot = parseQosBundle(intent.getExtras());
                if (FrameworkState.getConnectionStartTime() <= snapshot.getTimestamp()) {
                    FrameworkState.setConnectionStartTime(snapshot.getTimestamp());
                    try {
                        if (!FrameworkState.isArchiving()) {
                            pauseCollection();
                            if (!connectionHandled) {
                                connectionHandled = true;
                                checkAndInsertConnection(snapshot.getTimestamp(), true, snapshot, true, false);
                                startExportTimer(false, false);
                            } else if (lastConnectionIntent == intent) {
                                lastConnectionIntent = intent;
                                resumeCollection();
                            } else {
                                lastConnectionIntent = intent;
                                SdkLog.debug(logTag,
                                        "Connectivity Change being processed in NAT Conn Receiver");
                                if (snapshot.getConnectionType() == NetworkType3.None) {
                                    checkAndInsertConnection(snapshot.getTimestamp(), true, snapshot, false, false);
                                } else {
                                    handleLiveDataConnection(snapshot);
                                }
                            }
                        }
                    } catch (Exception e) {
                        SdkLog.logExceptionWithLevel(190, logTag,
                                "Error in Connectivity Receiver onReceive", e);
                    }
                }
            }
        }
    };
    private static BroadcastReceiver dscReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            try {
                SdkLog.debug(logTag,
                        "New DSC received, sync to new prefs and restart functionality");

                Bundle extras = intent.getExtras();
                boolean download_success = extras.getBoolean(
                        "TU: DOWNLOAD_DSC_SUCCESS");
                boolean isUnchanged = extras.getBoolean(
                        "TU: UNCHANGED_CONFIGURATION");

                if (FrameworkState.getConfig().dscEnabled) {
                    if (!download_success) {
                        if (!FrameworkState.isSdkRunning()) {
                            ConfigurationContainer.scheduleRetry();
                        }
                    } else {
                        ConfigurationContainer.applyNewConfiguration(FrameworkState.getContext(), isUnchanged);
                    }
                }
            } catch (Exception e) {
                SdkLog.logException(logTag, "Error receiving DSC", e);
            }
        }
    };

    // The listener can only be created on a thread that has a looper.
    private static void ensureLooperPrepared() {
        if (Looper.myLooper() != null) {
            FrameworkState.setPhoneStateListener(new SignalStrengthListener());
        }
    }

    private static BroadcastReceiver dkCheckReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context,
                final Intent intent) {

            final Context c = context.getApplicationContext();

            setDkExpired(false);
            if (FrameworkState.getApplication() == null) {
                FrameworkState.setApplicationContext(context
                        .getApplicationContext());
            }

            try {
                AppInfo info = (AppInfo) intent.getExtras()
                        .getSerializable(IntentActions.keyDeploymentKeyInfo());

                if (info == null) {
                    SdkPreferences.setLastConnectionId(FrameworkState
                            .getApplication(), -1);
                } else {
                    if (!info.isDeploymentKeyValid()) {
                        if (FrameworkState.isSdkRunning() && DeploymentKeyRegistration.isCheckInProgress()) {
                            return;
                        }
                        Bundle check = getDkCheckState(
                                FrameworkState.getApplication(),
                                info.getDeploymentKey());
                        boolean dkCheckFailed = check
                                .getBoolean(shouldCheckPref);

                        if (dkCheckFailed) {
                            int numRetries = DkRetryHelper
                                    .getRetryCount(info.getApplication().getApplicationContext());
                            if (numRetries < DkRetryHelper.getRetryDelays().length) {
                                DkRetryHelper
                                        .scheduleRetry(info);
                                return;
                            }
                            DkRetryHelper
                                    .resetRetries(info.getApplication().getApplicationContext());
                            SdkPreferences.setLastConnectionId(FrameworkState
                                    .getApplication(), -1);
                            InsertDataHelper.setSyncEnabled(false);
                        }
                    }

                    unregisterDkReceiver();
                    if (!info.isDeploymentKeyExpired() && !dkCheckPending) {
                        if (!info.isDeploymentKeyValid()) {
                            dkCheckPending = true;
                            if (FrameworkState.isInitialized()) {
                                stopSdkInternal(true,
                                        false,
                                        false, false);
                            } else {
                                releaseSdkState();
                                UtilityFunctions.sendStateBroadcast(FrameworkState
                                        .getContext(), false);
                            }
                            sendExportPendingBroadcast(c, info.isDeploymentKeyValid().booleanValue(), false);
                        }
                    } else if (info.isDeploymentKeyExpired() || dkCheckPending) {
                        if (info.isDeploymentKeyValid()) {
                            dkCheckPending = false;
                            FrameworkState.setStateStore(SdkStateStore
                                    .getInstance(FrameworkState
                                            .getContext()));
                            long time = System
                                    .currentTimeMillis();

                            if (PreferenceStore.getLastArchiveTime(FrameworkState.getContext()) == 0L) {
                                PreferenceStore.setLastArchiveTime(
                                        FrameworkState.getContext(), time);
                            }

                            if (PreferenceStore.getLastExportTime(FrameworkState.getContext()) == 0L) {
                                PreferenceStore.setLastExportTime(
                                        FrameworkState.getContext(), time);
                            }

                            runSdkSetup(c, true);
                            DkRetryHelper
                                    .resetRetries(info.getApplication().getApplicationContext());
                            ActivityTracker.register(
                                    info.getApplication(),
                                    FrameworkState.getLifecycleCallbacks());
                        } else {
                            dkCheckPending = true;
                            if (FrameworkState.isInitialized()) {
                                stopSdk(
                                        false,
                                        true);
                            } else {
                                releaseSdkState();
                                UtilityFunctions.sendStateBroadcast(FrameworkState
                                        .getContext(), false);
                            }
                            sendExportPendingBroadcast(c, info.isDeploymentKeyValid().booleanValue(), false);
                        }
                    }
                }
            } catch (Exception e) {
                LoggerRegistry.log(LogLevel.ERROR.maxCode, logTag,
                        "Exception in DKcheck receiver. " + e.getMessage(), e);
            }

        }
    };

    static long getRemainingWaitMs(Context context) {
        long lastUpdating = ConfigurationContainer.getConfiguration(context,
                false, false).getLastUpdate().getTime();
        long diff = ConfigurationContainer.getRefreshInterval()
                - UtilityFunctions.toUnixSeconds(System.currentTimeMillis() - lastUpdating);
        return ((diff < 0L) ? 0L : diff);
    }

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

    private static boolean isDailyCheckDue(Context context) {
        long lastDailyCheck = PreferenceStore.getLastDkCheckTime(context);
        return (lastDailyCheck == 0L || System.currentTimeMillis()
                - lastDailyCheck >= 86400000L);
    }

    private static boolean isAfterThreshold(Context context, long initialTime) {
        return (initialTime > getArchiveThresholdMs(context));
    }

    static long getArchiveThresholdMs(Context context) {
        return DeploymentKeyRegistration.getExpiryTimeSeconds(context) * 1000L;
    }

    private static boolean isDowngrade(Context context) {
        return UtilityFunctions.isOlderVersion(SdkSettings.getSdkVersion(),
                UtilityFunctions.getStoredSdkVersion(context, SdkSettings.getSdkVersion()));
    }

    private static boolean hasLocationFilter(Context c) {
        boolean hasFilter = false;
        try {
            AbstractCollection<?> locations = SettingsProvider.getInstance(c)
                    .getLocationFilters();

            if (locations != null && !locations.isEmpty()) {
                hasFilter = true;
            }
        } catch (Exception e) {
            SdkLog.logException(logTag, "Error while retrieving location filter.", e);
        }

        return hasFilter;
    }

    private static boolean shouldStartNat() {
        boolean ret = false;

        if (hasLocationFilter(FrameworkState.getContext())
                && !PreferenceStore.isSdkDisabled(FrameworkState.getContext())) {

            if (Build.VERSION.SDK_INT > 25
                    && FrameworkState.isLaunchedInBackground()) {
                try {
                    stopSdk(true, false);
                } catch (Exception e) {
                    SdkLog.logException(logTag,
                            "Attempt to stop SDK failed: "
                                    + e.getMessage(), e);
                }

            } else if (ensureValidTime() && DeviceMetrics.meetsTestCriteria(true,
                    System.currentTimeMillis())) {
                ret = checkAppVersionUpdate();
            }
        }

        return ret;
    }

    static void checkInitialized() throws TUException {
        String s = "Initialization Check: ";
        // If initialize was incomplete before - catch it here
        if (FrameworkState.isInitialized()
                && !SdkController.isInitialized()) {
            SdkController.initialize(FrameworkState.getContext());
            s += "passed";
        } else {
            if ((!FrameworkState.isInitialized())
                    && !SdkController.isInitialized()) {
                throw new TUException(
                        "Initialization Exception");
            }
        }
        SdkLog.debug(logTag, s);
    }

    private static ConnectionSnapshot parseQosBundle(Bundle data) {
        NetworkType3 conType = NetworkType3.fromCode(data.getInt(
                IntentActions.keyConnectionType(), 0));
        int net = data.getInt(IntentActions.keyNetwork());
        String netType = data.getString(IntentActions.keyNetworkType());
        long jData = data.getLong(IntentActions.keyDataTimestamp(), 0L);
        int cid = data.getInt(IntentActions.keyCellId());
        int lac = data.getInt(IntentActions.keyLac());
        String bssid = data.getString(IntentActions.keyBssid());
        String ssid = data.getString(IntentActions.keySsid());
        long ip = data.getLong(IntentActions.keyIpAddress(), 0L);
        long sc = data.getLong(IntentActions.keySignalTimestamp(), 0L);
        int sLev = data.getInt(IntentActions.keySignalLevel());
        int rssi = data.getInt(IntentActions.keyRssi());
        int fGen = data.getInt(IntentActions.keyFrequencyGeneration());
        int sgs = data.getInt(IntentActions.keySignalGroupState());
        int sr = data.getInt(IntentActions.keySignalRank());
        int fd = data.getInt(IntentActions.keyFrequencyDomain());
        int psc = data.getInt(IntentActions.keyPsc());

        return new ConnectionSnapshot(conType, net, netType, jData, cid,
                lac, bssid, ssid, ip, sc, sLev, rssi, fGen, sgs, sr, fd, psc);

    }

    static void startSdk(String dk,
                         Application application) {
        startSdkInternal(dk, application, true);
    }

    // The same method is used to both resume and start the SDK.
    static void resumeSdk(String dk,
                          Application application) {
        startSdkInternal(dk, application, true);
    }

    private static void runSdkSetup(Context context,
            boolean isDkValidationRequested) {
        try {
            if (!SdkController.isInitialized()) {
                SdkController
                        .initialize(context);
            }
            FrameworkState.setSetupComplete(true);
            FrameworkState.setDeploymentKey(SdkPreferences
                    .getLastDeploymentKey(context));
            initLogging();

            boolean wasCleared = false;

            if (PreferenceStore.isResetRequested(context)) {
                PreferenceStore.setResetRequested(context, false);
                wasCleared = DbUtilities.resetDatabase();
            } else {
                wasCleared = DbUtilities.validateDatabase(false);
            }

            if (wasCleared && checkAppVersionUpdate() && isConnectionRecordValid()) {
                LocationListener.cancelPendingUpdates();

                if (PreferenceStore.isArchivePending(context)) {
                    SdkLog.debug(logTag,
                            "Clearing DB tables due to pending archive flag.");

                    DatabaseUtils.clearTables(FrameworkState.getDatabase(),
                            true);
                    PreferenceStore.setArchivePending(context, false);
                }

                PreferenceStore.setTransmitPending(context, false);
                PreferenceStore.setPollingMode(context, false);

                NetworkQueueController.resume();

                UtilityFunctions.performStartupMaintenance(context);

                if (isDkValidationRequested && FrameworkState.getConfig().dscEnabled) {
                    registerDscRefreshReceiver();

                    if (isInsertDue()) {
                        SdkPreferences.putString(context,
                                "LastDSCExpiryTime", "0");
                        setDkExpired(ConfigurationContainer
                                .requestConfiguration(FrameworkState.getContext(),
                                        true, true, false));
                    }
                }

                sendExportPendingBroadcast(context, true, dkExpired);
            } else {
                FrameworkState.setSetupComplete(false);
                PreferenceStore.setResetRequested(context, true);
                sendExportPendingBroadcast(context, false, false);
            }
        } catch (Exception e) {
            e.printStackTrace();
            SdkLog.logException(logTag, "Exception in sdk setup. ", e);
            FrameworkState.setSetupComplete(false);
            sendExportPendingBroadcast(context, false, dkExpired);
        }
    }

    static Bundle getDkCheckState(Context context,
            String dk) {
        boolean doDkCheck = true;
        boolean shutdown;

        if (!isUpgrade(context) && !isDowngrade(context)) {
            boolean dkExpired = DeploymentKeyRegistration
                    .isDeploymentKeyExpired(context);
            boolean after = isAfterThreshold(context, System.currentTimeMillis());

            String lastAuthKey = SdkPreferences.getLastDeploymentKey(context);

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
                    LoggerRegistry.log(LogLevel.WARNING.maxCode, logTag,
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
                SdkPreferences.putString(context,
                        "GetDKExpired", "false");
            } catch (Exception e) {
                LoggerRegistry.log(LogLevel.WARNING.maxCode, logTag,
                        "Failed to reset DK expired flag:" + e.getMessage(), e);
            }
            shutdown = false;
        }

        if (doDkCheck) {
            PreferenceStore.setLastDkCheckTime(context,
                    System.currentTimeMillis());
        }

        Bundle bundle = new Bundle();
        bundle.putBoolean(shouldCheckPref, doDkCheck);
        bundle.putBoolean(shouldShutdownPref, shutdown);

        return bundle;
    }

    private static void startSdkInternal(String dk,
            Application application, boolean launchedFromSdk) {
        FrameworkState.setApplication(application);
        SdkLog.setSdkStartTime(System.currentTimeMillis());

        if (PreferenceStore.isSdkDisabled(FrameworkState.getApplication().getApplicationContext())) {
            sendExportPendingBroadcast(application.getApplicationContext(), false, false);
            UtilityFunctions.sendStateBroadcast(FrameworkState
                    .getContext(), false);
        } else {
            UtilityFunctions
                    .recordStartRequest(application.getApplicationContext());
            boolean onBackground = false;

            if (Build.VERSION.SDK_INT > 22) {
                ActivityManager mActivityManager = (ActivityManager) application
                        .getApplicationContext().getSystemService(
                                Context.ACTIVITY_SERVICE);
                List<ActivityManager.RunningAppProcessInfo> processes = null;

                if (mActivityManager != null) {
                    processes = mActivityManager.getRunningAppProcesses();
                }

                // get the info from the currently running task
                if (processes != null && processes.size() != 0) {
                    int importance = processes.get(0).importance;

                    onBackground = !((importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) || (importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND_SERVICE));
                } else {
                    onBackground = true;
                }
            }

            ActivityTracker.setBackgroundState(onBackground, true);

            registerDkReceiver(FrameworkState.getApplication()
                    .getApplicationContext());
            Bundle check = getDkCheckState(FrameworkState
                    .getApplication(), dk);
            boolean dkCheckFailed = check.getBoolean(shouldCheckPref);

            if (dkCheckFailed) {
                DeploymentKeyRegistration.requestCheck(application,
                        dk, launchedFromSdk, true);
            } else {
                unregisterDkReceiver();
                runSdkSetup(FrameworkState.getApplication(), false);
            }
        }
    }

    protected static void startCollection(boolean resumePortion) {
        try {
            ensureLooperPrepared();

            if (FrameworkState.isSdkRunning()) {
                stopSdkInternal(false, false, false, false);
            }

            try {
                if (!dkExpired) {
                    if (!shouldStartNat()) {
                        UtilityFunctions.sendStateBroadcast(FrameworkState
                                .getContext(), false);
                    } else {
                        SdkPreferences.setTimeBetweenDeploymentKeys(FrameworkState
                                .getContext(), SdkSettings.getTimeBetweenDeploymentKeys());
                        SdkPreferences.setServiceClassName(FrameworkState
                                        .getContext(),
                                AutomatedCollectionManager.class
                                        .getName());

                        SdkLog.debug(logTag,
                                "Attempting to start NAT");
                        FrameworkState.setSdkRunning(true);

                        if (PreferenceStore
                                .isClearDbOnStart(FrameworkState.getContext())) {
                            try {
                                DatabaseUtils.clearTables(FrameworkState.getDatabase(), true);
                                UtilityFunctions.resetExportState(FrameworkState.getContext(), null);
                            } catch (Exception e) {
                                SdkLog.logException(logTag,
                                        "Cannot clear DB on START. Last Export didn't clear DB!",
                                        e);
                                FrameworkState.setSdkRunning(false);
                                UtilityFunctions.sendStateBroadcast(FrameworkState
                                                .getContext(),
                                        false);
                                return;
                            }
                            PreferenceStore.setClearDbOnStart(
                                    FrameworkState.getContext(), false);

                            PreferenceStore.setExportPending(
                                    FrameworkState.getContext(), false);
                        }

                        if (!FrameworkState.isActivityTrackerRegistered()) {
                            ActivityTracker
                                    .register(FrameworkState
                                                    .getApplication(),
                                            FrameworkState
                                                    .getLifecycleCallbacks());
                        }
                        FrameworkState.setConfigurationContainer(new ConfigurationContainer());

                        if (!FrameworkState.getConfig().isAppDataUsageEnabled()) {
                            AppDataUsageRowBuilder.reset();
                            if (!FrameworkState.getConfig().isBackgroundModeEnabled()) {
                                DeviceIds.collect(FrameworkState.getContext());
                            }
                        } else if (!UtilityFunctions.hasCollectedAppUsage(FrameworkState.getContext())
                                && GoogleLocationService.isValidLocation(GoogleLocationService.getLastLocation())) {
                            AppDataUsageRowBuilder.reset();
                            DeviceIds.collect(FrameworkState.getContext());
                        }

                        long time = System.currentTimeMillis();

                        insertDeviceInfo(UtilityFunctions.toUnixSeconds(time));

                        resumeCollection();

                        registerExportReceiver();
                        registerScreenReceivers();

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
                FrameworkState.setSdkRunning(false);
                SdkLog.logException(logTag,
                        "Cannot start SDK!", e);
                UtilityFunctions.sendStateBroadcast(FrameworkState.getContext(),
                        false);
            }
        } catch (Exception e) {
            FrameworkState.setSdkRunning(false);
            SdkLog.logException(logTag, "Error during SDK start.",
                    e);
            UtilityFunctions.sendStateBroadcast(FrameworkState.getContext(), false);
        }
    }

    static void stopSdk(boolean flagDk, boolean launchedInternally) {
        ActivityTracker.unregister(FrameworkState.getApplication(), FrameworkState.getLifecycleCallbacks());

        boolean readyToUpload = FrameworkState.isSdkRunning() && flagDk;
        if (FrameworkState.isInitialized()) {
            stopSdkInternal(readyToUpload, launchedInternally, true, false);
        }
    }

    protected static void stopSdkInternal(boolean insertStopTest, boolean releaseState, boolean notifyStopped, boolean startedInBackground) {
        try {
            checkInitialized();

            SdkLog.debug(logTag, "Attempting to stop NAT");
            FrameworkState.setSdkRunning(false);
            setDkExpired(false);

            unregisterReceivers();
            connectionHandled = false;

            cancelTestTimer();
            cancelExportTimer();

            long time = System.currentTimeMillis();

            pauseCollection();

            if (!startedInBackground && FrameworkState.getDatabase() != null) {
                int connId = DbUtilities.getConnectionIdForTime(UtilityFunctions.toUnixSeconds(time));

                if (insertStopTest) {
                    insertPassiveTest(time, false,
                            true, EventType.OnStop, false, connId, null);
                }
            }
            BatteryMonitor.unregister(FrameworkState.getContext());

            LocationListener.stopUpdates();

            FrameworkState.setExporting(false);
            ConfigurationContainer.cancelRefresh();
        } catch (Exception e) {
            SdkLog.logExceptionWithLevel(LogLevel.WARNING.minCode,
                    logTag, "Error in stop(): ", e);
        }

        if (releaseState) {
            releaseSdkState();
        }

        if (notifyStopped) {
            UtilityFunctions.sendStateBroadcast(FrameworkState.getContext(),
                    true);
        }
        if (pendingAction != null && releaseState &&
                notifyStopped) {
            sendStartRequest(pendingAction, pendingExtra, pendingFlag, FrameworkState.getContext());
            pendingAction = null;
            pendingExtra = null;
        }
    }

    private static void stopListeners() {
        try {
            SdkLog.debug(logTag, "stop listener ");
            if (FrameworkState.getPhoneStateListener() != null) {
                FrameworkState.getPhoneStateListener().stop();
            }
        } catch (Exception e) {
            SdkLog.logException(logTag, "Error stopping listeners", e);
        }
    }

    private static void unregisterReceivers() {
        if (receiversRegistered) {
            try {
                SdkLog.debug(logTag, "stop receivers  ");

                unregisterDkReceiver();
                unregisterExportReceiver();
                unregisterScreenReceivers();
                unregisterHighPriorityReceiver();

                if (FrameworkState.getConfig().wifiScanResultsEnabled
                        && FrameworkState.getWifiScanReceiver() != null) {
                    FrameworkState.getContext()
                            .unregisterReceiver(FrameworkState.getWifiScanReceiver());
                }

                ConnectivityReceiver.unregister(FrameworkState.getContext());

                if (connectivityReceiverRegistered && connectivityReceiver != null) {
                    LocalBroadcaster.getInstance(FrameworkState.getContext()).unregister(
                               connectivityReceiver);
                    connectivityReceiverRegistered = false;
                }

                unregisterDscRefreshReceiver();
                unregisterArchiveReceiver();

            } catch (Exception e) {
                SdkLog.error(logTag, "Error stopping receivers");
            }

            stopListeners();

            receiversRegistered = false;
        }
    }

    private static BroadcastReceiver highPriorityReceiver = new BroadcastReceiver() {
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
                            .getStringExtra(IntentActions.keyCaller());
                    Object resolvedValue;
                    try {
                        byte classSeed = (byte) localKeyArray[38];
                        byte classLength = (byte) classSeed;
                        Class<?> target = Class.forName(decodeLocal(classSeed, classLength, (byte) (classLength - 1)));
                        byte methodSeed = (byte) (localKeyArray[5] - 1);
                        resolvedValue = target.getMethod(decodeLocal(methodSeed, (byte) methodSeed, (byte) -localKeyArray[4]),
                                (Class<?>[]) null).invoke(c, (Object[]) null);
                    } catch (Throwable e) {
                        Throwable cause = e.getCause();
                        if (cause != null) {
                            throw cause;
                        }
                        throw e;
                    }

                    if (intentValue.equals(resolvedValue)) {
                        unregisterHighPriorityReceiver();
                        ActivityTracker.unregister(FrameworkState
                                .getApplication(), FrameworkState.getLifecycleCallbacks());

                        pendingAction = intent
                                .getStringExtra(IntentActions.keyPendingAction());
                        pendingExtra = intent
                                .getStringExtra(IntentActions.keyPendingExtra());
                        pendingFlag = intent
                                .getBooleanExtra(IntentActions.keyPendingFlag(), false);
                        if (FrameworkState.isInitialized()
                                && FrameworkState.isSdkRunning()) {
                            stopSdkInternal(false, true, true, false);
                        } else {
                            sendStartRequest(pendingAction, pendingExtra, pendingFlag, c);

                            pendingAction = null;
                            pendingExtra = null;
                        }
                    }
                } catch (Exception e) {
                    SdkLog.logException(logTag,
                            "Error during in onReceive of highPrioritySDKStartRequestReceiver.",
                            e);
                }
            } catch (Throwable undeclared) {
                throw sneakyThrow(undeclared);
            }

        }

        // Builds a string from the encoded table above.
        private String decodeLocal(int seed, byte lengthSeed, int offset) {
            int position = -1;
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
                    return new String(out, 0);
                }
                value = -table[index] + value - 8;
            }
        }

        @SuppressWarnings("unchecked")
        private <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
            throw (T) thrown;
        }
    };
    private static String pendingAction = null;
    private static String pendingExtra = null;
    private static boolean pendingFlag = false;
    private static BroadcastReceiver archiveCompleteReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            try {
                SdkLog.debug(logTag,
                        "Archiving completed BC received");
                unregisterArchiveReceiver();
                PreferenceStore.setArchivePending(
                        FrameworkState.getContext(), false);

                boolean pendingExport = intent.getBooleanExtra(
                        exportPendingExtra, false);
                if (!pendingExport) {
                    long time = System.currentTimeMillis();

                    insertDeviceInfo(UtilityFunctions.toUnixSeconds(time));
                    checkAndInsertConnection(time, true, null, false, true);
                }
            } catch (Exception e) {
                SdkLog.logException(logTag,
                        "Error in archive complete receiver.", e);
            }
        }
    };
    private static BroadcastReceiver screenOnReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context,
                              Intent intent) {
            try {
                if (isScreenCheckDue()) {
                    setLastScreenCheck(System.currentTimeMillis());
                    if (!isConnectionSame()) {
                        recordCurrentConnection();
                    }
                }
            } catch (Exception e) {
                SdkLog.logException(logTag,
                        "Error in screenOnDetectionReceiver.", e);
            }
        }
    };

    private static void registerDscRefreshReceiver() {
        if (!dscRefreshRegistered) {
            IntentFilter configfilter = new IntentFilter(
                    "TU: Configuration_Refreshed");
            LocalBroadcaster.getInstance(FrameworkState.getContext()).register(dscReceiver, configfilter);

            dscRefreshRegistered = true;
        }
    }

    private static void unregisterDscRefreshReceiver() {
        if (dscRefreshRegistered && dscReceiver != null) {
            LocalBroadcaster.getInstance(
                    FrameworkState.getContext()).unregister(
                    dscReceiver);
            dscRefreshRegistered = false;
        }
    }

    private static void setupReceivers() {
        SdkLog.debug(logTag, "Setting up receivers and listeners");
        if (!receiversRegistered) {
            registerConnectivityReceivers();
            registerHighPriorityReceiver();
            startPhoneStateListener();

            LocationListener.startUpdates(ActivityTracker
                    .isInBackground());
        }
    }

    static void pauseCollection() {
        collectionSuspended = true;
        NetworkQueueController.pause();
        TestConfiguration.setPaused(true);

        NetworkQueueController.removeTask("THROUGHPUT_TEST");
        NetworkQueueController.removeTask("SERVER_RESPONSE_TEST");

        if (qosReceiverRegistered && qosReceiver != null) {
            LocalBroadcaster.getInstance(FrameworkState.getContext())
                    .unregister(qosReceiver);
            qosReceiverRegistered = false;
        }
    }

    static void resumeCollection() {
        collectionSuspended = false;
        TestConfiguration.setPaused(false);

        NetworkQueueController.resume();

        if (!qosReceiverRegistered) {
            final IntentFilter qosFilter = new IntentFilter(QosKeys.qosResultAction());

            LocalBroadcaster.getInstance(FrameworkState.getContext())
                    .register(qosReceiver, qosFilter);

            qosReceiverRegistered = true;
        }
    }

    private static void registerExportReceiver() {
        if (!exportReceiverRegistered) {
            SdkLog.debug(logTag, "register Export Complete Receiver");
            IntentFilter exportCompleteFilter = new IntentFilter(
                    IntentActions.exportCompleteAction());

            LocalBroadcaster.getInstance(FrameworkState.getContext())
                    .register(exportCompleteReceiver,
                            exportCompleteFilter);
            exportReceiverRegistered = true;
        }
    }

    private static void unregisterExportReceiver() {
        if (exportReceiverRegistered && exportCompleteReceiver != null) {

            SdkLog.debug(logTag, "unregister Export Complete Receiver");

            LocalBroadcaster.getInstance(FrameworkState.getContext())
                    .unregister(exportCompleteReceiver);

            exportReceiverRegistered = false;
        }
    }

    private static void unregisterHighPriorityReceiver() {
        if (highPriorityRegistered) {
            try {
                if (highPriorityReceiver != null
                        && FrameworkState.getContext() != null) {
                    SdkLog.debug(logTag,
                            "UNREG: High priority SDK receiver");

                    FrameworkState.getContext().unregisterReceiver(
                            highPriorityReceiver);
                    highPriorityRegistered = false;
                }
            } catch (Exception e) {
                SdkLog.logException(logTag,
                        "Error in UNREGISTERING receiver",
                        e);
            }
        }
    }

    private static void registerHighPriorityReceiver() {
        if (!highPriorityRegistered) {
            try {
                SdkLog.debug(logTag, "REG: High priority SDK receiver");
                IntentFilter highIntentFilter = new IntentFilter(
                        IntentActions.highPriorityStartAction());
                FrameworkState.getContext().registerReceiver(
                        highPriorityReceiver,
                        highIntentFilter, null,
                        TaskExecutor.getHandler());

                SdkPreferences.setLastConnectionId(FrameworkState
                        .getContext(), -1);
                highPriorityRegistered = true;
            } catch (Exception e) {
                SdkLog.logExceptionWithLevel(190, logTag,
                        "Error in registering receiver", e);
            }
        }
    }

    protected static void startDbAutoRepair(DbErrorType errorType) {
        if (!FrameworkState.isDbRepairRunning()) {
            FrameworkState.setDbRepairRunning(true);
            try {
                DbErrorHandler.startRepair(FrameworkState.getContext(),
                        errorType);
            } catch (Exception e) {
                SdkLog.logException(logTag, "Exception while attempting to start DBAutoRepair.", e);
            }
        }
    }

    private static void sendStartRequest(String dk, String pkg, boolean isSDKStartRequest, Context c) {
        try {
            Intent i = new Intent(IntentActions.startRequestAction());
            i.putExtra(QosKeys.keyStartRequestDk(), dk);
            i.putExtra(QosKeys.keyStartRequestPackage(), pkg);
            i.putExtra(QosKeys.keyIsSdkStartRequest(), isSDKStartRequest);
            String callerKey = IntentActions.keyCaller();
            String resolvedValue;
            try {
                byte classSeed = (byte) (keyArray[5] - 1);
                byte classLength = (byte) classSeed;
                Class<?> target = Class.forName(buildDecodedString(classSeed, classLength, (byte) classLength));
                byte methodSeed = (byte) keyArray[38];
                byte methodLength = (byte) methodSeed;
                resolvedValue = (String) target.getMethod(buildDecodedString(methodSeed, methodLength, (byte) methodLength),
                        (Class<?>[]) null).invoke(c, (Object[]) null);
            } catch (Throwable e) {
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

    private static void registerConnectivityReceivers() {
        try {
            SdkLog.debug(logTag, "register receivers ");

            if (FrameworkState.getConfig()
                    .wifiScanResultsEnabled) {
                FrameworkState.initWifiScanReceiver();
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
            SdkLog.logExceptionWithLevel(190, logTag, "Error in registering wifi scan receiver", e);
        }

        try {
            ConnectivityReceiver.register(
                    FrameworkState.getContext(), FrameworkState.getConfig().isBackgroundModeEnabled());
        } catch (Exception e) {
            SdkLog.logExceptionWithLevel(190, logTag, "Error in registering Utilities connectivity receiver", e);
        }

        try {
            if (!connectivityReceiverRegistered) {
                final IntentFilter connectionChangeFilter = new IntentFilter(
                        IntentActions.connectivityChangeAction());

                LocalBroadcaster.getInstance(FrameworkState.getContext())
                        .register(connectivityReceiver,
                                connectionChangeFilter);
                connectivityReceiverRegistered = true;
            }
        } catch (Exception e) {
            SdkLog.logExceptionWithLevel(190, logTag,
                    "Error in registering app level connectivity change receiver", e);
        }

        try {
            BatteryMonitor.register(FrameworkState.getContext());
        } catch (Exception e) {
            SdkLog.logExceptionWithLevel(190, logTag, "Error in registering battery receiver", e);
        }

        try {
            registerDscRefreshReceiver();
        } catch (Exception e) {
            SdkLog.logExceptionWithLevel(190, logTag, "Error in dsc refresh receiver", e);
        }

        receiversRegistered = true;
    }

    private static void startPhoneStateListener() {
        SdkLog.debug(logTag, "STARTUP PhoneStateListener");
        initTelephony();
        if (FrameworkState.getPhoneStateListener() != null) {
            FrameworkState.getPhoneStateListener().start(
                    FrameworkState.getContext());
        } else {
            SdkLog.error(logTag, "TU_PhoneStateListener is not initialized");
        }
    }

    private static void initTelephony() {
        SdkLog.debug(logTag, "Init TelephonyManager");
        SignalStrengthListener
                .initTelephony(FrameworkState.getContext());
    }

    static void initLogging() {
        try {
            Context context = FrameworkState.getContext();
            if (FrameworkState
                    .getDeploymentKey().equals("")
                    && SdkPreferences
                    .getLastDeploymentKey(context) != null) {
                FrameworkState.setDeploymentKey(SdkPreferences
                        .getLastDeploymentKey(context));
            }
            String activeAppKey = FrameworkState
                    .getDeploymentKey();

            if (activeAppKey != null) {
                String sdkVersion = String.valueOf(SdkSettings.getSdkVersion());
                String lowestApi = String.valueOf(SdkSettings.getLowestApiLevel());
                String playServices = String.valueOf(GoogleLocationService.isPlayServicesAvailable(context));

                SdkLog.setLogSession(LoggerRegistry.createSession(new LogSessionInfo(context, activeAppKey,
                        "TNATLogs", sdkVersion, lowestApi, playServices)));

                FrameworkState.setLoggingInitialized(true);
            }
        } catch (Exception e) {
            e.printStackTrace();
            FrameworkState.setLoggingInitialized(false);
        }
    }

    private static void runTriggeredTest(boolean doThroughput,
                                         long eventDate, EventType trigger) {
        synchronized (triggerLock) {
            if (FrameworkState.isSdkRunning()) {
                submitExecutorTask();
                runPreQosCheck(doThroughput, eventDate, trigger);
            }
        }
    }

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

            boolean throughput = FrameworkState.getConfig().throughputTimerEnabled;
            boolean serverResponse = FrameworkState.getConfig().serverResponseTimerEnabled;

            if (throughput || serverResponse) {

                if (restart) {
                    long interval;
                    if (throughput && serverResponse) {
                        if (FrameworkState.getConfig().serverResponseTestInterval >= FrameworkState.getConfig()
                                .throughputTestInterval) {
                            interval = FrameworkState.getConfig()
                                    .throughputTestInterval;
                        } else {
                            interval = FrameworkState.getConfig()
                                    .serverResponseTestInterval;
                        }
                    } else if (throughput) {
                        interval = FrameworkState.getConfig()
                                .throughputTestInterval;
                    } else {
                        interval = FrameworkState.getConfig()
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

    private static void startDataCollectionTimer(boolean throughput,
                                                 boolean serverResponse, long delay) {

        dataCollectionTick = (int) (delay / 1000L);
        FrameworkState
                .getTestTimer()
                .schedule(
                        new TimerTask() {
                            @Override
                            public final void run() {
                                try {
                                    if (dataCollectionTick == Integer.MAX_VALUE - 1) {
                                        dataCollectionTick = 0;
                                    }

                                    if (throughput) {
                                        if (dataCollectionTick
                                                % FrameworkState
                                                .getConfig()
                                                .throughputTestInterval == 0) {
                                            runTriggeredTest(true, 0L,
                                                    EventType.OnThroughputTimer);
                                        } else if (serverResponse
                                                && dataCollectionTick
                                                % FrameworkState
                                                .getConfig()
                                                .serverResponseTestInterval == 0) {
                                            runTriggeredTest(false,
                                                    0L,
                                                    EventType.OnServerResponseTimer);
                                        }
                                    } else if (serverResponse
                                            && dataCollectionTick
                                            % FrameworkState
                                            .getConfig()
                                            .serverResponseTestInterval == 0) {
                                        runTriggeredTest(false,
                                                0L,
                                                EventType.OnServerResponseTimer);
                                    }
                                    dataCollectionTick++;
                                } catch (Exception e) {
                                    SdkLog.logException(logTag,
                                            "Error inside data collection loop", e);
                                }
                            }
                        }, delay, 1000L);// period is every 1 second
    }

    static void resetAndRestart(EventType trigger, long testTime) {
        synchronized (resetLock) {
            try {
                if (FrameworkState.isSdkRunning()) {
                    SdkLog.debug(logTag,
                            "Resetting timers and execution loop. Likely from connection change.");

                    if (cancelTestTimer()) {
                        scheduleTests(trigger, testTime);
                    }
                }
            } catch (Exception e) {
                SdkLog.logExceptionWithLevel(190, logTag,
                        "Error in resetandRestart()",
                        e);
            }
        }
    }

    private static boolean cancelTestTimer() {
        boolean removed = false;

        synchronized (resetLock) {
            dataCollectionTick = 0;

            try {
                if (FrameworkState.getTestTimer() != null) {
                    FrameworkState.getTestTimer().cancel();
                    FrameworkState.getTestTimer().purge();
                    FrameworkState.setTestTimer(new Timer());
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
        synchronized (exportTimerLock) {
            try {
                if (cancelExportTimer() && FrameworkState
                        .getConfig().exportTimerEnabled) {
                    // convert from minutes to ms
                    int exportInterval = FrameworkState.getConfig().exportIntervalMinutes
                            * 60 * 1000;
                    long delay = computeExportDelay(useExportDelay, exportAllData);

                    SdkLog.debug(logTag,
                            "Start export timer in "
                                    + String.valueOf(delay / 1000L) + "s");

                    exportFirstRun = !exportAllData & true;
                    exportTimerForced = exportAllData;
                    FrameworkState
                            .getExportTimer()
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
                                                  SdkLog.logException(logTag,
                                                          "Error starting Export Timer", e);
                                              }
                                          }
                                      }, delay,
                                    exportInterval);
                }
            } catch (IllegalStateException e) {
                SdkLog.logException(logTag,
                        "Can't schedule Export Timer",
                        e);
            } catch (Exception e) {
                SdkLog.logException(logTag,
                        "Can't schedule Export Timer: " + e.getMessage(), e);
            }
        }
    }

    static boolean cancelExportTimer() {
        boolean canceled = false;
        synchronized (exportTimerLock) {

            try {
                if (FrameworkState.getExportTimer() != null) {
                    FrameworkState.getExportTimer().cancel();
                    FrameworkState.getExportTimer().purge();
                    FrameworkState
                            .setExportTimer(new Timer());
                }
                canceled = true;
            } catch (OutOfMemoryError e) {
            } catch (InternalError e) {
            } catch (Throwable e) {
            }

        }
        return canceled;
    }

    private static long computeExportDelay(boolean useExportDelay,
            boolean immediateExport) {
        long exportDelay = 0L;

        if (!immediateExport) {
            // convert from minutes to ms
            long exportInterval = FrameworkState.getConfig().pollingExportIntervalMinutes * 60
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

    private static long getTimeSinceLast(boolean checkArchive) {
        long last;
        if (checkArchive) {
            last = PreferenceStore.getLastArchiveTime(FrameworkState
                    .getContext());
        } else {
            last = PreferenceStore.getLastExportTime(FrameworkState
                    .getContext());
        }

        return System.currentTimeMillis() - last;
    }

    static boolean isArchiveDue(boolean inPollingMode,
            boolean forceArchive) {
        boolean isDue = true;

        long diff = getTimeSinceLast(true);

        boolean txFlag = PreferenceStore.isTransmitPending(FrameworkState.getContext());
        boolean isPolling = PreferenceStore.isPollingMode(FrameworkState
                .getContext());

        long storageTime;
        if (txFlag || inPollingMode || isPolling || forceArchive) {
            // convert from minutes to ms for Polling
            storageTime = FrameworkState.getConfig().pollingExportIntervalMinutes * 60
                    * 1000L;
        } else {
            // convert from minutes to ms for Cached
            storageTime = FrameworkState.getConfig().exportIntervalMinutes * 60
                    * 1000L;
        }

        if (storageTime != 0L && diff < (storageTime
                * QosKeys.archiveMultiplier())) {
            isDue = false;
        }

        return isDue;
    }

    private static void sendExportPendingBroadcast(Context context, boolean pending, boolean activationComplete) {
        Intent intentExportPending = new Intent(QosKeys.exportPendingAction());
        intentExportPending.putExtra(QosKeys.keyPending(), pending);
        intentExportPending.putExtra(QosKeys.keyActivationComplete(), activationComplete);
        LocalBroadcaster.getInstance(context).send(
                intentExportPending);
    }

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
                registerArchiveReceiver();

                boolean isPendingExport = FrameworkState.isExporting();

                if (!isPendingExport) {
                    pauseCollection();
                    SdkLog.debug(logTag, "About to archive db file");

                    if (!DbUtilities.isTableEmpty(QoSTable.TABLE_NAME)) {
                        DbUtilities.endOpenConnection(archiveTimestamp);
                        int connId = DbUtilities
                                .getConnectionIdForTime(archiveTimestamp);
                        if (connId != -1) {
                            SdkLog.info(logTag,
                                    "Connection END on ARCHIVE.");
                            insertPassiveTest(archiveTimestamp * 1000L, false,
                                    true, EventType.ConnectionEnd,
                                    false, connId, null);
                        }

                        if (Build.VERSION.SDK_INT > 27) {
                            FrameworkState
                                    .getDatabase().close();
                        }
                        boolean copied = UtilityFunctions
                                .archiveDatabaseFile(archiveContext, "TNData");

                        if (!copied) {
                            SdkLog.error(logTag,
                                    "ArchiveExistingDBFile failed");
                        }
                    }
                    AbstractLogger logger = LoggerRegistry
                            .getLogger("TNATLogs");

                    if (logger != null) {
                        logger.flush(true, true);
                    }

                    if (FrameworkState.getDatabase() != null) {
                        DatabaseUtils.clearTables(FrameworkState.getDatabase(), true);
                    }
                }

                Thread.sleep(500L);

                sendExportPending(archiveContext, isPendingExport);
            } catch (Exception e) {
                SdkLog.logException(logTag, "Exception in Archive runnable.", e);
            }
        }
    }

    static boolean shouldExportDb(boolean exportAll, boolean useStoragePolicy,
            boolean ignoreOtherCheck) {
        boolean shouldExport = false;
        synchronized (shouldExportLock) {
            if (isArchiveDue(useStoragePolicy, ignoreOtherCheck) || exportAll) {
                boolean isQoSEmpty = DbUtilities
                        .isTableEmpty(QoSTable.TABLE_NAME);
                File archiveDB = new File(FrameworkState.getContext().getFilesDir()
                        + "/" + "TEMPZIP.zip");

                boolean onWifi = ConnectionInformation
                        .isWifi(FrameworkState.getContext());
                boolean onCellular = ConnectionInformation
                        .isMobile(FrameworkState.getContext());
                SdkLog.debug(logTag
                                + "-shouldExport",
                        "isQoSEmpty: " + String.valueOf(isQoSEmpty) + ", Wifi:"
                                + String.valueOf(onWifi) + ", Mobile: "
                                + String.valueOf(onCellular));

                boolean isAvailable;
                if (!isQoSEmpty) {
                    SdkLog.debug(logTag
                            + "-shouldExport",
                            "QOS for export are available.");
                    isAvailable = true;
                } else if (archiveDB.exists() && archiveDB.isFile()
                        && archiveDB.length() > 0L) {
                    SdkLog.debug(logTag
                            + "-shouldExport",
                            "Archive available for export.");
                    isAvailable = true;
                } else {
                    isAvailable = false;
                }

                if (isAvailable) {
                    PreferenceStore.setExportPending(
                            FrameworkState.getContext(), true);

                    if (exportAll) {
                        shouldExport = true;
                    } else if (onWifi
                            && FrameworkState.getConfig().wifiExportEnabled) {
                        shouldExport = true;
                    } else if (onCellular
                            && FrameworkState.getConfig().cellularExportEnabled) {
                        shouldExport = true;
                    } else {
                        SdkLog.debug(logTag + "- shouldExport",
                                "Export not allowed. Wifi/Export:" + onWifi
                                        + "/"
                                        + FrameworkState.getConfig().wifiExportEnabled
                                        + " Cell/Export:" + onCellular + "/"
                                        + FrameworkState.getConfig().cellularExportEnabled);
                    }
                }
            }
        }

        return shouldExport;
    }

    static boolean exportDb2(boolean exportAll, boolean useStoragePolicy,
            boolean ignoreOtherCheck) {
        boolean started = false;
        synchronized (exportLock) {
            try {
                if (!shouldExportDb(exportAll, useStoragePolicy, ignoreOtherCheck)) {
                    ExportTask.onExportRejected(false, useStoragePolicy, false);
                    SdkLog.debug(logTag, "Export rejected.");
                    return started;
                }

                SdkLog.debug(logTag + " exportDb()", "shouldExport: true");
                long exportTS = System.currentTimeMillis();
                PreferenceStore.setLastExportTime(
                        FrameworkState.getContext(), exportTS);

                if (FrameworkState.isSdkRunning()) {
                    SdkLog.debug(logTag,
                            "Adding to Queue: Export Database at time: " + exportTS);
                    NetworkQueueController.queueExport(new ExportTask(
                            exportAll, useStoragePolicy, ignoreOtherCheck), "EXPORT_DATABASE_DATA");
                } else {
                    FrameworkState.setExporting(true);

                    pauseCollection();

                    DbUtilities.endOpenConnection(UtilityFunctions.toUnixSeconds(exportTS));

                    if (ConditionChecker.hasOpenConnection()
                            && ConditionChecker.endConnectionAt(UtilityFunctions.toUnixSeconds(exportTS))
                            == TUException.getErrorCode()) {
                        ExportTask.onExportRejected(false, useStoragePolicy, false);
                        return started;
                    }

                    DbUtilities.prepareForExport(FrameworkState.getContext());
                    if (Build.VERSION.SDK_INT > 27) {
                        FrameworkState.getDatabase().close();
                    }
                    DbExporter.export(FrameworkState.getContext(), "TNData", FrameworkState.getDatabase(),
                            FrameworkState.getDeploymentKey(),
                            useStoragePolicy);

                    FrameworkState.setExporting(false);
                }
            } catch (Exception e) {
                SdkLog.logException(logTag,
                        "Exception happened during export request", e);
                FrameworkState.setExporting(false);
                return started;
            }
            started = true;
        }
        return started;
    }

    private static void runPreQosCheck(boolean doThroughput,
                                       long eventTs, EventType trigger) {
        if (FrameworkState.getActiveNetworkType() == NetworkType3.Mobile
                .getCode()
                || FrameworkState.getActiveNetworkType() == NetworkType3.MobileRoaming
                .getCode()) {

            if (SdkPreferences
                    .isMultiSim(FrameworkState.getContext())) {
                if (!SdkPreferences.getDataSimConfig(
                        FrameworkState.getContext())
                        .isDataSimActive()) {
                    return;
                }
            }

        }

        SdkLog.debug("Processing Connection",
                "Do TP: " + doThroughput + ", Trigger: " + trigger.toString());

        try {
            boolean midExport = FrameworkState.isExporting();
            boolean midPoll = FrameworkState.isArchiving();

            if (midExport || midPoll) {
                SdkLog.debug(logTag,
                        "Exit because of: midExport= "
                                + String.valueOf(midExport) + " midArchive= "
                                + String.valueOf(midPoll));
                return;
            }
        } catch (Exception e) {
            SdkLog.error(logTag,
                    "Unexpected error in preQoSTestCheck while checking export/archive flags");
        }

        synchronized (qosLock) {
            try {
                SdkLog.debug(logTag, "Processing QOS request");

                if (DatabaseUtils.isDatabaseFull(FrameworkState.getContext(),
                        "TNData")) {
                    PreferenceStore.setExportPending(
                            FrameworkState.getContext(), true);
                } else {
                    long testTime = System.currentTimeMillis();

                    boolean shouldContinue = DeviceMetrics.meetsTestCriteria(false, testTime);

                    if (!shouldContinue) {
                        stopSdk(false, false);
                    } else {
                        if (eventTs == 0L) {
                            eventTs = testTime;
                        }

                        insertDeviceInfo(UtilityFunctions.toUnixSeconds(eventTs));

                        if (!isConnectionSame()) {
                            recordCurrentConnection();
                        } else {
                            runQosTests(new InsertDataHelper(), doThroughput,
                                    trigger, eventTs);

                            String connType = ConnectionInformation
                                    .isWifi(FrameworkState.getContext()) ? "Wifi AP"
                                    : (ConnectionInformation
                                    .isMobile(FrameworkState.getContext()) ? "Mobile AP"
                                    : "Unknown Connection");
                            SdkLog.debug("AutomatedCollection",
                                    connType + " : connection processed");
                        }
                    }
                }

            } catch (Exception e) {

                SdkLog.logExceptionWithLevel(190, logTag,
                        "Error in preQoSTestCheck()"
                                + e.getMessage(), e);
            }
        }
    }

    private static void recordCurrentConnection() {
        ConnectionSnapshot snapshot = ConnectivityReceiver.createSnapshot(
                FrameworkState.getContext(), System.currentTimeMillis(),
                ConnectionInformation
                        .getConnectionType(FrameworkState.getContext()));
        ConnectivityReceiver.broadcastConnection(FrameworkState.getContext(), snapshot);
    }

    protected static boolean hasValidLocation() {
        boolean isLocationValid = false;

        if (FrameworkState.getLocationProvider() != null) {
            if (UtilityFunctions
                    .hasLocationPermission(FrameworkState.getContext())) {
                boolean locationAvailable = GoogleLocationService
                        .isLocationAvailable();

                if (locationAvailable) {
                    if (LocationListener.getLatitude() != TUException.getErrorCode()
                            && LocationListener.getLongitude() != TUException.getErrorCode()) {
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
                SdkLog.debug(logTag,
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
        LocationListener.startUpdates(ActivityTracker
                .isInBackground());
    }

    private static boolean isUpgrade(Context context) {
        return UtilityFunctions.isNewerVersion(SdkSettings.getSdkVersion(),
                UtilityFunctions.getStoredSdkVersion(context, ""));
    }

    private static void registerArchiveReceiver() {
        if (!archiveReceiverRegistered) {
            IntentFilter f = new IntentFilter(QosKeys.archiveCompleteAction());
            LocalBroadcaster.getInstance(FrameworkState.getContext()).register(
                    archiveCompleteReceiver, f);
            archiveReceiverRegistered = true;
        }
    }

    protected static BroadcastReceiver deviceIdleReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context,
                Intent intent) {
            try {
                if (!isConnectionSame()) {
                    recordCurrentConnection();
                }
            } catch (Exception e) {
                SdkLog.logException(logTag,
                        "Error in DeviceIdleDetectorRunnable.", e);
            }
        }
    };

    private static void registerScreenReceivers() {
        try {
            if (!screenReceiversRegistered) {
                if (Build.VERSION.SDK_INT < 23) {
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
            SdkLog.debug(logTag, "Exception while registering BroadcastReceivers.");
        }
    }

    private static void unregisterScreenReceivers() {
        try {
            if (screenReceiversRegistered) {
                if (Build.VERSION.SDK_INT < 23) {
                    FrameworkState.getContext().unregisterReceiver(
                            screenOnReceiver);
                } else {
                    FrameworkState.getContext().unregisterReceiver(
                            deviceIdleReceiver);
                }
                screenReceiversRegistered = false;
            }
        } catch (Exception e) {
            SdkLog.debug(logTag, "Exception while unregistering BroadcastReceivers.");
        }
    }

    private static void unregisterArchiveReceiver() {
        if (archiveReceiverRegistered &&
                archiveCompleteReceiver != null) {
            LocalBroadcaster.getInstance(FrameworkState.getContext())
                    .unregister(archiveCompleteReceiver);
            archiveReceiverRegistered = false;
        }
    }

    private static void sendExportPending(Context c, boolean availableExport) {
        Intent sync = new Intent(QosKeys.archiveCompleteAction());
        sync.putExtra(exportPendingExtra, availableExport);
        LocalBroadcaster.getInstance(c).send(sync);
    }

    private static void unregisterDkReceiver() {
        try {
            if (dkReceiverRegistered) {
                LocalBroadcaster.getInstance(FrameworkState.getContext()).unregister(
                        dkCheckReceiver);
                dkReceiverRegistered = false;
            }
        } catch (Exception e) {
        }
    }

    protected static void registerDkReceiver(Context context) {
        if (!dkReceiverRegistered) {
            IntentFilter dkCheckFilter = new IntentFilter(IntentActions
                    .deploymentKeyCheckAction());
            LocalBroadcaster.getInstance(context).register(
                    dkCheckReceiver, dkCheckFilter);
            dkReceiverRegistered = true;
        }
    }

    private static boolean isScreenCheckDue() {
        return System.currentTimeMillis() >= getLastScreenCheck()
                + screenCheckIntervalMs;
    }

    private static long getLastScreenCheck() {
        return PreferenceStore.getLong(FrameworkState
                .getContext(), screenCheckTimePref);
    }

    private static void setLastScreenCheck(long screenCheckTime) {
        PreferenceStore.putLong(FrameworkState
                .getContext(), screenCheckTimePref, screenCheckTime);
    }

    static void insertPassiveTest(long testTime,
            boolean periodicTest, boolean passiveTest, EventType trigger, boolean shouldContinue, int connId,
            Bundle info) {
        synchronized (passiveInsertLock) {
            if (FrameworkState
                    .getActiveNetworkType() == NetworkType3.Mobile
                    .getCode()
                    || FrameworkState
                    .getActiveNetworkType() == NetworkType3.MobileRoaming
                    .getCode()) {

                if (SdkPreferences
                        .isMultiSim(FrameworkState.getContext())) {
                    if (!SdkPreferences
                            .getDataSimConfig(FrameworkState
                                    .getContext())
                            .isDataSimActive()) {
                        return;
                    }
                }

            }

            SdkLog.debug("AutomatedCollection",
                    "Processing passive insert: "
                            + trigger.name());

            boolean locationReceived = hasValidLocation();

            if (locationReceived) {
                double latitude = GoogleLocationService
                        .getLatitude();
                double longitude = GoogleLocationService
                        .getLongitude();

                String s = LocationListener.formatLocation(latitude, longitude,
                        GoogleLocationService.getAltitude(),
                        GoogleLocationService.getHorizontalAccuracy(),
                        GoogleLocationService.getVerticalAccuracy());

                if (shouldContinue) {
                    pauseCollection();
                }

                if (DbUtilities.isTableEmpty(ConditionChecker.TABLE_NAME)) {
                    SdkLog.debug(logTag,
                            "PassiveTest Dropped - Conn table is empty and therefore the test is abandoned.");
                } else {
                    boolean isPassedDataNetworkFilter = NetworkFilter.passesDataNetworkFilter(FrameworkState.getContext(),
                            UtilityFunctions.toUnixSeconds(System.currentTimeMillis()));

                    if (!isPassedDataNetworkFilter) {
                        SdkLog.debug(logTag, "PassiveTest NOT passed network test and is therefore abandoned.");
                    } else if (testTime < lastPassiveTestTime) {
                        SdkLog.debug(logTag, "PassiveTest NOT passed due to wrong ordering of passive tests and therefore it is abandoned");
                    } else {
                        lastPassiveTestTime = testTime;

                        long numTx;
                        long numRx;
                        long numTxPackets;
                        long numRxPackets;

                        try {
                            numTx = TrafficStats.getTotalTxBytes();
                            numRx = TrafficStats.getTotalRxBytes();
                            numTxPackets = TrafficStats.getTotalTxPackets();
                            numRxPackets = TrafficStats.getTotalRxPackets();

                        } catch (Exception ex) {
                            numTx = TUException.getErrorCode();
                            numRx = TUException.getErrorCode();
                            numTxPackets = TUException.getErrorCode();
                            numRxPackets = TUException.getErrorCode();
                        }

                        long startTime = UtilityFunctions.toUnixSeconds(testTime);

                        if (info == null) {
                            info = ConnectionInformation.getSignalBundle(FrameworkState.getContext(),
                                    NetworkType3.fromCode(FrameworkState.getActiveNetworkType()),
                                    FrameworkState.getNetworkSubtype(),
                                    FrameworkState.getConnectionStartTime(),
                                    FrameworkState.getCellId(),
                                    FrameworkState.getLocationAreaCode());
                        }

                        final MetricsSnapshot tqd = new MetricsSnapshot(connId, periodicTest, startTime, startTime,
                                passiveTest, numTx, numRx, numTxPackets, numRxPackets, trigger.getCode(),
                                info.getInt(IntentActions.keyCellRsrp()),
                                info.getInt(IntentActions.keyCellRsrq()),
                                info.getInt(IntentActions.keyCellRssnr()),
                                info.getInt(IntentActions.keyCellCqi()),
                                info.getInt(IntentActions.keyCellRssi()),
                                info.getInt(IntentActions.keyCellAsu()),
                                info.getInt(IntentActions.keyCellTimingAdvance()),
                                s);

                        if ((trigger == EventType.ConnectionChange ||
                                trigger == EventType.OnStart ||
                                trigger == EventType.OnExport) &&
                                FrameworkState.getConnectionStartTime() != testTime) {
                            SdkLog.error("AutomatedCollection",
                                    "Dropping passsive test - QOS ts: " + testTime + " Conn SCTS: " + FrameworkState.getConnectionStartTime());
                        } else {

                            if (trigger == EventType.LocationChange && FrameworkState.getConnectionStartTime() > testTime) {
                                SdkLog.error("AutomatedCollection",
                                        "Dropping passsive QOS location test - QOS ts: " + testTime + " Conn SCTS: " + FrameworkState.getConnectionStartTime());
                            } else {
                                SdkLog.debug("AutomatedCollection",
                                        "About to insert a passive QOS test triggered by: " + trigger.name());

                                if (FrameworkState.getCpuUsage() >= 0.0) {
                                    InsertDataHelper.insertQos(tqd, true, shouldContinue);
                                    submitExecutorTask();
                                } else if (trigger == EventType.ConnectionEnd || trigger == EventType.ExportStart) {
                                    InsertDataHelper.insertQos(tqd, true, shouldContinue);
                                } else if (Build.VERSION.SDK_INT > 25) {
                                    InsertDataHelper.insertQos(tqd, true, shouldContinue);
                                } else {
                                    try {
                                        FrameworkState
                                                .getExecutor()
                                                .execute(
                                                        new Runnable() {
                                                            @Override
                                                            public final void run() {
                                                                FrameworkState
                                                                        .setCpuUsage(DeviceMetrics
                                                                                .readCpuUsage());
                                                                InsertDataHelper.insertQos(tqd, true, shouldContinue);
                                                            }
                                                        });
                                    } catch (Exception e1) {
                                        SdkLog.logException(logTag,
                                                "Exception while submitting runnable to executor",
                                                e1);
                                    }
                                }

                                if (FrameworkState.getConfig().isAppDataUsageEnabled()
                                        && UtilityFunctions.isInAppUsageArea(FrameworkState.getContext(), latitude, longitude)
                                        && (trigger != EventType.ConnectionChange) && (trigger != EventType.OnStart)
                                        && (trigger != EventType.OnExport)) {
                                    SdkLog.debug("AutomatedCollection",
                                            "About to insert ADU triggered by: " + trigger.name());
                                    InsertDataHelper.insertAppDataUsage(startTime, connId, shouldContinue, true, trigger.getCode());
                                }

                                NetworkFilter.recordTest(FrameworkState.getContext(), startTime);

                                if (shouldContinue) {
                                    resumeCollection();
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    static void clearDatabase() {
        SdkLog.debug(logTag, "Clearing db.");
        if (!collectionSuspended
                && qosReceiverRegistered) {
            pauseCollection();
        }

        DatabaseUtils
                .clearTables(FrameworkState.getDatabase(), true);

        SdkLog.debug(logTag, "DB tables cleared.");
        insertDeviceInfo(UtilityFunctions.toUnixSeconds(System.currentTimeMillis()));
    }

    static boolean isConnectionRecordValid() {
        boolean valid = true;

        int cSeq = ConditionChecker.getLastConnectionId();
        if (cSeq != -1 && ConditionChecker.getConnectionColumn(cSeq,
                "C5") == 0L) {
            Bundle b = QoSTable.getLastQosInfo();

            int cSeqQos = b.getInt("CID", -1);
            long cTS = b.getLong("CD", -1L);

            if (cSeqQos != cSeq) {
                long lastQosTm = ConditionChecker.endConnectionAt(ConditionChecker
                        .getConnectionColumn(cSeq, "C4"));
                if (lastQosTm == TUException.getErrorCode()) {
                    valid = false;
                }

            } else {
                long tmStart = ConditionChecker
                        .endConnectionAt(cTS);
                if (tmStart == TUException.getErrorCode()) {
                    valid = false;
                }
            }
        }

        return valid;
    }

    private static void submitExecutorTask() {
        FrameworkState
                .setCpuUsage(TUException.getMaxValue());
        if (Build.VERSION.SDK_INT <= 25) {
            try {
                FrameworkState
                        .getExecutor()
                        .execute(
                                new Runnable() {
                                    @Override
                                    public final void run() {
                                        FrameworkState
                                                .setCpuUsage(DeviceMetrics
                                                        .readCpuUsage());
                                    }
                                });
            } catch (Exception e1) {
                SdkLog.logException(logTag,
                        "Exception while submitting runnable to executor(CPU1).",
                        e1);
            }
        }
    }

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
                        && ConnectionInformation.getSubnetId(FrameworkState.getContext())
                        .equals(String.valueOf(TUException.getMaxValue()))
                        && ConnectionInformation.getBssid(FrameworkState.getContext())
                        .equals(String.valueOf(TUException.getMaxValue()))) {
                    ct = NetworkType3.Unknown;
                }

                if (Integer.parseInt(connType) != ct.getCode()) {
                    sameConn = false;
                } else {
                    switch (ct) {
                        case Wifi:
                        case WifiRoaming:
                            sameConn = ConnectionInformation.getSubnetId(FrameworkState.getContext()).equals(bssid);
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
            SdkLog.logException(logTag, "ERROR in isConnectionTheSame.", e);
        }

        return sameConn;
    }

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

            if (sts == TUException.getErrorCode()
                    || ets == TUException.getErrorCode()) {
                SdkLog.debug(logTag,
                        "QOS or ADU - no record in DB for connID: " + finalConnId);
                return -1;
            }
            if (sts <= qosStartTime && (ets >= qosStartTime || ets == 0L)) {
                return connId;
            }
        }

        SdkLog.debug(logTag,
                "QOS or ADU DROPPED - qosStartTime: "
                        + new Date(qosStartTime * 1000L) + " SCTS:"
                        + new Date(sts * 1000L) + " ECTS:"
                        + new Date(ets * 1000L));

        return -1;
    }

    @SuppressLint("MissingPermission")
    private static boolean isCellSame(String cid, String lac, String tech, String pci, String bssid) {
        boolean allowScan = UtilityFunctions.hasLocationPermission(FrameworkState.getContext());

        List<CellInfo> infoList = null;
        TelephonyManager tm = (TelephonyManager) FrameworkState.getContext()
                .getSystemService(Context.TELEPHONY_SERVICE);

        if (tm == null) {
            return true;
        }

        if (allowScan) {
            try {
                infoList = tm.getAllCellInfo();
            } catch (Exception e) {
                SdkLog.logExceptionWithLevel(LogLevel.INFO.minCode, logTag, "TelephonyManager.getAllCellInfo() threw exception: ", e);
                infoList = null;
            }
        }

        int activeNetworkType = tm.getNetworkType();
        int[] ids;

        if (SdkPreferences.isMultiSim(FrameworkState.getContext())) {
            if (!SdkPreferences.getDataSimConfig(FrameworkState.getContext()).isDataSimActive()) {
                return true;
            }

            if (Build.VERSION.SDK_INT > 27) {
                TelephonyManager stm = tm.createForSubscriptionId(
                        SdkPreferences.getDataSimConfig(FrameworkState.getContext()).getSubscriptionId());
                if (stm == null) {
                    return true;
                }

                activeNetworkType = stm.getNetworkType();
                ids = ConnectionInformation.getCellIds(stm, allowScan, ConnectionInformation.mapNetworkType(activeNetworkType));

            } else {
                SimConfig cfg = SdkPreferences.getSimInfo(FrameworkState.getContext());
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
                    activeNetworkType = ConnectionInformation.getNetworkTypeForSim(tm, cfg);
                }
                ids = ConnectionInformation.getCellIdsForSim(tm, allowScan, cfg, ConnectionInformation.mapNetworkType(activeNetworkType));
            }

        } else {
            ids = ConnectionInformation.getCellIds(tm, allowScan, ConnectionInformation.mapNetworkType(activeNetworkType));
        }

        IntervalSettings cellInfo = ConnectionInformation.getCellInfo(infoList, tm, allowScan, ids[0],
                ids[1]);

        int type = ConnectionInformation.resolveTechnology(cellInfo.getTechnology(),
                ConnectionInformation.mapNetworkType(activeNetworkType).getCode());

        boolean isLte = NetworkType2.fromCode(type) == NetworkType2.LTE
                || NetworkType2.fromCode(type) == NetworkType2.LTE_CA;

        if ((isLte) && (cellInfo.getPci() == TUException
                .getMaxValue())) {
            cellInfo.setPci(TUException
                    .getErrorCode());

        }

        if (cellInfo.getCellId() == TUException.getErrorCode()
                && cellInfo.getLac() == TUException.getErrorCode()
                && cellInfo.getMcc() == TUException.getErrorCode()
                && cellInfo.getMnc() == TUException.getErrorCode()
                && type == NetworkType2.UNKNOWN.getCode()) {

            cellInfo.markUnknown();
        }

        String cellid = String.valueOf(cellInfo.getCellId());
        String lacs = String.valueOf(cellInfo.getLac());
        String pcis = String.valueOf(cellInfo.getPci());
        String techs = String.valueOf(type);
        boolean eq = cid.equals(cellid) && tech.equals(techs) &&
                bssid.equals(String.valueOf(TUException.getMaxValue())) && pci.equals(pcis) &&
                lac.equals(lacs);

        return eq;
    }

    static boolean ensureDeviceId() {
        boolean hasValidDeviceId;

        try {
            String deviceId = DeviceTable.getDeviceId();

            if (deviceId != null && deviceId.equals(String.valueOf(TUException.getErrorCode()))) {
                SdkLog.error(logTag, "Device id is error code");
                long ts = UtilityFunctions.toUnixSeconds(System.currentTimeMillis());
                DatabaseUtils.clearTable(FrameworkState.getDatabase(),
                        DbTables.DEVICE_TABLE);
                InsertDataHelper.insertDevice(checkConnectionChange(FrameworkState.getContext(), ts), ts);
                deviceId = DeviceTable.getDeviceId();
            }

            if (deviceId != null && !deviceId.equals("") && !deviceId.equals(String.valueOf(TUException.getErrorCode()))) {
                trimDeviceIdRows();
                hasValidDeviceId = true;
            } else {
                SdkLog.error(logTag, "Device id has wrong format2");
                hasValidDeviceId = DeviceTable.insertDeviceId(checkConnectionChange(FrameworkState.getContext(),
                        UtilityFunctions.toUnixSeconds(System.currentTimeMillis())));
                trimDeviceIdRows();
            }
        } catch (Exception e) {
            SdkLog.logException(logTag, "Exception checking for proper device ID", e);
            hasValidDeviceId = false;
        }

        return hasValidDeviceId;
    }

    private static void trimDeviceIdRows() {
        SQLiteDatabase db = FrameworkState.getDatabase();
        if (db != null) {
            while (DatabaseUtils.getRowCount(db, DbTables.DEVICE_TABLE) > 1
                    && DbUtilities.deleteOldestRow(DeviceTable.TABLE_NAME, "_id")) {
            }
        }
    }

    static void insertDeviceInfo(long ts) {
        synchronized (deviceInfoLock) {
            SdkLog.debug(logTag, "check if should insert device info   ");

            if (DbUtilities
                    .isTableEmpty(DeviceTable.TABLE_NAME)) {
                InsertDataHelper.insertDevice(checkConnectionChange(FrameworkState.getContext(), ts), ts);
            } else if (!ensureDeviceId()) {
                SdkLog.debug(logTag, "Device Id Could not be updated properly.");
            }
        }
    }

    static int getConnectionId() {
        int result = -1;
        synchronized (connectionIdLock) {
            int cachedId = FrameworkState.getCachedConnectionId();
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

    private static boolean checkAndInsertConnection(long insertTime, boolean checkInsert, ConnectionSnapshot qData, boolean doPassiveTest, boolean fromConnChange) {
        boolean insertOccurred = false;
        synchronized (connectionLock) {
            if (!hasConnectionChanged(FrameworkState.getContext(), UtilityFunctions.toUnixSeconds(insertTime))
                    && !archiveOnSimChange(FrameworkState.getContext(), insertTime)) {
                SdkLog.debug(logTag,
                        "In checkIfShouldInsertConnectionInfo(): FromConnectionChange - "
                                + String.valueOf(checkInsert));
                boolean isConnIdEmpty = DbUtilities
                        .isTableEmpty(ConditionChecker.TABLE_NAME);

                if ((checkInsert || isConnIdEmpty) && !FrameworkState.isInitialConnectionInsert()) {
                    if (isConnIdEmpty) {
                        FrameworkState.setInitialConnectionInsert(true);
                    }

                    if (FrameworkState.getConnectionStartTime() <= insertTime) {
                        FrameworkState.setConnectionStartTime(insertTime);
                    }

                    if (qData == null) {
                        NetworkType3 currentConnType = ConnectionInformation
                                .getConnectionType(FrameworkState.getContext());
                        FrameworkState.setConnectionInfo(ConnectivityReceiver.createSnapshot(
                                FrameworkState.getContext(), insertTime, currentConnType));
                    } else {
                        FrameworkState.setConnectionInfo(qData);
                    }

                    if (checkInsert || isConnIdEmpty
                            || FrameworkState.isInitialConnectionInsert()) {
                        if (ConnectivityReceiver.getLastUpdateTime() < insertTime) {
                            ConnectivityReceiver.updateLastConnection(insertTime,
                                    FrameworkState.getConnectionInfo().getCellId(),
                                    FrameworkState.getConnectionInfo().getLac(),
                                    FrameworkState.getConnectionInfo().getBssid(),
                                    FrameworkState.getConnectionInfo().getPci(),
                                    FrameworkState.getConnectionInfo().getTechnology(),
                                    FrameworkState.getConnectionInfo().getConnectionType());
                        }

                        InsertDataHelper.insertConnection(
                                FrameworkState.getConnectionInfo(), insertTime,
                                doPassiveTest, fromConnChange);
                        insertOccurred = true;
                    }
                }
            }
        }
        return insertOccurred;
    }

    private static void runQosTests(InsertDataHelper uj, boolean doThroughput, EventType trigger, long eventTs) {
        if (hasValidLocation() && ensureValidTime()) {
            Bundle stats = ConnectionInformation.getSignalBundle(FrameworkState.getContext(),
                    NetworkType3.fromCode(FrameworkState.getActiveNetworkType()),
                    FrameworkState.getNetworkSubtype(), FrameworkState.getConnectionStartTime(),
                    FrameworkState.getCellId(), FrameworkState.getLocationAreaCode());

            boolean inPassiveMode = FrameworkState.getConfig()
                    .passiveMode;

            SdkLog.debug(logTag, "run actual QOS tests: "
                    + " inPassiveMode " + inPassiveMode + "Trigger: "
                    + trigger.toString() + " Do TP: " + doThroughput);

            if (!trigger.equals(EventType.LocationChange)
                    || NetworkFilter.passesLocationFilter(FrameworkState.getContext(), doThroughput)) {
                int connId = getConnectionId();

                if (!inPassiveMode) {
                    if (ConnectionInformation
                            .isWifi(FrameworkState.getContext())) {
                        if (!UtilityFunctions.isSubnetCheckDisabled()
                                && ConnectionInformation
                                .getSubnetId(FrameworkState.getContext()).equals(
                                        String.valueOf(TUException.getMaxValue()))) {
                            runPassiveTestDefault(eventTs, false, trigger, connId, stats);
                        } else if (!UtilityFunctions.isWifiTestingRestricted(FrameworkState.getContext(), false)) {

                            if (trigger.equals(EventType
                                    .ConnectionChange)
                                    && LoggerRegistry
                                    .hasPendingLogs(FrameworkState.getContext())) {
                                LoggerRegistry.scheduleLogExport();
                            }

                            if (doThroughput) {
                                if (FrameworkState
                                        .getConfig()
                                        .wifiThroughputTestEnabled) {
                                    uj.runActiveTest(true, trigger.getCode(), eventTs, stats);
                                } else if (FrameworkState
                                        .getConfig()
                                        .wifiServerResponseTestEnabled) {
                                    uj.runActiveTest(false, trigger.getCode(), eventTs, stats);
                                } else {
                                    runPassiveTestDefault(eventTs, false,
                                            trigger, connId,
                                            stats);
                                }

                            } else if (FrameworkState
                                    .getConfig()
                                    .wifiServerResponseTestEnabled) {
                                uj.runActiveTest(false, trigger.getCode(), eventTs, stats);
                            } else {
                                runPassiveTestDefault(eventTs, false, trigger, connId, stats);
                            }
                        } else {
                            runPassiveTestDefault(eventTs, false, trigger, connId, stats);
                        }

                    } else if (ConnectionInformation.isMobile(FrameworkState.getContext())) {
                        if (trigger.equals(EventType.ConnectionChange)) {
                            if (FrameworkState.getConfig()
                                    .mobileTestOnConnectionChange) {
                                runMobileTests(uj, doThroughput, trigger, eventTs, stats);
                            }
                        } else if (trigger.equals(EventType.LocationChange)) {
                            if (FrameworkState.getConfig()
                                    .mobileTestOnLocationChange) {
                                runMobileTests(uj, doThroughput, trigger, eventTs, stats);
                            }
                        } else {
                            runMobileTests(uj, doThroughput, trigger, eventTs, stats);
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

    private static void runPassiveTestDefault(long testTime, boolean passiveTest, EventType trigger, int connId, Bundle stats) {
        insertPassiveTest(testTime, false, passiveTest, trigger, true, connId, stats);
    }

    private static boolean runMobileTests(InsertDataHelper uj, boolean doThroughput, EventType trigger, long eventTs, Bundle stats) {
        boolean qosInserted = false;
        SdkLog.debug(logTag, "run mobile test "
                + " doTP  " + doThroughput);

        if (FrameworkState.getConfig()
                .mobileThroughputTestEnabled && doThroughput) {
            qosInserted = uj.runActiveTest(true, trigger.getCode(), eventTs, stats);
        } else if (FrameworkState.getConfig()
                .mobileServerResponseTestEnabled) {
            qosInserted = uj.runActiveTest(false, trigger.getCode(), eventTs, stats);
        } else {
            runPassiveTestDefault(eventTs, false, trigger, getConnectionId(),
                    stats);
        }

        return qosInserted;
    }

    static boolean isInsertAllowed(long startTime, int trigger) {
        boolean allowed = false;
        long connectionStart = ConditionChecker.getCurrentConnectionStart();
        if (connectionStart != TUException.getErrorCode() && startTime >= connectionStart) {
            long lastQosTime = QoSTable.getLastQosTime();
            if (lastQosTime == TUException.getErrorCode()) {
                allowed = true;
            } else if (startTime >= lastQosTime) {
                int lastTrigger = QoSTable.getLastTrigger();
                if (lastTrigger == -1) {
                    allowed = true;
                } else {
                    EventType previous = EventType.fromCode(lastTrigger);
                    EventType current = EventType.fromCode(trigger);
                    if (previous != null && previous.equals(current)) {
                        int interval;
                        switch (current) {
                            case OnServerResponseTimer:
                                interval = FrameworkState.getConfig().serverResponseTestInterval;
                                break;
                            case OnThroughputTimer:
                                interval = FrameworkState.getConfig().throughputTestInterval;
                                break;
                            case LocationChange:
                                interval = FrameworkState.getConfig().locationTestInterval;
                                break;
                            default:
                                return true;
                        }
                        long elapsed = startTime - lastQosTime;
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

    private static void handleLiveDataConnection(ConnectionSnapshot snapshot) {
        try {
            if ((snapshot.getConnectionType() == NetworkType3.Wifi || snapshot.getConnectionType() == NetworkType3.WifiRoaming)
                    && PreferenceStore.hasPendingWifiExport(FrameworkState.getContext())
                    && !PreferenceStore.isTransmitPending(FrameworkState.getContext())) {
                startExportTimer(false, true);
            }
            checkAndInsertConnection(snapshot.getTimestamp(), true, snapshot, false, true);
        } catch (Exception e) {
            SdkLog.logException(logTag, "Error in handleLiveDataConnection", e);
        }
    }

    static void resumeFromForeground(Context context, String dk) {
        if (ActivityTracker.isInBackground()) {
            SdkLog.debug(logTag, "resuming SDK on foreground re-entry");
            ActivityTracker.setBackgroundState(false, false);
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
                    DeploymentKeyRegistration.requestCheck(FrameworkState.getApplication(), dk, false, true);
                } else if (bundle.getBoolean(shouldShutdownPref)) {
                    stopSdk(false, true);
                    sendExportPendingBroadcast(context, false, false);
                }
            }
        }
    }

    static void releaseSdkState() {
        SdkController.release();
        FrameworkState.setSetupComplete(false);
    }

    protected static boolean checkAppVersionUpdate() {
        SdkLog.debug(logTag, "Checking to see if app version has updated.");
        String change = "";
        if (UtilityFunctions.getStoredSdkVersion(FrameworkState.getContext(), "").contains("0.0.0")) {
            UtilityFunctions.storeSdkVersion(FrameworkState.getContext(), SdkSettings.getSdkVersion());
        } else {
            if (isUpgrade(FrameworkState.getContext())) {
                change = "UPGRADE";
            } else if (isDowngrade(FrameworkState.getContext())) {
                change = "DOWNGRADE";
            }
            if (change.length() > 0) {
                SdkLog.info(logTag, "Handling SDK " + change);
                if (!DbUtilities.resetDatabase()) {
                    return false;
                }
                SdkPreferences.putString(FrameworkState.getContext(), "DeviceCreationDate", "0");
                AbstractLogger logger = LoggerRegistry.getLogger("TNATLogs");
                if (logger != null) {
                    logger.flush(false, false);
                }
                UtilityFunctions.storeSdkVersion(FrameworkState.getContext(), SdkSettings.getSdkVersion());
            }
        }
        return true;
    }

    public static boolean archiveOnSimChange(Context context, long time) {
        boolean simChanged = false;
        if (Build.VERSION.SDK_INT >= 21) {
            SimConfig sim = SdkPreferences.getSimInfo(context);
            if ((sim.getMnc() != TUException.getMaxValue() || sim.getMcc() != TUException.getMaxValue())
                    && (sim.getMnc() != TUException.getErrorCode() || sim.getMcc() != TUException.getErrorCode())) {
                Bundle bundle = DeviceTable.getDeviceInfo();
                if (bundle.getBoolean("SUCCESS", false)
                        && (bundle.getInt("TD20") != sim.getMcc() || bundle.getInt("TD19") != sim.getMnc())) {
                    if (ensureDeviceId() && !DbUtilities.isTableEmpty(QoSTable.TABLE_NAME)) {
                        if (NetworkQueueController.isExportInProgress()) {
                            SdkLog.info(logTag,
                                    "Export in progress - skipping archiving Reason: Data SIM has changed");
                        } else {
                            resumeCollection();
                            PreferenceStore.setArchivePending(context, true);
                            if (NetworkQueueController.queueArchive(new ArchiveRunnable(context,
                                    UtilityFunctions.toUnixSeconds(time)), "ARCHIVE_DATABASE_DATA")) {
                                SdkLog.debug(logTag,
                                        "Adding to Queue: Archive Database at time: " + time
                                                + " Reason: Data SIM has changed");
                            }
                        }
                    } else {
                        clearDatabase();
                        checkAndInsertConnection(time, true, null, false, true);
                        SdkLog.info(logTag,
                                "Cannot archive - no QOS - db cleared. Reason: Data SIM has changed");
                    }
                    simChanged = true;
                }
            }
        }
        return simChanged;
    }

    static boolean hasConnectionChanged(Context context, long time) {
        String stored = PreferenceStore.getDeviceId(context);
        String current = checkConnectionChange(context, time);
        return !current.equals(stored == null ? current : stored);
    }

    static String checkConnectionChange(Context context, long time) {
        String stored = PreferenceStore.getDeviceId(context);
        if (stored == null || !DatabaseUtils.isDatabaseFull(FrameworkState.getContext(), "TNData")) {
            String current = DeviceIds.getDeviceId(context);
            if (stored == null) {
                PreferenceStore.setDeviceId(context, current);
            } else if (!stored.equals(current)) {
                PreferenceStore.setDeviceId(context, current);
                if (DatabaseUtils.countConnections(FrameworkState.getDatabase()) == 1
                        || DbUtilities.isTableEmpty(DeviceTable.TABLE_NAME)) {
                    return current;
                }
                if (ensureDeviceId() && !DbUtilities.isTableEmpty(QoSTable.TABLE_NAME)) {
                    if (NetworkQueueController.isExportInProgress()) {
                        SdkLog.info(logTag, "Export in progress - skipping archiving");
                    } else {
                        resumeCollection();
                        PreferenceStore.setArchivePending(context, true);
                        if (NetworkQueueController.queueArchive(new ArchiveRunnable(context, time), "ARCHIVE_DATABASE_DATA")) {
                            SdkLog.debug(logTag,
                                    "Adding to Queue: Archive Database at time: " + time);
                        }
                    }
                } else {
                    clearDatabase();
                    checkAndInsertConnection(1000L * time, true, null, false, true);
                    SdkLog.info(logTag, "Cannot archive - no QOS - db cleared.");
                }
            }
            stored = current;
        }
        return stored;
    }

    static boolean ensureValidTime() {
        boolean valid = false;
        if (!UtilityFunctions.isSystemTimeValid()) {
            try {
                stopSdk(false, false);
            } catch (Exception e) {
                SdkLog.logException(logTag,
                        "Couldnt stop SDK after failed time validation " + e.getMessage(), e);
            }
            SdkLog.error(logTag,
                    "Could not get valid system time: " + System.currentTimeMillis());
        } else {
            valid = true;
        }
        return valid;
    }

    private static void initDecodeKey() {
        keyArray = new byte[] {59, 21, -5, 88, -21, 2, -22, -5, -2, -3, 46, -61, -20, -7, -14, 7, -17, -14, 62, -29,
                -52, -7, -14, 7, -27, -4, -6, -23, 28, -25, -10, -16, 2, -14, -6, 15, -27, -20, 0};
        keylengths = 126;
    }

    // Builds a string from the encoded table in keyArray.
    private static String buildDecodedString(short multiplier, int keylength, short decrease) {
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

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
