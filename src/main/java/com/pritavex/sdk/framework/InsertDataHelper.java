/*
 * Writes device, connection, QoS, Wi-Fi scan and app data usage records to SDK database tables,
 * and queues network tests. Each record is written either directly through
 * TNDatabaseHelper.insertRow or packed into a keyed Bundle that spawnInsertTask passes to a
 * DbInsertRunnable on the DB executor. Most insert paths hold their own static lock, and
 * insertQosData takes qosLock before calling insertQosRow, which takes qosRowLock. The QoS paths
 * share tx/rx byte baselines through FrameworkState: insertQosRow sets them and the next
 * insertQosData subtracts them. runQosTest picks a throughput test, a server response test or a
 * passive entry, and each queued Runnable calls checkTestWindow, which sets the shared testRunning
 * flag, before it runs.
 */
package com.pritavex.sdk.framework;

import android.content.ContentValues;
import android.content.Context;
import android.net.wifi.ScanResult;
import android.os.Build;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

/**
 * A collection of static utility methods used to insert records into specific tables
 *  in the SDK database. Some inserts are written directly, others are packed into a
 *  bundle and handed to a DbInsertRunnable on the DB executor.
 */
class InsertDataHelper {
    private static final String LOG_TAG = "InsertDataHelper";
    /**
     * Each path has its own monitor, so a Wi-Fi insert never waits on a QoS or connection insert.
     * In the direct branch of insertQosData, qosLock is held while insertQosRow takes qosRowLock,
     * so these two locks nest in that order.
     */
    private static final Object connectionLock = new Object();
    private static final Object qosLock = new Object();
    private static final Object qosRowLock = new Object();
    private static final Object wifiLock = new Object();
    private static final Object appDataUsageLock = new Object();
    private static final Object appDataUsageRequestLock = new Object();
    private static final Object throughputQueueLock = new Object();
    /**
     * Only checkTestWindow and setTestRunning change this. While it is true, checkTestWindow does
     * not register the receiver or start the deployment key check again.
     */
    private static boolean testRunning = false;

    /**
     * Setting false lets the next checkTestWindow call past the archive threshold start the
     * receiver registration and key check again. Setting true suppresses them until the time falls
     * back within the threshold.
     */
    protected static void setTestRunning(boolean testRun) {
        testRunning = testRun;
    }

    /**
     * Gets the total RAM from the device metrics.
     *
     * @param context the context at this time.
     * @return the total RAM.
     */
    private static long getMemoryTotal(Context context) {
        // Reads the MEMORY_TOTAL long from the metrics bundle. Bundle.getLong returns 0 when the
        // key is absent, so a missing value is stored as 0 rather than failing.
        return DeviceMetrics.getMemoryMetrics(context)
                .getLong("MEMORY_TOTAL");
    }

    /**
     * Gets the total disk from the storage metrics.
     *
     * @param context the context at this time.
     * @return the total disk.
     */
    private static long getDiskTotal(Context context) {
        // Same pattern as getMemoryTotal, reading DISK_TOTAL from the storage metrics bundle. It
        // yields 0 when the key is absent.
        return DeviceMetrics.getStorageMetrics(context).getLong("DISK_TOTAL");
    }


    /**
     * Inserts a row in the device table.
     *
     * @param deviceKey  The device key associated with the device
     * @param randomUUID value written to both time columns of the device row
     * @return True/False if successful.
     */
    static boolean insertDevice(String deviceKey, long randomUUID) {
        // Collects device, SIM and app values, builds one DeviceTable row and inserts it
        // synchronously on the caller's thread without any of the class locks. The result is true
        // only when insertRow returns an id other than -1 and nothing throws.
        SdkLogController.logDebug(LOG_TAG, "*** Requesting DEVICE Insertion ***");

        /*
         * assign SDK data
         */
        String sdkVersion = Build.VERSION.RELEASE;
        // The identifier and country code are read outside both try blocks, so an exception here
        // propagates to the caller instead of being logged.
        String androidId = DeviceIds.getDeviceIdentifier();
        String countryCode = Locale.getDefault().getCountry();

        // The operator name from the session config is kept in sdkVersionS and later stored after
        // countryCode. MCC and MNC come from getMcc2 and getMnc2.
        SimConfig sc = SdkPreferences.getSdkSession(FrameworkState.getContext());
        String sdkVersionS = sc.getOperatorName();
        int simMcc = sc.getMcc2();
        int simMnc = sc.getMnc2();

        //on API 21 with multiple SDKs present, the SIM values are replaced by the error code.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP && SdkPreferences.hasMultipleSdks(FrameworkState.getContext())) {
            // Only on exactly API 21 with multiple SDKs present: the operator name becomes the
            // default error code as text, and MCC and MNC become the numeric default error code.
            sdkVersionS = String.valueOf(TUException.getDefaultErrorCode());
            simMcc = TUException.getDefaultErrorCode();
            simMnc = TUException.getDefaultErrorCode();
        }


        boolean wasSuccessful;
        String message;

        String sdkVersionNum;
        int sdkVersionCode;
        String resolution;
        long sizeMem;
        long sizeDsk;
        String appVersion;
        String appVersionCode;
        ContentValues values; //use to build entry

        // One exception from any of these getters resets all seven values to defaults, including
        // those already read. For example, if getDiskTotal throws, the sizeMem read just before it
        // is overwritten with 0.
        try {
            sdkVersionNum = SdkSettings.getSdkVersion();
            sdkVersionCode = SdkSettings.getMinApiLevel();

            resolution = UtilityFunctions.getScreenResolution(FrameworkState.getContext());
            sizeMem = getMemoryTotal(FrameworkState.getContext());
            sizeDsk = getDiskTotal(FrameworkState.getContext());
            appVersion = AppVersionInfo.getAppId(FrameworkState.getContext());
            appVersionCode = AppVersionInfo.getVersionNameAndCode(FrameworkState.getContext());
        } catch (Exception e) {
            //fall back to default values
            sdkVersionNum = "0.0.0";
            sdkVersionCode = 0;
            resolution = "";
            sizeMem = 0;
            sizeDsk = 0;
            appVersion = "";
            appVersionCode = "";
            SdkLogController.logException(LOG_TAG, "Error inserting Dev row:" + e.getMessage(), e);

        }
        // randomUUID is passed for both time columns of the row. The OS version is stored with an
        // "Android_" prefix, for example "Android_13".
        try {
            values = DeviceTable.buildValues(deviceKey, Build.MANUFACTURER, Build.MODEL,
                    "Android_" + String.valueOf(sdkVersion),
                    sdkVersionNum, sdkVersionCode, randomUUID,
                    randomUUID, resolution, sizeMem, sizeDsk,
                    appVersion, appVersionCode, androidId, countryCode, sdkVersionS,
                    simMnc, simMcc);

            // insertRow reports a database error as -1. That case and a thrown exception both
            // leave wasSuccessful false, and only the -1 case logs through logMessage.
            long id = TNDatabaseHelper.insertRow(values, DeviceTable.TABLE,
                    "TNAT_DBTABLE_Device");
            //-1 means a DB error occurred.
            if (id == -1) {
                wasSuccessful = false;
                message = "FAILED";
                SdkLogController.logMessage(LOG_TAG, "*** DB INSERT DONE:  DEVICE ROW :" + message + " ***", "");
            } else {
                wasSuccessful = true;
                SdkLogController.logDebug(LOG_TAG, "*** DB INSERT DONE:  DEVICE ROW :" + "SUCCESS" + " ***");
            }
        } catch (Exception e) {
            wasSuccessful = false;
            SdkLogController.logException(LOG_TAG, "*** DB INSERT DONE:  DEVICE ROW#2 :" + "FAILED" + " ***", e);

        }

        return wasSuccessful;
    }


    /**
     * Requests a connection data insert by handing a bundle to a DbInsertRunnable.
     *
     * @param info              The connection snapshot made at the time of the insert request
     * @param sctsMilliseconds  the SCTS milliseconds.
     * @param startConnection   A boolean to indicate whether StartConnection called this.
     * @param fromConnectivity  A boolean to indicate whether the ConnectionReceiver called this.
     * @return True/False if successful.
     */
    static boolean insertConnectionData(ConnectionSnapshot info, long sctsMilliseconds,
                                        boolean startConnection, boolean fromConnectivity) {
        // Queues the connection insert instead of writing it here. The value returned reports only
        // whether the executor accepted the task, not whether a row was written.
        String viaService = "ConnectionData";

        //Snapshot ConnectionInformation before spawning a thread
        int connectionType = info.getConnectionType().getCode();
        int radioType = info.getRadioType();
        String networkId = info.getNetworkId();
        // The snapshot timestamp is stored as rounded seconds in C4. sctsMilliseconds is stored
        // unchanged under both C5 and SCTSMILLISECONDS.
        long startSeconds = UtilityFunctions.millisToRoundedSeconds(info.getTimestamp());
        int cellId = info.getCellId();
        int lac = info.getLac();
        String ssid = info.getSsid();
        String bssid = info.getBssid();
        long startTime = info.getStartTime();
        long endTime = info.getEndTime();
        int signalStrength = info.getSignalLevel();
        int signalQuality = info.getSignalQuality();
        int dataState = info.getDataState();
        int serviceState = info.getServiceState();
        int mobileNetworkType = info.getNetworkGeneration();
        int freq = info.getFrequency();
        // The value from getMobileType is carried under TC21, the last key added to the bundle.
        int pci = info.getMobileType();


        // The runnable receives nothing but this bundle, so every value the connection insert
        // needs must be put here. The Function key holds ConnectionData; the other request methods
        // put QoSData or ApplicationDataUsage under the same key.
        Bundle connectionV1Bundle = new Bundle();
        connectionV1Bundle.putString("Function", viaService);
        connectionV1Bundle.putInt("C0", connectionType);
        connectionV1Bundle.putInt("C1", radioType);
        connectionV1Bundle.putString("C3", networkId);
        connectionV1Bundle.putLong("C4", startSeconds);
        connectionV1Bundle.putLong("C5", sctsMilliseconds);
        connectionV1Bundle.putInt("C6", cellId);
        connectionV1Bundle.putInt("C7", lac);
        connectionV1Bundle.putString("C8", ssid);
        connectionV1Bundle.putString("C9", bssid);
        connectionV1Bundle.putLong("T11", startTime);
        connectionV1Bundle.putLong("T12", endTime);
        connectionV1Bundle.putInt("TC15", signalStrength);
        connectionV1Bundle.putInt("TC16", signalQuality);
        connectionV1Bundle.putInt("TC17", dataState);
        connectionV1Bundle.putInt("TC18", serviceState);
        connectionV1Bundle.putInt("TC19", mobileNetworkType);
        connectionV1Bundle.putInt("TC20", freq);
        // The two flags record which caller requested the insert. Both may be false.
        connectionV1Bundle.putBoolean("FROM_START_CONN", startConnection);
        connectionV1Bundle.putBoolean("FROM_CONNECTIVITY_RECEIVER", fromConnectivity);
        connectionV1Bundle.putLong("SCTSMILLISECONDS", sctsMilliseconds);
        connectionV1Bundle.putInt("TC21", pci);
        /*
         The bundle is handed to a DbInsertRunnable on the DB executor.
         */
        return spawnInsertTask(new DbInsertRunnable(connectionV1Bundle));
    }


    /*
     * Inserts a row in the connection table and returns the result and row id in a bundle.
     */
    static Bundle insertConnection(int netTypeSnapshot, int netSubTypeSnapshot, String netNameSnapshot,
                                   long startSnapshot, long endSnapshot, int quality1,
                                   int quality2, String ip, String netSsidSnapshot,
                                   long Q11, long Q12, int codeA, int codeB, int codeC, int codeD,
                                   int codeE, int codeF, int codeG) {
        // connectionLock makes concurrent connection inserts run one at a time. The returned
        // bundle always has Success, MESSAGE and CONN_ID set.
        synchronized (connectionLock) {
            String message;
            int rowId;
            boolean wasSuccessful;
            Bundle returnData = new Bundle();
            // Starting at -1 means an exception before or inside insertRow reports CONN_ID as -1,
            // the same value insertRow uses for a failed insert.
            rowId = -1;
            try {
                ContentValues values
                        = ConditionChecker.buildValues(netTypeSnapshot, netSubTypeSnapshot, netNameSnapshot, startSnapshot, endSnapshot,
                        quality1, quality2, ip, netSsidSnapshot,
                        Q11, Q12, codeA, codeB, codeC, codeD,
                        codeE, codeF, codeG);
                // The long row id is narrowed to int for CONN_ID. A result of -1 marks the insert
                // as failed.
                rowId = (int) TNDatabaseHelper.insertRow(values,
                        ConditionChecker.TABLE, "TNAT_DBTABLE_Connection");

                if (rowId != -1) {
                    wasSuccessful = true;
                    message = "SUCCESS";
                } else {
                    wasSuccessful = false;
                    message = "FAILED";
                }

            } catch (Exception e) {
                SdkLogController.logException(LOG_TAG, "Could not insert Connection DB items", e);

                wasSuccessful = false;
                message = "FAILED";
            }
            returnData.putBoolean("Success", wasSuccessful);
            returnData.putString("MESSAGE", message);
            returnData.putInt("CONN_ID", rowId);
            return returnData;
        }

    }


    /**
     * Checks whether the archive threshold has passed. Once it has, tests and
     * inserts are skipped and a new configuration check is started once.
     */
    static boolean checkTestWindow() {
        // Returns true only when the current time is past the archive threshold. For threshold T:
        // at T-1 it resets the flag and returns false. The first call at T+1 sets the flag,
        // registers the receiver, starts the background key check and returns true. A later call
        // at T+2 only returns true.
        if (System.currentTimeMillis() <= AutomatedCollectionManager.getArchiveThresholdMs(FrameworkState.getContext())) {
            testRunning = false; //reset
        } else {
            if (!testRunning) {
                // The flag is set before the two calls, so a second caller that arrives while they
                // run does not start them again.
                testRunning = true;

                AutomatedCollectionManager.registerDkReceiver(FrameworkState.getContext());

                DeploymentKeyRegistration.checkDeploymentKeyInBackground(
                        FrameworkState.getApplication(), FrameworkState.getDeviceKey(), false, true);
            }

            // Callers treat true as "skip": both test runnables run only when this returns false.
            return true;//past the archive threshold
        }
        return false; //otherwise, go ahead with everything.
    }

    /**
     * Collects the QoS values of a metrics snapshot and inserts them, either by
     * handing a bundle to a DbInsertRunnable or by inserting the row directly.
     *
     * @param result              The results of the QoS test.
     * @param inPassiveMode       A boolean indicating if we are in passive mode.
     * @param useDbSumm           whether to insert through a spawned DbInsertRunnable
     * @return True/False if successful.
     */
    static boolean insertQosData(MetricsSnapshot result, boolean inPassiveMode, boolean useDbSumm) {
        // qosLock is held for the whole build. That includes the direct insert and broadcast, so
        // direct QoS inserts are fully serialized with each other.
        synchronized (qosLock) {
            int connEventId = result.getLevel();

            // Every metric starts at the alternate error code. In passive mode none of them are
            // overwritten, so the stored row carries that code in each threshold and weight field.
            double validCount = TUException.getAltErrorCode();
            double testCountOverride = TUException.getAltErrorCode();

            double threshold = TUException.getAltErrorCode();
            double overrideLink = TUException.getAltErrorCode();
            double qosTimeout = TUException.getAltErrorCode();
            double errorCount = TUException.getAltErrorCode();
            double successCount = TUException.getAltErrorCode();
            double alpha = TUException.getAltErrorCode();
            long r2 = TUException.getAltErrorCode();
            long r3 = TUException.getAltErrorCode();
            double r4 = TUException.getAltErrorCode();
            long r5 = TUException.getAltErrorCode();
            double r6 = TUException.getAltErrorCode();


            // The skip and test codes also start at the alternate error code. They keep it for a
            // ConnectionEnd event, where the block below is skipped.
            int qosV2Skip = TUException.getAltErrorCode();
            int qosV3Skip = TUException.getAltErrorCode();
            int skipQos = TUException.getAltErrorCode();
            int tcCode = TUException.getAltErrorCode();
            int rzErr = TUException.getAltErrorCode();
            int rcErr = TUException.getAltErrorCode();
            int rbErr = TUException.getAltErrorCode();


            // Metrics are copied from the result only outside passive mode. When the result is
            // disabled, validCount and threshold are kept at the alternate error code, while the
            // weights, offsets and limits are still copied.
            if (!inPassiveMode) {
                if (!result.isEnabled()) {
                    threshold = TUException.getAltErrorCode();
                    validCount = TUException.getAltErrorCode();
                } else {
                    validCount = result.getThresholdC();
                    threshold = result.getThresholdB();
                }

                testCountOverride = result.getWeightA();
                overrideLink = result.getWeightB();
                qosTimeout = result.getWeightC();
                errorCount = result.getWeightD();
                successCount = result.getWeightE();
                alpha = result.getWeightF();
                r2 = result.getOffsetA();
                r3 = result.getOffsetB();
                r4 = result.getRatio();
                r5 = result.getLimitB();
                r6 = result.getThresholdA();
            }

            try {
                // Each group of three values is turned into one string by doubleArrayToString.
                // Long offsets are widened to double, and r2 appears first in both tcPctArr and
                // tcLatArr.
                String t1Val = UtilityFunctions.doubleArrayToString(new double[]{
                        successCount,
                        alpha,
                        errorCount
                });
                String o2Arr = UtilityFunctions.doubleArrayToString(new double[]{
                        overrideLink,
                        qosTimeout,
                        testCountOverride
                });
                String tcPctArr = UtilityFunctions.doubleArrayToString(new double[]{
                        r2,
                        r3,
                        r4
                });
                String tcLatArr = UtilityFunctions.doubleArrayToString(new double[]{
                        r2,
                        r5,
                        r6
                });

                String message = result.getSummary();
                // Speed and bearing are taken as a preformatted string from the location service
                // at insert time, not from the result.
                String speedTest = GoogleLocationService.formatSpeedAndBearing();

                // Missing keys in these metrics bundles read as 0 or 0.0, so absent metrics are
                // stored as zero rather than failing.
                Bundle dm = DeviceMetrics.getMemoryMetrics(FrameworkState.getContext());
                Bundle bb = BatteryMonitor.getBatteryBundle();
                Bundle sb = DeviceMetrics.getStorageMetrics(FrameworkState.getContext());

                long freeMem = dm.getLong("MEMORY_FREE");
                double boostVal = FrameworkState.getThreshold();
                double batLev = bb.getDouble("BATTERY_LEVEL");
                // The battery state is read as a long and narrowed to int for the TQ16 column.
                int batStatus = (int) bb.getLong("BATTERY_STATE");
                long freeSpace = sb.getLong("DISK_FREE");
                long rawTx = result.getRetryDelayMs();
                long rawRx = result.getTimeoutMs();
                long txDelta = result.getMinDelayMs();
                long rxDelta = result.getMaxDelayMs();
                // Both byte counts keep the default error code unless a delta can be taken from
                // the stored baseline below.
                long txBytes = TUException.getDefaultErrorCode();
                long rxBytes = TUException.getDefaultErrorCode();

                // If the counter is below the stored base, the base is lowered and txBytes keeps
                // the error code. With base 1000: txDelta 1500 gives txBytes 500, while txDelta
                // 200 moves the base to 200. insertQosRow later moves the base to this row's
                // counter.
                if (txDelta < FrameworkState.getTxBytesBase()) {
                    FrameworkState.setTxBytesBase(txDelta);
                } else {
                    txBytes = txDelta - FrameworkState.getTxBytesBase();
                }

                // Same baseline rule for received bytes, using the separate rx base in
                // FrameworkState.
                if (rxDelta < FrameworkState.getRxBytesBase()) {
                    FrameworkState.setRxBytesBase(rxDelta);
                } else {
                    rxBytes = rxDelta - FrameworkState.getRxBytesBase();
                }


                // no test codes are reported for a connection end
                if (connEventId != EventType.ConnectionEnd.getCode()) {
                    // With connection type 2 and codeA 7 (not the alternate code), the inner test
                    // holds: qosV3Skip gets the default code, qosV2Skip the alternate code, and
                    // codes C to G stay at the alternate code. With type 0, codeA equal to the
                    // alternate code and codeB 5, the outer test fails and both become the default
                    // code.
                    qosV3Skip = result.getCodeB();
                    qosV2Skip = result.getCodeA();
                    // && binds tighter than ||, so this reads "(connection type is neither 0 nor 1) ||
                    // qosV2Skip is not the alt error code || qosV3Skip is the alt error code".
                    // When none of the three holds, the else below sets both skip codes to the
                    // default error code.
                    if (FrameworkState.getConnectionType() != 0 && FrameworkState.getConnectionType() != 1
                            || qosV2Skip != TUException.getAltErrorCode()
                            || qosV3Skip == TUException.getAltErrorCode()) {
                        // A connection type other than 0 or 1 together with a real qosV2Skip keeps no
                        // test codes. qosV3Skip becomes the default error code and qosV2Skip goes
                        // back to the alt error code. In every other case that passes the outer
                        // test, codes C to G are copied from the result.
                        if (FrameworkState.getConnectionType() != 0 && FrameworkState.getConnectionType() != 1
                                && qosV2Skip != TUException.getAltErrorCode()) {
                            qosV3Skip = TUException.getDefaultErrorCode();
                            qosV2Skip = TUException.getAltErrorCode();
                        } else {
                            tcCode = result.getCodeC();
                            rzErr = result.getCodeD();
                            rcErr = result.getCodeE();
                            rbErr = result.getCodeF();
                            skipQos = result.getCodeG();
                        }
                    } else {
                        qosV3Skip = TUException.getDefaultErrorCode();
                        qosV2Skip = TUException.getDefaultErrorCode();
                    }
                }

                // triggerBit, from getMode, goes to the bundle as CID and is passed to
                // insertQosRow as its connection id argument.
                long minCount = result.getSampleCount();
                long maxCount = result.getSampleTotal();
                int triggerBit = result.getMode();

                String prevWeight = result.getRangesA();
                String newWeight = result.getRangesB();
                String optPreExpt = result.getRangesC();
                long creationTime = DeviceIds.getDeviceCreationDate();

                //Determine whether to insert through a spawned task or directly
                if (useDbSumm) {
                    // The spawned path stores the result end time under CD. The direct path
                    // instead records the current time in seconds as the row's local timestamp.
                    String viaService = "QoSData";

                    // Start time, end time, enabled and paused are put under QosKeys names as well
                    // as Q0 and CD. The direct branch passes these same four values to
                    // broadcastQos after its insert.
                    Bundle qosV1Bundle = new Bundle();
                    qosV1Bundle.putString("Function",
                            viaService);
                    qosV1Bundle.putInt("CID", triggerBit);
                    qosV1Bundle.putLong("Q0", result.getStartTimeMs());
                    qosV1Bundle.putDouble("Q1", validCount);
                    qosV1Bundle.putDouble("Q2", threshold);
                    qosV1Bundle.putString("Q3", t1Val);
                    qosV1Bundle.putInt("Q4", qosV2Skip);
                    qosV1Bundle.putInt("Q5", qosV3Skip);
                    qosV1Bundle.putString("Q6", message);
                    qosV1Bundle.putString("T1", o2Arr);
                    qosV1Bundle.putString("T2", tcLatArr);
                    qosV1Bundle.putLong("T3", txDelta);
                    qosV1Bundle.putLong("T4", rawTx);
                    qosV1Bundle.putLong("T5", rxDelta);
                    qosV1Bundle.putLong("T6", rawRx);
                    qosV1Bundle.putString("T10", tcPctArr);
                    qosV1Bundle.putLong("CD", result.getEndTimeMs());
                    qosV1Bundle.putString("TQ11", speedTest);
                    qosV1Bundle.putLong("TQ13", freeMem);
                    qosV1Bundle.putDouble("TQ14", boostVal);
                    qosV1Bundle.putDouble("TQ15", batLev);
                    qosV1Bundle.putInt("TQ16", batStatus);
                    qosV1Bundle.putLong("TQ17", freeSpace);
                    qosV1Bundle.putLong("TQ18", txBytes);
                    qosV1Bundle.putLong("TQ19", rxBytes);
                    qosV1Bundle.putInt("TQ20", tcCode);
                    qosV1Bundle.putInt("TQ21", rzErr);
                    qosV1Bundle.putInt("TQ22", rcErr);
                    qosV1Bundle.putInt("TQ23", rbErr);
                    qosV1Bundle.putInt("TQ24", skipQos);
                    qosV1Bundle.putLong("TQ25", minCount);
                    qosV1Bundle.putLong("TQ26", maxCount);
                    qosV1Bundle.putInt("TQ27", connEventId);
                    qosV1Bundle.putString("TQ29", prevWeight);
                    qosV1Bundle.putString("TQ30", newWeight);
                    qosV1Bundle.putString("TQ31", optPreExpt);
                    qosV1Bundle.putLong(QosKeys.getStartTimeKey(), result.getStartTimeMs());
                    qosV1Bundle.putLong(QosKeys.getEndTimeKey(), result.getEndTimeMs());
                    qosV1Bundle.putBoolean(QosKeys.getEnabledKey(), result.isEnabled());
                    qosV1Bundle.putBoolean(QosKeys.getPausedKey(), result.isPaused());
                    qosV1Bundle.putLong("TQ28", creationTime);
                    qosV1Bundle.putBoolean("IN_PASSIVE_MODE", inPassiveMode);
                    // Here the result reflects only whether the executor accepted the task. This
                    // is the only path in the method that can return false.
                    return spawnInsertTask(new DbInsertRunnable(qosV1Bundle));
                } else {
                    // The row is inserted synchronously while qosLock is held.
                    long tsRecorded = UtilityFunctions.millisToRoundedSeconds(System.currentTimeMillis());

                    // The Bundle returned by insertQosRow is discarded, so a dropped or failed row
                    // still lets this method continue to the broadcast.
                    insertQosRow(triggerBit, result.getStartTimeMs(), validCount, threshold,
                            t1Val, qosV2Skip, qosV3Skip, message,
                            o2Arr, tcLatArr, txDelta, rawTx,
                            rxDelta, rawRx, tcPctArr,
                            tsRecorded, speedTest,
                            freeMem, boostVal, batLev, batStatus, freeSpace,
                            txBytes, rxBytes, tcCode, rzErr, rcErr, rbErr,
                            skipQos, minCount, maxCount, connEventId,
                            creationTime, prevWeight, newWeight, optPreExpt, inPassiveMode
                    );

                    // The broadcast runs whatever insertQosRow reported, but it is skipped when an
                    // exception is thrown earlier in the try block.
                    DbInsertRunnable.broadcastQos(result.getStartTimeMs(), result.getEndTimeMs(), result.isEnabled(), result.isPaused());
                }
            } catch (Exception e) {
                // Exceptions from metric reads, string building or the direct insert are logged
                // here, and control falls through to return true.
                SdkLogController.logException(LOG_TAG, "Could not insert QOS row", e);
            }
            return true;
        }
    }

    /**
     * Validates the connection ID for the trigger and inserts a row in the QoS table.
     */
    static Bundle insertQosRow(int connId, long machineDetectionCode,
                               double ctsFlag, double qos13V5,
                               String qosWeights, int mdExtra,
                               int q15, String flags, String t1,
                               String t2, long t3, long rawTx,
                               long rxDelta, long rawRx, String t10,
                               long tsLocal, String speedTest,
                               long freeMem, double boostVal,
                               double batLev, int batStatus,
                               long freeSpace, long txBytes, long rxBytes,
                               int tcCode, int rzErr, int rcErr,
                               int rbErr, int skipQos,
                               long minCount, long maxCount,
                               int connEventId, long creationTime,
                               String prevWeight, String newWeight, String optPreExpt,
                               boolean inPassiveMode) {
        // Rows that fail the sanity filter or connection validation are dropped with Success false
        // and a MESSAGE. No row is written and the byte baselines are left unchanged.
        Bundle results = new Bundle();
        synchronized (qosRowLock) {
            // isInsertAllowed receives the start time and the event code. When it refuses, the
            // method returns before connection validation runs.
            boolean testAllowed = AutomatedCollectionManager.isInsertAllowed(machineDetectionCode, connEventId);

            if (!testAllowed) {
                String message = "QOS DROPPED - Failed to pass sanity filter - Trigger: " + String.valueOf(connEventId);
                SdkLogController.logError(LOG_TAG, message);
                results.putBoolean("Success", false);
                results.putString("MESSAGE", message);
                return results;
            }
            //link connections for other DB inserts
            if (connEventId == EventType.ConnectionEnd.getCode()
                    || connEventId == EventType.ExportStart.getCode()) {
                //quick caller validation
                long connStart = ConditionChecker.getConnectionColumn(connId, "C5");

                // For ConnectionEnd and ExportStart, the given id is kept only if its stored C5
                // column equals this start time. For example, id 12 with C5 1700 and start 1700
                // stays 12, while C5 1650 makes it -1.
                if (connStart != machineDetectionCode) {
                    connId = -1;
                }
            } else if (connEventId == EventType.ConnectionChange.getCode()
                    || connEventId == EventType.LocationChange.getCode()) {
                // Connection and location changes always look up the record with the passive flag
                // false, whatever inPassiveMode is.
                connId = AutomatedCollectionManager.findConnectionRecord(machineDetectionCode, connId, false);
            } else {
                // Other events look up the record using the caller's passive mode flag.
                connId = AutomatedCollectionManager.findConnectionRecord(machineDetectionCode, connId, inPassiveMode);
            }
            //end conn id validation

            if (connId != -1) {
                String message;
                boolean wasSuccessful;

                // For OnStop, getWindowIndex is called with the start time and its return value is
                // not used here.
                if (connEventId == EventType.OnStop.getCode()) {
                    DbUtilities.getWindowIndex(machineDetectionCode);
                }
                // The baselines are set to this row's counters before the insert. They therefore
                // move even if building or inserting the row then throws, and the next
                // insertQosData subtracts from them.
                FrameworkState.setTxBytesBase(t3);
                FrameworkState.setRxBytesBase(rxDelta);

                try {
                    ContentValues values = QoSTable.buildValues(connId, machineDetectionCode, ctsFlag, qos13V5,
                            qosWeights, mdExtra, q15,
                            flags, t1, t2,
                            t3, rawTx,
                            rxDelta, rawRx, t10, tsLocal,
                            speedTest, freeMem, boostVal, batLev,
                            batStatus, freeSpace, txBytes, rxBytes,
                            tcCode, rzErr, rcErr,
                            rbErr, skipQos, minCount,
                            maxCount, connEventId, creationTime,
                            prevWeight, newWeight, optPreExpt);

                    // The id returned by insertRow is not checked, so SUCCESS is reported unless
                    // buildValues or insertRow throws.
                    TNDatabaseHelper.insertRow(values, QoSTable.tableName,
                            "TNAT_DBTABLE_QoS");

                    message = "SUCCESS";
                    wasSuccessful = true;

                } catch (Exception e) {
                    SdkLogController.logException(LOG_TAG, "Could not insert QoS items into DB", e);
                    message = "FAILED";
                    wasSuccessful = false;
                }
                results.putBoolean("Success", wasSuccessful);
                results.putString("MESSAGE", message);
            } else {
                // A failed connection lookup is logged only at debug level, unlike the sanity
                // filter drop, which is logged as an error.
                String message = "QOS DROPPED - FAILED to validate connection ID - Trigger: " + String.valueOf(connEventId);
                SdkLogController.logDebug(LOG_TAG, message);
                results.putBoolean("Success", false);
                results.putString("MESSAGE", message);
            }

        }
        return results;
    }

    /**
     * Inserts a row in the WiFi Area Table.
     *
     * @param results  the Bundle of Results from the current scan
     * @param locTag   the location tag for inserting the scan
     * @param fixTime  the created time for inserting the scan
     * @return a Bundle describing the result.
     */
    static Bundle insertWifiScanResults(Bundle results, String locTag, long fixTime) {
        // wifiLock serializes scan inserts. The returned bundle may lack Success, which
        // Bundle.getBoolean reads as false.
        Bundle returnData = new Bundle();
        synchronized (wifiLock) {
            try {
                // The instance exists only to reach the non-static insertWifiVisibility.
                InsertDataHelper dbHelper = new InsertDataHelper();

                ArrayList<ScanResult> scanResults = results.getParcelableArrayList("ScanResults");

                // A null or empty list writes nothing and sets only MESSAGE, leaving Success
                // unset.
                if (scanResults != null && scanResults.size() != 0) {
                    boolean wasInserted = dbHelper.insertWifiVisibility(scanResults, fixTime,
                            locTag);
                    if (wasInserted) {
                        returnData.putBoolean("Success", true);
                        returnData.putString("MESSAGE", "Wifi Data Inserted");
                    } else {
                        returnData.putBoolean("Success", false);
                        returnData.putString("MESSAGE", "Could not input wifi data into DB");
                    }
                } else {
                    returnData.putString("MESSAGE", "No Access Points Detected");
                }

            } catch (Exception e) {
                SdkLogController.logException(LOG_TAG, "Error sending data to Asyc for Wifi insertion.", e);

                // Here MESSAGE is left unset. Callers get Success false and no text.
                returnData.putBoolean("Success", false);
            }
        }
        return returnData;
    }

    /**
     * Validates the connection ID and inserts or updates the app data usage rows for it.
     *
     * @param currentTime  the time the test was started
     * @param connIdx        current connection id
     * @param passiveMode  the boolean that marks passive mode
     * @param eventId      the current ET_enum
     * @return a Bundle describing the result.
     */
    static Bundle insertAppDataUsageRows(long currentTime, int connIdx, boolean passiveMode, int eventId) {
        // Validates the connection, then inserts or updates one usage row per tracked app for that
        // connection, while holding appDataUsageLock.
        synchronized (appDataUsageLock) {
            Bundle results = new Bundle();

            // connId stays -1 unless validation produces an id, and -1 drops the whole insert.
            int connId = -1;

            if (eventId == EventType.ConnectionEnd.getCode()) {
                //quick caller validation
                long connStart = ConditionChecker.getConnectionColumn(connIdx, "C5");
                // For ConnectionEnd the id is accepted only when its C5 column equals currentTime
                // exactly. Unlike insertQosRow, ExportStart is not in this branch.
                if (connStart == currentTime) {
                    connId = connIdx;
                }
            } else if (eventId == EventType.ConnectionChange.getCode()) {
                // Only ConnectionChange forces the passive flag false here; LocationChange uses
                // the caller's flag.
                connId = AutomatedCollectionManager.findConnectionRecord(currentTime, connIdx, false);
            } else {
                connId = AutomatedCollectionManager.findConnectionRecord(currentTime, connIdx, passiveMode);
            }
            //end conn id validation

            if (connId != -1) {

                boolean wasSuccessful;
                String message;
                List<Object> topThree;
                // The app list is built from the current network stats settings: dynamic tests,
                // included system apps and the number of apps to track.
                topThree = InstalledAppUsage.getTopUsage(
                        FrameworkState.getContext(),
                        FrameworkState.getNetworkStats().dynamicTestsEnabled,
                        FrameworkState.getNetworkStats().systemAppsToInclude,
                        FrameworkState.getNetworkStats().numberOfApplicationsToTrack);

                // A null list gives Success false with the "Android O+" message and writes no
                // rows.
                if (topThree != null) {
                    try {

                        // dupeChecker maps app labels to existing row indexes for this connection.
                        // A label found with index 4 updates row 4; an absent label reads as -1
                        // and gets a new row.
                        Bundle dupeChecker = AppDataUsageRowBuilder.buildIndexBundle(connId);
                        for (Object usage : topThree) {
                            // Each element is cast to TestTimings. A failed cast or insert throws
                            // into the catch, which reports FAILED, and rows written before it
                            // remain.
                            TestTimings ai = (TestTimings) usage;
                            ContentValues values = AppDataUsageRowBuilder.buildValues(
                                    currentTime,
                                    connId,
                                    ai.getName(),
                                    ai.getLabel(),
                                    ai.getStartDelta(),
                                    ai.getEndDelta(),
                                    ai.getInitialStart(),
                                    ai.getInitialEnd(),
                                    ai.getAppUptimeDelta(),
                                    ai.getTotalAppUptime(),
                                    ai.getStartMarker(),
                                    ai.getEndMarker());
                            int mapIdx = dupeChecker.getInt(ai.getLabel(), -1);
                            if (mapIdx == -1) {
                                //insert
                                TNDatabaseHelper.insertRow(values,
                                        AppDataUsageRowBuilder.TABLE,
                                        "TNAT_DBTABLE_AppDataUsage");
                            } else {
                                AppDataUsageRowBuilder.updateRow(values, mapIdx);
                            }
                            // Above API 25 each processed label is added to the ignored packages
                            // collection after its row is written.
                            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
                                InstalledAppUsage.getIgnoredPackages().add(ai.getLabel());
                            }
                        }
                        wasSuccessful = true;
                        message = "SUCCESS";
                    } catch (Exception e) {
                        wasSuccessful = false;
                        message = "FAILED";
                        SdkLogController.logException(LOG_TAG, "Could not insert Application Data Usage items into DB", e);
                    }
                } else {
                    wasSuccessful = false;
                    message = "Android O+ - insert skipped.";
                }
                results.putBoolean("Success", wasSuccessful);
                results.putString("MESSAGE", message);
            } else {
                // connId is always -1 in this branch. The message reports the rejected value, not
                // the caller's connIdx.
                String message = "ADU insert DROPPED for connection ID: " + connId;
                SdkLogController.logInfo(LOG_TAG, message);
                results.putBoolean("Success", false);
                results.putString("MESSAGE", message);
            }
            return results;
        }
    }


    /**
     * Requests an app data usage insert, either through a spawned DbInsertRunnable
     * or by inserting the rows directly.
     *
     * @param eventTime         the SCTS milliseconds.
     * @param connId            the current connection id
     * @param qos19Flag         whether to insert through a spawned DbInsertRunnable
     * @param isPassive         whether we are in passive mode
     * @param connectionChange  the trigger event code
     * @return True/False if successful.
     */
    static boolean requestAppDataUsage(long eventTime, int connId, boolean qos19Flag, boolean isPassive, int connectionChange) {
        // appDataUsageRequestLock is held while a task is queued or, in the direct case, while
        // insertAppDataUsageRows runs under its own lock.
        synchronized (appDataUsageRequestLock) {
            // An event time of 0 is replaced with the current time in rounded seconds, before
            // either branch uses it.
            if (eventTime == 0) {
                eventTime = UtilityFunctions.millisToRoundedSeconds(System.currentTimeMillis());
            }

            if (qos19Flag) {
                SdkLogController.logDebug(LOG_TAG, "*** Requesting ADU Insertion ***");

                String viaService = "ApplicationDataUsage";
                Bundle appDataUsageV1Bundle = new Bundle();
                appDataUsageV1Bundle.putString("Function",
                        viaService);
                // The keys reuse names from the QoS bundle: CD for the time, CID for the
                // connection id and TQ27 for the event code.
                appDataUsageV1Bundle.putLong("CD", eventTime);
                appDataUsageV1Bundle.putInt("CID", connId);
                appDataUsageV1Bundle.putBoolean("IN_PASSIVE_MODE",
                        isPassive);
                appDataUsageV1Bundle.putInt("TQ27", connectionChange);
                return spawnInsertTask(new DbInsertRunnable(appDataUsageV1Bundle));
            } else {
                // The result bundle is ignored, so the direct path always returns true.
                insertAppDataUsageRows(eventTime, connId, isPassive, connectionChange);
                return true;
            }
        }
    }


    /*
     * Queues a throughput test or a server response test, or writes a passive
     * QoS entry when neither is due.
     */
    boolean runQosTest(boolean useGetRequest, int triggerId, long eventTimeMs
            , Bundle extras) {
        // Queues at most one task per call, while holding throughputQueueLock. The order is: a
        // throughput test when a GET request is wanted and one is due, then a server response test
        // when one is due, otherwise a passive entry.
        synchronized (throughputQueueLock) {
            TestParams testToRun = null;
            try {

                // Without useGetRequest no throughput test is considered, and control goes to the
                // server response check.
                if (useGetRequest) {
                    //pick a random test
                    if (NetworkFilter.isTimeDue(
                            FrameworkState.getContext(),
                            UtilityFunctions.millisToRoundedSeconds(eventTimeMs), true)) {
                        // pickRandomTest may still return null, which sends control to the server
                        // response branch.
                        testToRun = pickRandomTest();
                    }
                }

                if (testToRun != null) {
                    SdkLogController.logDebug(LOG_TAG, "Adding to Queue: Throughput test at time: " +
                            System.currentTimeMillis());
                    // Only the queuing happens under the lock. The test runs later on the queue
                    // and checks the time window and quotas itself.
                    NetworkQueueController.addToQueue(new ThroughputTestTask(triggerId, eventTimeMs, testToRun, extras), "THROUGHPUT_TEST");
                } else {
                    //get the server test config:
                    TestParams serverSideTest = ConfigurationContainer.buildCurrentConfiguration();
                    // The last argument is false here, while the throughput due check passes true.
                    if (NetworkFilter.isDueForTest(serverSideTest, FrameworkState.getContext(),
                            UtilityFunctions.millisToRoundedSeconds(eventTimeMs), false)) {
                        SdkLogController.logDebug(LOG_TAG, "Adding to Queue: Server Response test at time: " +
                                System.currentTimeMillis());
                        NetworkQueueController.addToQueue(new ServerResponseTestTask(triggerId, eventTimeMs, serverSideTest, extras),
                                "SERVER_RESPONSE_TEST");
                    } else {
                        //no test is due, write out a passive entry instead.
                        int cId = AutomatedCollectionManager.getConnectionId();
                        AutomatedCollectionManager.insertPassiveTest(eventTimeMs, false, true, EventType.fromCode(triggerId)
                                , false, cId, extras);
                    }
                }
            } catch (Exception e) {
                SdkLogController.logException(LOG_TAG, "Error occurred while doing QoS with. Had_TP?: " + String.valueOf(useGetRequest), e);
                // Any exception, including from queuing or from the passive insert, is logged and
                // reported as false.
                return false;
            }
            return true;
        }
    }

    /**
     * Each list is copied into a new HashMap, so the removals in pickRandomTest never alter
     * FrameworkState's lists. The TestParams objects themselves are shared.
     */
    private static Map<String, List<TestParams>> copyTestMap(Map<String, List<TestParams>> src) {
        Map<String, List<TestParams>> dest = new HashMap<>();
        for (Map.Entry<String, List<TestParams>> me : src.entrySet()) {
            dest.put(me.getKey(), new ArrayList<>(me.getValue()));
        }
        return dest;
    }

    private TestParams pickRandomTest() {
        try {
            // A null or empty config map is rebuilt from the stored full config and the current
            // configuration before selection.
            if (FrameworkState.getConfigByKey() == null || FrameworkState.getConfigByKey().isEmpty()) {
                //create a new config dictionary...
                FrameworkState.setConfigByKey(
                        ConfigurationContainer.parsePackageConfigurations(
                                QoSTestPreferences.getFullConfig(
                                        FrameworkState.getContext(),
                                       null),
                                ConfigurationContainer.buildCurrentConfiguration()));
            }
            if (FrameworkState.getConfigByKey() != null && !FrameworkState.getConfigByKey().isEmpty()) {
                // Each pass picks a random remaining key and walks its tests. Every ineligible
                // test is removed, and so is the key once its list empties, so each pass either
                // returns or removes one key. For keys A and B, two passes try both.
                Map<String, List<TestParams>> shrinkingConfigs = copyTestMap(FrameworkState.getConfigByKey());

                int index = 0;
                // The bound is the original key count, which the one-key-per-pass removal makes
                // sufficient to try every key once.
                while (index < FrameworkState.getConfigByKey().size()) {
                    index++;

                    //pick random index from remaining

                    int randomIndex = new Random().nextInt(shrinkingConfigs.size());
                    // Keys are listed after the random index is drawn, and the index is bounded by
                    // the current map size.
                    List<String> allKeys = new ArrayList<>(shrinkingConfigs.keySet());
                    if (allKeys.isEmpty()) {
                        return null;
                    }
                    String au = allKeys.get(randomIndex);
                    // The loop walks a copy so that removing from the live list does not shift the
                    // indexes being iterated.
                    List<TestParams> testList = new ArrayList<>(shrinkingConfigs.get(au));

                    //return the first eligible test
                    for (int x = 0; x < testList.size(); x++) {
                        if (isTestEligible(testList.get(x))) {
                            return testList.get(x);
                        } else {
                            // Removal uses equals on TestParams, so it removes the first matching
                            // entry from the key's working list.
                            shrinkingConfigs.get(au).remove(testList.get(x));
                            //if no more objs left, wipe out key.
                            if (shrinkingConfigs.get(au).size() == 0) {
                                shrinkingConfigs.remove(au);
                            }
                        }
                    }
                }

            }
            // Reached when the map stays empty after the rebuild or when no key has an eligible
            // test.
            return null;
        } catch (Exception q) {
            // Any exception, including one from an eligibility check, is logged at debug level and
            // makes the method return null.
            SdkLogController.logDebug(LOG_TAG, "Error trying to find a random test: " + q.getMessage());
            return null;
        }
    }

    private boolean isTestEligible(TestParams tp) {
        // All conditions must hold: the device is on mobile or Wi-Fi, the test passes the network
        // and location filters, its interval has elapsed, and quota is available. Short-circuit
        // evaluation means the quota checks run only after the earlier conditions pass.
        return (ConnectionInformation.isOnMobile(FrameworkState.getContext()) ||
                ConnectionInformation.isOnWifi(FrameworkState.getContext())) &&
                NetworkFilter.passesNetworkFilter(tp) &&
                UtilityFunctions.isLocationInFilter(
                        UtilityFunctions.parseLocationFilter(tp.getIds()), true, null)
                &&
                DataQuotaLimiter.isIntervalElapsed(FrameworkState.getContext(),
                        UtilityFunctions.millisToRoundedSeconds(System.currentTimeMillis()), tp) &&
                DataQuotaLimiter.isQuotaAvailable(FrameworkState.getContext(), tp);
    }

    /**
     * Inserts up to 10 rows in WifiVisibilityTable.
     *
     * @param results  the current results of the scan
     * @param cts_s    the CTS_s
     * @param locTag   and the location tag for the scan
     */
    private boolean insertWifiVisibility(List<ScanResult> results, long cts_s, String locTag) {
        boolean wifiVisInserted;
        try {

            // The row count is capped at 10: 25 scan results give 10 rows and 3 give 3. Rows
            // follow the order of the scan list.
            int max = 10;
            int size = results.size();
            if (size < 10) {
                max = size;
            }

            // An exception part-way through leaves the earlier rows written and makes the method
            // return false.
            for (int i = 0; i < max; i++) {
                ScanResult curr = results.get(i);
                ContentValues values = WifiVisibilityTable.buildValues(cts_s,
                        curr.BSSID, curr.SSID, curr.level, curr.frequency,
                        locTag, curr.capabilities);
                // The id returned by each insertRow is not checked, so a database error that
                // returns -1 still counts as inserted.
                TNDatabaseHelper.insertRow(values, WifiVisibilityTable.tableName,
                        "TNAT_DBTABLE_WifiVisibility");
            }
            wifiVisInserted = true;

        } catch (Exception e) {
            SdkLogController.logException(LOG_TAG, "Could not insert Wifi items into DB", e);

            wifiVisInserted = false;
        }
        return wifiVisInserted;
    }


    /**
     * Hands the insert task to the DB executor.
     *
     * @param spawnedThread must be of DbInsertRunnable type
     * @return True/False if successful
     */
    protected static boolean spawnInsertTask(DbInsertRunnable spawnedThread) {
        // true means only that Executor.execute accepted the runnable. The insert itself runs
        // later on the DB executor, and its outcome is not reported back.
        boolean returnCode = false;
        try {
            // A rejection, such as RejectedExecutionException from a shut-down executor, is caught
            // and turned into false.
            FrameworkState.getDbExecutor().execute(spawnedThread);
            returnCode = true;
        } catch (Exception e) {
            SdkLogController.logException(LOG_TAG, "Error while spawning thread - ES.", e);

            returnCode = false;
        }

        return returnCode;
    }

    /**
     * Runnable that runs a queued throughput test.
     */
    protected static class ThroughputTestTask implements Runnable {
        /**
         * The defaults are replaced by the constructor, whose first argument is stored as
         * triggerId.
         */
        int triggerId = -1;
        long eventTimeMs = 0L;
        TestParams test = null;
        Bundle extras = null;

        ThroughputTestTask(int connId, long eventTimeMs,TestParams test,Bundle extras){
            this.triggerId =connId;
            this.eventTimeMs =eventTimeMs;
            this.test =test;
            this.extras =extras;
        }

        /**
         * The test runs only if it is non-null and checkTestWindow returns false. That call may
         * register the receiver and start the key check. OnStart and ConnectionChange triggers
         * also need eventTimeMs of at least the last seen time: event 100 with last seen 150 is
         * skipped, while a LocationChange trigger runs regardless.
         */
        @Override
        public void run() {
            //skip when past the archive threshold, or for onStart/connection change with an old event time.
            if (test != null && !InsertDataHelper.checkTestWindow()
                    && (triggerId != EventType.OnStart.getCode() && triggerId != EventType.ConnectionChange.getCode()
                    || eventTimeMs >= FrameworkState.getLastSeenTime())) {
                try {

                    //check quotas:
                    int connIndex = AutomatedCollectionManager.getConnectionId();

                    // The quota is checked for the connection type parsed from getTypeIndex. A
                    // non-numeric value throws NumberFormatException, which reaches the generic
                    // catch.
                    if (QuotaGate.checkQuotaForConfig(
                            FrameworkState.getContext(),
                            ConnectionTypes.fromCode(Integer.parseInt(test.getTypeIndex())))) {
                        // The last test time is recorded before the pause check, so it is updated
                        // even when collection is paused and no test runs.
                        QoSTestPreferences.setLastTestTime(FrameworkState.getContext()
                                , test.getDeviceId(), UtilityFunctions.millisToRoundedSeconds(System.currentTimeMillis()));
                        if (!TestConfiguration.isCollectionPaused()) {
                            ThroughputRunner.runThroughput(test, connIndex, triggerId, extras);
                        }
                    } else {
                        // When the quota is refused, the quota is updated for this test and a
                        // passive entry is written in its place, using the connection id read
                        // before the check.
                        DataQuotaLimiter.updateQuota(FrameworkState.getContext(), test);
                        //quota failed, write out a passive entry instead.

                        AutomatedCollectionManager.insertPassiveTest(eventTimeMs, false, true, EventType.fromCode(triggerId)
                                , false, connIndex, extras);
                    }
                } catch (TUException e) {
                    // The three catches only log with different labels. None of them writes a
                    // passive entry or requeues the test.
                    SdkLogController.logException(LOG_TAG, " throughput test error1 ", e);

                } catch (InterruptedException e) {
                    SdkLogController.logException(LOG_TAG, " throughput test error2 ", e);
                } catch (Exception t) {
                    SdkLogController.logException(LOG_TAG, " throughput test error3 ", t);
                }
            }
        }

    }

    /**
     * Runnable that runs a queued server response test.
     */
    protected static class ServerResponseTestTask implements Runnable {
        /**
         * Filled only by the constructor. testToRun may be null, which makes run do nothing.
         */
        int triggerId = -1;
        long eventTimeMs = 0L;
        TestParams testToRun = null;
        Bundle extras = null;

        /**
         * Creates a server response test task.
         *
         */
        ServerResponseTestTask(int eventType, long eventTimeInMs, TestParams test, Bundle extrasPassed) {
            triggerId = eventType;
            eventTimeMs = eventTimeInMs;
            testToRun = test;
            extras = extrasPassed;
        }


        @Override
        public void run() {
            // The connection id passed to the test defaults to 1 and is replaced by the last
            // connection table record id when that id is non-zero.
            int lastId = 1;
            try {
                //skip when past the archive threshold, or for onStart/connection change with an old event time.
                if (testToRun != null && !InsertDataHelper.checkTestWindow()
                        && (triggerId != EventType.OnStart.getCode() && triggerId != EventType.ConnectionChange.getCode()
                        || eventTimeMs >= FrameworkState.getLastSeenTime())) {
                    // The last record is read inside the same guard as the test, so skipped runs
                    // never query the database.
                    int lastRecordId = DatabaseUtils.getLastRecordId(FrameworkState.getDatabase(), DbTables.CONNECTION_TABLE);
                    if (lastRecordId != 0) {
                        lastId = lastRecordId;
                    }
                    // Packet count and size are parsed from strings for the data quota check. A
                    // refusal writes a passive entry instead of running the test.
                    if (!QuotaGate.checkDataQuota(
                            FrameworkState.getContext(), Integer.parseInt(testToRun.getPacketCount()),
                            Integer.parseInt(testToRun.getPacketSize()))) {
                        // The connection id is read only in the refusal branch, for the passive
                        // entry.
                        int cId = AutomatedCollectionManager.getConnectionId();

                        AutomatedCollectionManager.insertPassiveTest(eventTimeMs, false, true, EventType.fromCode(triggerId)
                                , false
                                , cId, extras);
                    } else if (!TestConfiguration.isCollectionPaused()) {
                        // Runs only when the quota passes and collection is not paused. When
                        // paused, nothing is written.
                        ThroughputRunner.runServerResponse(testToRun
                                , lastId, triggerId, extras);
                    }
                }
            } catch (TUException e) {
                // Errors are only logged, with a label for each exception type, and no passive
                // entry is written.
                SdkLogController.logException(LOG_TAG, " server Response Runnable error1 ", e);
            } catch (InterruptedException e) {
                SdkLogController.logException(LOG_TAG, " server Response Runnable error2 ", e);
            } catch (Exception t) {
                SdkLogController.logException(LOG_TAG, " server Response Runnable error3 ", t);
            }
        }

    }

}
