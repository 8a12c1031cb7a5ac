/*
 * Holds the SDK's process-wide state and constants in static members: the application context set
 * by init and read through getContext, a running flag, default values for settings, and the string
 * actions and extra keys that senders and receivers on the local broadcast bus must agree on.
 * ThroughputRunner refuses to run a test while getContext returns null, and it writes its
 * published results under the keys defined here. The private constructor keeps the class from
 * being instantiated.
 */
package com.pritavex.sdk.framework;

import android.content.Context;

import java.util.ArrayList;

/**
 * The SDK's shared constants: setting defaults, the actions of its local broadcasts and the keys
 * of their extras, and the context the measurement tests run with.
 */
final class QosKeys {

    /**
     * Null until init runs, and held for the life of the process, so only the application context
     * is stored.
     */
    private static Context context;

    /**
     * Volatile so a read on any thread sees the latest setRunning; a check followed by a set is
     * still not atomic.
     */
    private static volatile boolean running = false;

    private QosKeys() {
    }

    /**
     * Storing the application context rather than c keeps an Activity passed here from being
     * retained; c must not be null, and a later call replaces the stored value.
     */
    static void init(Context c) {
        context = c.getApplicationContext();
    }

    static Context getContext() {
        return context;
    }

    static void setRunning(boolean isRunning) {
        running = isRunning;
    }

    static boolean isRunning() {
        return running;
    }

    /** The value of a measurement that was not taken. */
    static int getDefaultValue() {
        // Both values come from TUException, so the not-taken and failed codes stay in step with
        // the codes that class reports.
        return TUException.getDefaultErrorCode();
    }

    /** The value of a measurement that failed. */
    static int getErrorValue() {
        return TUException.getAltErrorCode();
    }

    /** Extra time a throughput test gets on a mobile connection, in ms. */
    static long getMobileTimeOffset() {
        return 5000L;
    }

    // ---- Setting defaults ----

    static final long DEFAULT_UPDATE_FREQUENCY = 3600L;
    static final boolean DEFAULT_UPDATE_ENABLED = true;
    static final AutomationSettings.ConsentState DEFAULT_CONSENT_STATE = AutomationSettings.ConsentState.UNKNOWN;
    static final LocationPriority LOCATION_TYPE = LocationPriority.PRIORITY_BALANCED_POWER_ACCURACY;

    static final boolean defaultPassiveModeEnabled = false;
    static final boolean defaultQoSTestOnLocationChange = false;
    static final boolean defaultExportOnCellular = true;
    static final boolean defaultExportOnWifi = true;
    static final boolean defaultExportLogsWithData = false;
    static final boolean defaultCollectAppDataUsage = false;
    static final boolean defaultIncludeSystemApps = false;
    static final boolean defaultDynamicConfigurationEnabled = true;
    static final int defaultNumberOfAppsToTrack = 10;
    /** Minimum gaps between tests, in ms. */
    static final long defaultMinPassiveTestDelta = 60000L;
    /**
     * Like the passive gap, 60000 ms is one minute; the throughput gap below, 300000 ms, is five
     * minutes.
     */
    static final long defaultMinResponseTestDelta = 60000L;
    static final long defaultMinThroughputTestDelta = 300000L;
    /**
     * These lists are mutable and shared by every reader, so adding to one changes the default
     * everywhere in the process.
     */
    static final ArrayList<String> defaultSystemAppsToInclude = new ArrayList<>();
    static final ArrayList<String> defaultSSIDTestFilter = new ArrayList<>();
    static final ArrayList<String> defaultMCCMNCTestFilter = new ArrayList<>();
    static final ArrayList<String> defaultMCCCountryTestFilter = new ArrayList<>();
    /** One box over the whole globe: lower latitude, lower longitude, upper latitude, upper longitude. */
    static final ArrayList<Double[]> defaultLocationFilter = new ArrayList<>();

    static {
        // Runs when the class loads, after the list above is created, because static initializers
        // run in textual order. The box spans latitudes −90 to 90 and longitudes −180 to 180, so
        // the default filter admits every coordinate.
        defaultLocationFilter.add(new Double[]{-90.0, -180.0, 90.0, 180.0});
    }

    /**
     * For these defaults, TestQuota.isWithinQuota charges 2 × 20 × 1 = 40 bytes of the monthly
     * mobile quota.
     */
    static final Integer defaultServerResponseTestPackets = 20;
    static final Integer defaultServerResponseTestPacketSize = 1;
    /** In seconds. */
    static final Integer defaultServerResponseTestTimeOut = 2;
    /** In ms. */
    static final Integer defaultServerResponseTestDelayBetweenPackets = 100;
    /** In seconds. */
    static final Integer defaultThroughputTestDownloadTimeOut = 10;
    static final Integer defaultThroughputTestUploadTimeOut = 10;
    /**
     * getDefaultTestRunMode below returns the same MICRO_TEST, so changing one default without the
     * other makes them differ.
     */
    static final ConnectionTypes defaultThroughputTestSize = ConnectionTypes.MICRO_TEST;

    static ConnectionTypes getDefaultTestRunMode() {
        return ConnectionTypes.MICRO_TEST;
    }

    /** The package configuration list that holds no entry. */
    static String getDefaultPackageName() {
        return "[]";
    }

    // ---- Test servers used when the configuration names none ----

    static String getDefaultDownloadUrl() {
        return "";
    }

    static String getDefaultUploadUrl() {
        return "";
    }

    static String getDefaultServerResponseUrl() {
        return "";
    }

    // ---- SDK state ----

    /** The SDK's start result; the extra getResultExtraKey holds it. */
    static String getDeploymentKeyAction() {
        // Action and extra strings must match exactly on both sides of a broadcast; renaming one
        // silently stops delivery to any receiver, including the app's own, that filters on or
        // reads the old value.
        return "TU: DEPLOYMENT_KEY_STATUS";
    }

    static String getResultExtraKey() {
        return "TU: DEPLOYMENT_KEY_STATUS_RESULT";
    }

    static String keyActivationComplete() {
        return "TU: ACTIVATION_COMPLETE";
    }

    /** Extras of the start request one SDK sends another. */
    static String getDeploymentKeyExtra() {
        return "TU: START_REQUEST_DEPLOYMENT_KEY";
    }

    static String getReferrerExtra() {
        return "TU: START_REQUEST_REFERRER";
    }

    static String getFromDeploymentExtra() {
        return "TU: START_REQUEST_FROM_DEPLOYMENT";
    }

    static String getBroadcastAction() {
        return "TU: CONFIGURATION_CHANGED";
    }

    static String getBroadcastExtraKey() {
        return "TU: CONFIGURATION_IS_CHANGED";
    }

    static String getLocalBroadcastAction() {
        return "TU: LOCATION_STATE";
    }

    static String getLocationPausedExtraKey() {
        return "TU: LOCATION_PAUSED";
    }

    static String archiveCompleteAction() {
        return "TU: ARCHIVE_COMPLETE";
    }

    /** Times the storage period after which an archive is due. */
    static long archiveMultiplier() {
        // With a storage period of 7 days, an archive is due after 2 × 7 = 14 days.
        return 2L;
    }

    // ---- QoS data inserted ----

    static String dataPassedAction() {
        return "TU: QOS_DATA_INSERTED";
    }

    static String getEnabledKey() {
        return "TU: QOS_ENABLED";
    }

    static String getPausedKey() {
        return "TU: QOS_PAUSED";
    }

    // ---- Test start and results ----

    static String getStartActionKey() {
        return "TU: QOS_TEST_START";
    }

    static String getStartFlagKey() {
        return "TU: QOS_TEST_START_IS_THROUGHPUT";
    }

    /**
     * ThroughputRunner.publish fills the start and end keys with System.currentTimeMillis values,
     * taken before the test and when the result is published.
     */
    static String getStartTimeKey() {
        return "TU: QOS_START_TIME";
    }

    static String getEndTimeKey() {
        return "TU: QOS_END_TIME";
    }

    static String getResultActionKey() {
        return "TU: QOS_TEST_RESULT";
    }

    /**
     * publish sets this flag to true for throughput tests and false for server response tests.
     */
    static String getThroughputFlagKey() {
        return "TU: QOS_HAS_THROUGHPUT";
    }

    static String getErrorInLogsKey() {
        return "TU: QOS_ERROR_IN_LOGS";
    }

    static String getErrorCodeKey() {
        return "TU: QOS_ERROR_CODE";
    }

    static String getResultValidKey() {
        return "TU: QOS_RESULT_VALID";
    }

    static String getTestCompletedKey() {
        return "TU: QOS_TEST_COMPLETED";
    }

    /**
     * Always false in ThroughputRunner.publish, since every test it publishes is active.
     */
    static String keyPassive() {
        return "TU: QOS_PASSIVE";
    }

    /**
     * Holds ThroughputRunner.QOS_TYPE_THROUGHPUT (1) or QOS_TYPE_SERVER_RESPONSE (2) for the tests
     * that class publishes.
     */
    static String keyQosType() {
        return "TU: QOS_TYPE";
    }

    static String keyTriggerType() {
        return "TU: QOS_TRIGGER";
    }

    /**
     * For server response tests, publish stores here the id its caller passed as lastId.
     */
    static String keyConnectionId() {
        return "TU: QOS_CONNECTION_ID";
    }

    static String getTxBytesKey() {
        return "TU: QOS_TX_BYTES";
    }

    static String getRxBytesKey() {
        return "TU: QOS_RX_BYTES";
    }

    static String getTxPacketsKey() {
        return "TU: QOS_TX_PACKETS";
    }

    static String getRxPacketsKey() {
        return "TU: QOS_RX_PACKETS";
    }

    /**
     * The measurement keys from here on reach receivers only when the test's result Bundle carries
     * them, since publish copies that Bundle in whole and adds none of them itself.
     */
    static String getDownloadSpeedKey() {
        return "TU: QOS_DOWNLOAD_SPEED";
    }

    static String getUploadSpeedKey() {
        return "TU: QOS_UPLOAD_SPEED";
    }

    static String keyDownloadPeak() {
        return "TU: QOS_DOWNLOAD_PEAK";
    }

    static String keyUploadPeak() {
        return "TU: QOS_UPLOAD_PEAK";
    }

    static String getDownloadBytesKey() {
        return "TU: QOS_DOWNLOAD_BYTES";
    }

    static String getUploadBytesKey() {
        return "TU: QOS_UPLOAD_BYTES";
    }

    static String getDownloadHostKey() {
        return "TU: QOS_DOWNLOAD_HOST";
    }

    static String getDownloadAddressKey() {
        return "TU: QOS_DOWNLOAD_ADDRESS";
    }

    static String getUploadHostKey() {
        return "TU: QOS_UPLOAD_HOST";
    }

    static String getUploadAddressKey() {
        return "TU: QOS_UPLOAD_ADDRESS";
    }

    static String keyTimeToDownload() {
        return "TU: QOS_TIME_TO_DOWNLOAD";
    }

    static String keyServerResponseTime() {
        return "TU: QOS_SERVER_RESPONSE_TIME";
    }

    static String keyServerResponseTimeSecondary() {
        return "TU: QOS_SERVER_RESPONSE_TIME_SECONDARY";
    }

    static String getJitterAverageKey() {
        return "TU: QOS_JITTER_AVERAGE";
    }

    static String getJitterMaxKey() {
        return "TU: QOS_JITTER_MAX";
    }

    static String getJitterMinKey() {
        return "TU: QOS_JITTER_MIN";
    }

    static String getLatencyAverageKey() {
        return "TU: QOS_LATENCY_AVERAGE";
    }

    static String getLatencyMaxKey() {
        return "TU: QOS_LATENCY_MAX";
    }

    static String getLatencyMinKey() {
        return "TU: QOS_LATENCY_MIN";
    }

    static String getPacketsSentKey() {
        return "TU: QOS_PACKETS_SENT";
    }

    static String getPacketsLostKey() {
        return "TU: QOS_PACKETS_LOST";
    }

    static String getPacketsDuplicatedKey() {
        return "TU: QOS_PACKETS_DUPLICATED";
    }

    static String getPacketsReceivedKey() {
        return "TU: QOS_PACKETS_RECEIVED";
    }

    static String getLossPercentKey() {
        return "TU: QOS_LOSS_PERCENT";
    }

    static String getLossWithDuplicatesKey() {
        return "TU: QOS_LOSS_WITH_DUPLICATES";
    }

    static String getServerHostKey() {
        return "TU: QOS_SERVER_HOST";
    }

    static String getServerIpKey() {
        return "TU: QOS_SERVER_IP";
    }

    static String getExtraAKey() {
        return "TU: QOS_EXTRA_A";
    }

    static String getExtraBKey() {
        return "TU: QOS_EXTRA_B";
    }

    static String getExtraCKey() {
        return "TU: QOS_EXTRA_C";
    }

    static String getExtraDKey() {
        return "TU: QOS_EXTRA_D";
    }
}
