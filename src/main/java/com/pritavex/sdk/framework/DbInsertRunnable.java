/*
 * Writes one collected record, described by a Bundle, to the SDK database on whatever thread runs
 * it. The "Function" entry picks the insert: WiFi scan results, a connection row, a QoS row or
 * application data usage, each handed to InsertDataHelper. Before inserting, the record is dropped
 * when FrameworkState reports upload or polling in progress, or when the database is over its size
 * limit. The helper's result Bundle goes to notifyResult, which posts a task to TaskExecutor. For
 * a successful connection insert, that task copies connection fields into FrameworkState, and it
 * chooses whether AutomatedCollectionManager restarts, and with which event.
 */
package com.pritavex.sdk.framework;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

final class DbInsertRunnable implements Runnable
{
    /**
     * Log tag shared by run, notifyResult and broadcastQos.
     */
    private static final String TAG = "TNAT_DB_InsertRunnable";

    /**
     * Input record supplied at construction; run only reads it.
     */
    Bundle  bundle;

    /**
     * Keeps the caller's Bundle reference as is, so later changes the caller makes to it are seen
     * when run executes.
     */
    protected DbInsertRunnable(Bundle bdl)
    {
        bundle = bdl;
    }

    @Override
    public final void run()
    {
        // Any exception below is logged and swallowed, so notifyResult is not reached and no
        // restart is scheduled for that record.
        try
        {
            SQLiteDatabase db = FrameworkState.getDatabase();
            // With no database this returns after logging, without notifyResult or
            // resumeCollection.
            if (db == null)
            {
                SdkLogController.logDebug(TAG, "DB instance null. DB insert aborted.");
            }
            else
            {
                // Branches below match this name with contains, so a null name skips every branch
                // and falls to the unknown case.
                String functionName = bundle.getString("Function");
                Bundle resultBundle = new Bundle();

                // Check if data collected should be thrown away due to midExport or midArchive
                boolean midExport = FrameworkState.isUploadEnabled();
                boolean midArchive = FrameworkState.isPollingEnabled();
                // An ExportStart QoS event ignores the upload flag so it is still stored, but the
                // polling flag can still discard it.
                if (functionName != null && functionName.contains("QoSData"))
                {
                    // Do not listen to the midExport var if it's an ExportStart event
                    int eventType = bundle.getInt("TQ27");
                    if (eventType == EventType.ExportStart.getCode())
                    {
                        midExport = false;
                    }
                }
                // Discard path: notifyResult(null) does nothing, so no restart logic runs; only
                // resumeCollection is called.
                if (midExport || midArchive)
                {
                    // Do not save data
                    String logDebug = "Mid export, not inserting " + functionName
                        + " record because of: midExport= " + midExport + " midArchive= " + midArchive;
                    // Only connection records clear the data collection active flag when
                    // discarded.
                    if (functionName != null && functionName.contains("ConnectionData"))
                    {
                        FrameworkState.setDataCollectionActive(false);
                    }
                    SdkLogController.logDebug(TAG, logDebug);
                    notifyResult(null);
                    AutomatedCollectionManager.resumeCollection();
                }
                else
                {
                    // True means the "TNData" database exceeded its limit; the record is not
                    // written and a cleanup is flagged in preferences instead.
                    boolean databaseSizeExceeded =
                        DatabaseUtils.checkDatabaseSize(FrameworkState.getContext(), "TNData");
                    if (databaseSizeExceeded)
                    {
                        if (functionName != null && functionName.contains("ConnectionData"))
                        {
                            DbUtilities.getWindowIndex(bundle.getLong("C4"));
                        }

                        FrameworkState.setDataCollectionActive(false);
                        PreferenceStore.setDbCleanupPending(FrameworkState.getContext(), true);

                        AutomatedCollectionManager.resumeCollection();

                        // The empty result has no Function, FROM_START_CONN or
                        // FROM_CONNECTIVITY_RECEIVER, so the posted task only logs "null: null"
                        // and restarts nothing.
                        notifyResult(resultBundle);
                        return;
                    }

                    // Route to the insert matching the name of the function that called us
                    if (functionName != null && functionName.contains("ScanResultReceiver"))
                    {
                        // WiFi AP data
                        SdkLogController.logDebug(TAG, "*** DB INSERT - wifi AP ***");
                        // Location and scan end time come from the bundle and are passed alongside
                        // it to the WiFi insert.
                        String location = bundle.getString("Location");
                        long scanEndTimeUtc = bundle.getLong("TimeStamp");
                        resultBundle = InsertDataHelper.insertWifiScanResults(bundle, location, scanEndTimeUtc);
                    }
                    else if (functionName != null && functionName.contains("ConnectionData"))
                    {
                        // Connectivity change event or new initial connection
                        boolean isFromBeginning = bundle.getBoolean("FROM_START_CONN");
                        boolean fromConnectivityReceiver =
                            bundle.getBoolean("FROM_CONNECTIVITY_RECEIVER");
                        SdkLogController.logDebug(TAG, "*** DB INSERT - CONN data ***");

                        int connectionType = bundle.getInt("C0");
                        int radioType = bundle.getInt("C1");
                        String networkId = bundle
                            .getString("C3");

                        long sctsMillis =
                            bundle.getLong("SCTSMILLISECONDS");
                        long connectivityChangeTime =
                            bundle.getLong("C4");

                        int cellId = bundle.getInt("C6");
                        int lac = bundle.getInt("C7");
                        String ssid = bundle
                            .getString("C8");

                        String bssid = bundle
                            .getString("C9");
                        long connectionStartTime =
                            bundle.getLong("T11");
                        long connectionEndTime =
                            bundle.getLong("T12");
                        int signalLevel =
                            bundle.getInt("TC15");
                        int signalQuality =
                            bundle.getInt("TC16");
                        int dataState =
                            bundle.getInt("TC17");
                        int serviceState =
                            bundle.getInt("TC18");

                        int networkGeneration =
                            bundle.getInt("TC19");
                        int frequency =
                            bundle.getInt("TC20");
                        int pci =
                            bundle.getInt("TC21");

                        // A connectivity change failing ConditionChecker returns early without
                        // resumeCollection or clearing the data collection flag; its result lacks
                        // the FROM flags, so notifyResult only logs it.
                        if (isFromBeginning == false)
                        {
                            boolean isValid = ConditionChecker.checkConditions(bundle);
                            if (!isValid)
                            {
                                resultBundle.putBoolean("Success", false);
                                resultBundle.putString("MESSAGE",
                                    "Conditions For Connection insert failed");
                                resultBundle.putString("Function", functionName);
                                notifyResult(resultBundle);
                                return;
                            }

                            DbUtilities.getWindowIndex(connectivityChangeTime);
                        }
                        else
                        {
                            AutomatedCollectionManager.isConnectionRecordValid();
                        }

                        resultBundle = InsertDataHelper.insertConnection(
                            connectionType, radioType, networkId,
                            connectivityChangeTime, 0L, cellId, lac,
                            ssid, bssid,
                            connectionStartTime, connectionEndTime,
                            signalLevel, signalQuality,
                            dataState, serviceState,
                            networkGeneration, frequency,
                            pci);

                        // Values needed when the insert result is handled
                        resultBundle.putBoolean("FROM_CONNECTIVITY_RECEIVER",
                            fromConnectivityReceiver);
                        resultBundle.putBoolean("FROM_START_CONN",
                            isFromBeginning);
                        resultBundle.putLong("SCTSMILLISECONDS",
                            sctsMillis);
                        resultBundle.putInt("C1", radioType);
                        resultBundle.putInt("TC15",
                            signalLevel);
                        resultBundle.putInt("TC16",
                            signalQuality);
                        resultBundle.putInt("C0", connectionType);
                        resultBundle.putString("C9",
                            bssid);
                        // For example, signal level -80 and quality 20 give "-80|20", stored under "TC15TC16".
                        String signalPair =
                            String.format("%d|%d", signalLevel, signalQuality);
                        resultBundle.putString("TC15TC16", signalPair);

                        // A CONN_ID of -1 from the helper triggers the row-count fallback; for
                        // example, 5 rows give connId 5, and an empty table gives 1.
                        int connId = resultBundle.getInt("CONN_ID");
                        if (connId == -1)
                        {
                            // Fall back to the row count of the connection table, or 1 if it is empty
                            connId = DatabaseUtils.getRowCount(db, DbTables.CONNECTION_TABLE);
                            if (connId == 0)
                            {
                                connId = 1;
                            }
                        }
                        // The resolved connection id is cached in FrameworkState before the result
                        // is sent.
                        FrameworkState.setCachedStatus(connId);

                        // In the result, C6 holds the previous connection id rather than the cell
                        // id read from the input; connId 7 stores 6.
                        resultBundle.putInt("C6", connId - 1);

                        // A later connection closes the previous one with a ConnectionEnd passive
                        // test at sctsMillis; connId 1 has no earlier row, so it is skipped.
                        if (!isFromBeginning && connId != 1)
                        {
                            AutomatedCollectionManager.insertPassiveTest(sctsMillis, false,
                                true, EventType.ConnectionEnd, false, connId - 1, null);
                        }

                        // When network stats are enabled, reset runs before buildUsageMap, which
                        // reads dynamicTestsEnabled and systemAppsToInclude from the same network
                        // stats object.
                        if (FrameworkState.getNetworkStats().enabled)
                        {
                            InstalledAppUsage.reset();
                            InstalledAppUsage.buildUsageMap(FrameworkState.getContext(),
                                FrameworkState.getNetworkStats().dynamicTestsEnabled,
                                FrameworkState.getNetworkStats().systemAppsToInclude);
                        }

                        // Resume Collection
                        AutomatedCollectionManager.resumeCollection();
                        // Only the connection branch clears the data collection active flag after
                        // a successful path; the QoS, WiFi and usage branches leave it unchanged.
                        FrameworkState.setDataCollectionActive(false);
                    }
                    else if (functionName != null && functionName.contains("QoSData"))
                    {
                        SdkLogController.logDebug(TAG, "*** DB INSERT - QOS data for:"
                            + bundle.getInt("TQ27")
                            + "***");
                        // polled QOS data
                        resultBundle = InsertDataHelper.insertQosRow(bundle.getInt("CID"),
                            bundle.getLong("Q0"), bundle.getDouble("Q1"), bundle.getDouble("Q2"),
                            bundle.getString("Q3"), bundle.getInt("Q4"), bundle.getInt("Q5"),
                            bundle.getString("Q6"), bundle.getString("T1"), bundle.getString("T2"),
                            bundle.getLong("T3"), bundle.getLong("T4"), bundle.getLong("T5"),
                            bundle.getLong("T6"), bundle.getString("T10"),
                            UtilityFunctions.millisToRoundedSeconds(System.currentTimeMillis()),
                            bundle.getString("TQ11"), bundle.getLong("TQ13"),
                            bundle.getDouble("TQ14"), bundle.getDouble("TQ15"), bundle.getInt("TQ16"),
                            bundle.getLong("TQ17"), bundle.getLong("TQ18"), bundle.getLong("TQ19"),
                            bundle.getInt("TQ20"), bundle.getInt("TQ21"), bundle.getInt("TQ22"),
                            bundle.getInt("TQ23"), bundle.getInt("TQ24"), bundle.getLong("TQ25"),
                            bundle.getLong("TQ26"), bundle.getInt("TQ27"), bundle.getLong("TQ28"),
                            bundle.getString("TQ29"), bundle.getString("TQ30"), bundle.getString("TQ31"),
                            bundle.getBoolean("IN_PASSIVE_MODE"));

                        // The four values under the QosKeys start, end, enabled and paused keys
                        // are forwarded to broadcastQos in that order, whatever the insert result
                        // was.
                        broadcastQos(bundle.getLong(QosKeys.getStartTimeKey()),
                            bundle.getLong(QosKeys.getEndTimeKey()),
                            bundle.getBoolean(QosKeys.getEnabledKey()),
                            bundle.getBoolean(QosKeys.getPausedKey()));
                    }
                    else if (functionName != null && functionName.contains("ApplicationDataUsage"))
                    {
                        // Application data usage
                        SdkLogController.logDebug(TAG, "*** DB INSERT - ADU data ***");
                        long cd = bundle.getLong("CD");
                        int connId = bundle.getInt("CID");
                        boolean inPassiveMode = bundle
                            .getBoolean("IN_PASSIVE_MODE");
                        // TQ27 carries the event type here too, as in the QoS branch, and is
                        // passed to the usage insert.
                        int eventType = bundle.getInt("TQ27");

                        resultBundle = InsertDataHelper
                            .insertAppDataUsageRows(cd, connId, inPassiveMode, eventType);
                    }
                    else
                    {
                        // Unknown or null function names still reach notifyResult below, with
                        // Success false and no other fields.
                        String errString = "*** SKIP DB INSERT ERROR = "
                            + "UNKNOWN ***" + functionName;
                        SdkLogController.logDebug(TAG, errString);
                        resultBundle.putBoolean("Success", false);
                    }

                    // Function is set last so it holds the caller's name even when the helper's
                    // Bundle lacks it; the posted task uses it to recognise connection results.
                    resultBundle.putString("Function", functionName);
                    notifyResult(resultBundle);
                }
            }
        }
        catch (Exception e)
        {
            SdkLogController.logException(TAG, "Error during DB Insert.", e);
        }
    }

    /**
     * A null result is ignored. Otherwise the work runs later on TaskExecutor, so run can return
     * before FrameworkState is updated or collection restarts.
     */
    protected final void notifyResult(final Bundle result)
    {
        if (result != null)
        {
            TaskExecutor.execute(new Runnable()
            {
                @Override
                public void run()
                {
                    String func = result.getString("Function");
                    StringBuilder logDebug = new StringBuilder();
                    logDebug.append(" *** DB INSERT DONE: ");
                    logDebug.append(func + ": ");
                    logDebug.append(result.getString("MESSAGE"));
                    logDebug.append(" ***");
                    SdkLogController.logDebug(TAG, logDebug.toString());

                    // This test needs an exact "ConnectionData" and Success true, while run routes
                    // on contains; a failed or differently named insert leaves FrameworkState
                    // untouched.
                    if (result.getBoolean("Success", false)
                        && func != null && func.equals("ConnectionData"))
                    {
                        // FrameworkState receives the following values: C0 as connection type, C9
                        // (the BSSID) as state label, the "level|quality" pair as state detail,
                        // and C1 as radio type; TC15 becomes the start timeout and TC16 the end
                        // timeout.
                        FrameworkState.setConnectionType(result.getInt("C0"));
                        FrameworkState.setStateLabel(
                            result.getString("C9"));
                        FrameworkState.setStateDetail(result.getString("TC15TC16"));
                        FrameworkState.setRadioType(result.getInt("C1"));
                        FrameworkState.setStartTimeout(result.getInt("TC15"));
                        FrameworkState.setEndTimeout(result.getInt("TC16"));
                    }

                    // Restart order: an initial connection restarts with OnStart. Otherwise, the
                    // first connection row from the connectivity receiver restarts with OnExport.
                    // Otherwise, a connectivity change restarts only when the QoS test on
                    // connectivity change is enabled (throughputTestEnabled).
                    boolean initialStartRestart =
                        result.getBoolean("FROM_START_CONN", false);
                    if (initialStartRestart)
                    {
                        AutomatedCollectionManager.resetAndRestart(EventType.OnStart,
                            result.getLong("SCTSMILLISECONDS"));
                    }
                    else
                    {
                        // CONN_ID defaults to -1 when absent. For example, a receiver result with
                        // CONN_ID 1 restarts with OnExport, while one with CONN_ID 4 restarts with
                        // ConnectionChange only when throughputTestEnabled is set. Without the
                        // receiver flag, nothing restarts.
                        int connId = result.getInt("CONN_ID", -1);
                        if (connId == 1
                            && result.getBoolean("FROM_CONNECTIVITY_RECEIVER", false))
                        {
                            AutomatedCollectionManager.resetAndRestart(
                                EventType.OnExport,
                                result.getLong("SCTSMILLISECONDS"));
                        }
                        else if (FrameworkState.getNetworkStats().throughputTestEnabled
                            && result.getBoolean("FROM_CONNECTIVITY_RECEIVER",
                            false))
                        {
                            AutomatedCollectionManager.resetAndRestart(
                                EventType.ConnectionChange,
                                result.getLong("SCTSMILLISECONDS"));
                        }
                    }
                }
            });
        }
    }

    /**
     * Sends the four values as Intent extras, in argument order, under the QosKeys start time, end
     * time, enabled and paused keys, with the QosKeys data action. The parameter names do not
     * change which key each value gets.
     */
    static void broadcastQos(long cwBasedSpeed, long ccBasedSpeed, boolean midExport, boolean midArchive)
    {
        SdkLogController.logDebug(TAG, "broadcast new QOS data ");
        Intent intent = new Intent();
        intent.setAction(QosKeys.dataPassedAction());
        intent.putExtra(QosKeys.getStartTimeKey(), cwBasedSpeed);
        intent.putExtra(QosKeys.getEndTimeKey(), ccBasedSpeed);
        intent.putExtra(QosKeys.getEnabledKey(), midExport);
        intent.putExtra(QosKeys.getPausedKey(), midArchive);
        // The broadcast goes through LocalBroadcaster using the FrameworkState context, so only
        // receivers registered with that broadcaster get it.
        LocalBroadcaster.getInstance(FrameworkState.getContext()).sendBroadcast(intent);
    }
}
