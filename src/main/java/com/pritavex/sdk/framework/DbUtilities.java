package com.pritavex.sdk.framework;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

/**
 * Database utility operations.
 */
class DbUtilities {

    /**
     * Log tag shared by every message from this class.
     */
    private static final String L = "TNAT_DB_UtilityFunctions";

    /**
     * Initializes the database helper and database with the current context.
     *
     * @param logDebug controls log level (true = exception, false = message)
     * @return true if database initialized successfully
     */
    static boolean initializeDatabases(boolean logDebug) {
        // The helper is created once and reused. The writable database is fetched on every call,
        // so a closed connection gets reopened.
        try {
            SdkLogController.logDebug(L, "Initialize databases ");
            if (FrameworkState.getDbHelper() == null) {
                FrameworkState.setDbHelper(TNDatabaseHelper.getInstance(FrameworkState.getContext()));
            }
            SQLiteDatabase db = FrameworkState.getDbHelper().getWritableDatabase();
            FrameworkState.setDatabase(db);
            return true;
        } catch (Exception e) {
            // On failure the previously stored database is left in place and false is returned.
            // logDebug only picks full exception or message-only logging.
            if (logDebug) {
                SdkLogController.logException(L, "Error initializing database-1", e);
            } else {
                SdkLogController.logMessage(L, "Error initializing database-2",
                                            e.getMessage());
            }
            return false;
        }
    }

    /**
     * Returns -1 unless a complete cycle exists.
     */
    static int getWindowIndex(long time) {
        // -1 means no completed cycle; ConditionChecker is asked for a window only after that
        // check passes.
        if (!hasCompletedCycle()) {
            return -1;
        }
        return ConditionChecker.getWindowIndex(time);
    }

    /**
     * Checks whether the cycle info reports success with both timestamps set and ECTS at 0.
     */
    static boolean hasCompletedCycle() {
        boolean completedCycle = false;
        Bundle downloadUploadInfo = ConditionChecker.getCycleInfo();
        // A missing SCTS or ECTS reads as -1 and fails the check. ECTS must be present and exactly
        // 0, so any nonzero ECTS means the cycle is not complete.
        if (downloadUploadInfo.getBoolean("SUCCESS")) {
            long downloadSct = downloadUploadInfo.getLong("SCTS", -1);
            long uploadEct = downloadUploadInfo.getLong("ECTS", -1);
            if (downloadSct != -1 && uploadEct != -1) {
                if (uploadEct == 0) {
                    completedCycle = true;
                }
            }
        }
        return completedCycle;
    }

    static boolean isWithinWindow(long currentTimestamp) {
        return DeviceTable.updateUploadTime(currentTimestamp);
    }

    static boolean isKeyAbsent(String key) {
        // Any count of zero or less, including a negative result, counts as absent.
        return DatabaseUtils.getRowCount(FrameworkState.getDatabase(), key)
                <= 0;
    }

    static boolean putValue(String table, String rowId) {
        return DatabaseUtils.deleteLastTableRow(FrameworkState.getDatabase(), table,
                rowId);
    }

    static boolean resetDatabases() {
        boolean success = true;
        boolean dropFailed;

        // First attempt: open the database and drop every table, keeping the file.
        boolean initialized = initializeDatabases(false);
        if (initialized) {
            // Assume failure until dropAllTables returns, so an exception leads to the file-delete
            // path.
            dropFailed = true;

            try {
                SQLiteDatabase db = FrameworkState.getDatabase();
                // A null database here returns false at once, without the file deletion below.
                if (db == null) return false;
                dropAllTables(db);

                dropFailed = false;
            } catch (Exception e) {
                // Fall through; the database file is deleted below
            }
        } else {
            dropFailed = false;
        }

        // Fallback: delete the database file and discard the helper and connection, so the next
        // initialization starts from a new helper and file.
        if (!initialized || dropFailed) {
            if (FrameworkState.getContext().getDatabasePath("TNData").exists()) {
                // success turns false only if the file exists and deleteDatabase reports failure.
                // In that case no re-creation is tried.
                success = FrameworkState.getContext().deleteDatabase("TNData");
            }

            TNDatabaseHelper.closeInstance();
            FrameworkState.setDbHelper((TNDatabaseHelper) null);
            FrameworkState.setDatabase((SQLiteDatabase) null);
        }

        if (success) {
            // Reopen and create the tables, whether the tables were dropped or the file was
            // deleted.
            if (initializeDatabases(false)) {
                SQLiteDatabase db = FrameworkState.getDatabase();
                if (db == null) return false;
                DbTables.createTables(db);
            } else {
                success = false;
            }
        }

        return success;
    }

    /**
     * Drops all Database Tables
     */
    protected static void dropAllTables(SQLiteDatabase db) {
        // No transaction wraps these drops. If one throws, the earlier tables are already gone and
        // resetDatabases deletes the file instead.
        db.execSQL("DROP TABLE IF EXISTS  " + DbTables.DEVICE_TABLE);
        db.execSQL("DROP TABLE IF EXISTS  " + DbTables.CONNECTION_TABLE);
        db.execSQL("DROP TABLE IF EXISTS  " + DbTables.QOS_TABLE);
        db.execSQL("DROP TABLE IF EXISTS  " + DbTables.WIFI_VISIBILITY_TABLE);
        db.execSQL("DROP TABLE IF EXISTS  " + DbTables.APP_DATA_USAGE_TABLE);
        db.execSQL("DROP TABLE IF EXISTS  " + DbTables.CELL_VISIBILITY_TABLE);
        db.execSQL("DROP TABLE IF EXISTS  " + DbTables.CALL_INFO_TABLE);
        db.execSQL("DROP TABLE IF EXISTS  " + DbTables.APP_PERFORMANCE_TABLE);
        SdkLogController.logDebug(L, "DROPPING TABLES.");
    }

    /**
     * Closes a cursor, logging any exceptions.
     *
     * @param cursor Cursor to close.
     */
    protected static void closeCursor(Cursor cursor) {
        try {
            // Null or already closed cursors are skipped; close errors are logged, never rethrown.
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        } catch (Exception ex) {
            LoggerRegistry
                    .logToSink(LogLevel.DEBUG.minCode, L,
                               "Exception during cursor closure.", ex);
        }
    }

    /**
     * Safely get a String value from a cursor. If the value is NULL or an
     * exception occurs, NULL will be returned.
     *
     * @param cursor Cursor to pull value from.
     * @param index  Index of column to pull from cursor.
     * @return String value, or NULL if something went wrong.
     */
    protected static String getStringSafe(Cursor cursor, int index) {
        try {
            String str = null;
            // Returns null both for SQL NULL and on any error, so callers cannot tell them apart.
            if (!cursor.isNull(index)) {
                str = cursor.getString(index);
            }
            return str;
        } catch (Exception e) {
            SdkLogController.logException(L, "Error retrieving String safe value of cursor", e);
            return null;
        }
    }

    /**
     * Reinitializes if the background service is not allowed or the location checks fail.
     *
     * @param context used for the location filter check.
     * @return true if we had to reinitialize.
     */
    protected static boolean reinitializeIfNeeded(Context context) {
        boolean result;

        // All three checks must pass to skip reinitialization.
        boolean isServiceRunning = FrameworkState.getNetworkStats().isBackgroundServiceAllowed();

        if (isServiceRunning && UtilityFunctions.isCurrentLocationInFilter(context)
                && GoogleLocationService.isLocationFresh()) {
            result = false;
        } else {
            // Usage rows are reset whenever reinitialization happens.
            AppDataUsageRowBuilder.reset();
            // Device ids are refreshed unless the service is allowed but the location is stale.
            if (!isServiceRunning || GoogleLocationService.isLocationFresh()) {
                DeviceIds.refresh(FrameworkState.getContext());
            }
            result = true;
        }

        return result;
    }

    /**
     * Marks the start of an export with an ExportStart row for the connection open now.
     */
    static void prepareForExport(Context context) {
        long time = System.currentTimeMillis();
        int connId = AutomatedCollectionManager.findConnectionRecord(
                UtilityFunctions.millisToRoundedSeconds(time), -1, false);
        if (connId != -1) {
            AutomatedCollectionManager.insertPassiveTest(time, false, true, EventType.ExportStart,
                    false, connId, null);
        }
    }
}
