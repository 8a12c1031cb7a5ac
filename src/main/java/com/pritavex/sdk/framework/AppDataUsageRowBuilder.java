/*
 * Builds, looks up, rewrites and clears rows of the app data usage table, one row per label and
 * connection id. buildValues maps its twelve arguments onto the ADU0 to ADU11 columns.
 * buildIndexBundle reads back the row id stored under each label of one connection, and updateRow
 * rewrites a row by that _id. Each database step first takes the shared database from
 * FrameworkState and skips the work when it is null. reset clears the in-memory usage counters and
 * then empties the table, and a location rejection ends in that same reset.
 */
package com.pritavex.sdk.framework;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

/**
 * The AppDataUsage table: one row per app label and connection.
 */
final class AppDataUsageRowBuilder {

    /**
     * Log tag for the failed index query; its text is the same as the table name.
     */
    private static final String TAG = "TNAT_DBTABLE_AppDataUsage";

    static final String TABLE = DbTables.APP_DATA_USAGE_TABLE;

    /**
     * DbTables builds the table from these same constants. Because that uses CREATE TABLE IF NOT
     * EXISTS, renaming a column here only takes effect in a newly created database.
     */
    static final String COL_TIME = "ADU0";
    static final String COL_CONN_ID = "ADU1";
    static final String COL_NAME = "ADU2";
    static final String COL_LABEL = "ADU3";
    static final String COL_START_DELTA = "ADU4";
    static final String COL_END_DELTA = "ADU5";
    static final String COL_INITIAL_START = "ADU6";
    static final String COL_INITIAL_END = "ADU7";
    static final String COL_UPTIME_DELTA = "ADU8";
    static final String COL_TOTAL_UPTIME = "ADU9";
    static final String COL_START_MARKER = "ADU10";
    static final String COL_END_MARKER = "ADU11";

    private AppDataUsageRowBuilder() {
    }

    /**
     * Puts each argument under its column in argument order. Ints and longs are stored as numbers
     * and the two strings as given; a null name or label becomes SQL NULL.
     */
    static ContentValues buildValues(long time, int connId, String name, String label, long startDelta,
                                     long endDelta, long initialStart, long initialEnd, long uptimeDelta,
                                     long totalUptime, long startMarker, long endMarker) {
        ContentValues values = new ContentValues();
        values.put(COL_TIME, time);
        values.put(COL_CONN_ID, connId);
        values.put(COL_NAME, name);
        values.put(COL_LABEL, label);
        values.put(COL_START_DELTA, startDelta);
        values.put(COL_END_DELTA, endDelta);
        values.put(COL_INITIAL_START, initialStart);
        values.put(COL_INITIAL_END, initialEnd);
        values.put(COL_UPTIME_DELTA, uptimeDelta);
        values.put(COL_TOTAL_UPTIME, totalUptime);
        values.put(COL_START_MARKER, startMarker);
        values.put(COL_END_MARKER, endMarker);
        return values;
    }

    /**
     * The row id of each label already stored for the connection, keyed by label.
     */
    static Bundle buildIndexBundle(int connId) {
        // Returned empty, never null, when the database is missing or the query throws, so a label
        // lookup on it simply finds nothing.
        Bundle index = new Bundle();
        SQLiteDatabase db = FrameworkState.getDatabase();
        if (db == null) {
            return index;
        }
        Cursor cursor = null;
        try {
            // Reads only the row id (cursor column 0) and the label (column 1), filtered on the
            // connection id, which is bound as text.
            cursor = db.query(TABLE, new String[]{"_id", COL_LABEL}, COL_CONN_ID + " = ?",
                    new String[]{String.valueOf(connId)}, null, null, null);
            while (cursor.moveToNext()) {
                // If two rows share a label, the one read later overwrites the key, so one row id
                // per label survives.
                index.putInt(cursor.getString(1), cursor.getInt(0));
            }
        } catch (Exception e) {
            SdkLogController.logException(TAG, "Could not index app data usage rows", e);
        } finally {
            // Runs after success and after a caught exception alike, so the cursor is released
            // either way.
            DbUtilities.closeCursor(cursor);
        }
        return index;
    }

    static void updateRow(ContentValues values, int rowId) {
        SQLiteDatabase db = FrameworkState.getDatabase();
        if (db != null) {
            // Rewrites only the columns present in values. An _id that matches no row updates
            // nothing and raises no error; unlike the index query, an exception here is not
            // caught.
            db.update(TABLE, values, "_id = ?", new String[]{String.valueOf(rowId)});
        }
    }

    /**
     * Drops the stored usage rows and the usage counted so far.
     */
    static void reset() {
        // The counters are cleared first, so they are reset even when no database is open.
        InstalledAppUsage.reset();
        SQLiteDatabase db = FrameworkState.getDatabase();
        if (db != null) {
            DatabaseUtils.deleteTableRows(db, TABLE);
        }
    }

    /**
     * Usage collected where the location filter does not allow it is dropped.
     */
    static void onLocationRejected() {
        reset();
    }
}
