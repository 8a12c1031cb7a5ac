package com.pritavex.sdk.framework;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

/**
 * The Connection table: one row per connection, C4 its start and C5 its end in epoch seconds
 * (0 while the connection is open).
 */
class ConditionChecker {

    private static final String TAG = "TNAT_DBTABLE_Connection";

    static final String TABLE = DbTables.CONNECTION_TABLE;
    static final String TABLE_NAME = "TNAT_DBTABLE_Connection";

    /**
     * Each argument is put under its column, in the order of the columns C0 to TC21.
     */
    static ContentValues buildValues(int c0, int c1, String c3, long c4, long c5, int c6, int c7,
                                     String c8, String c9, long t11, long t12, int tc15, int tc16,
                                     int tc17, int tc18, int tc19, int tc20, int tc21) {
        ContentValues values = new ContentValues();
        values.put("C0", c0);
        values.put("C1", c1);
        values.put("C3", c3);
        values.put("C4", c4);
        values.put("C5", c5);
        values.put("C6", c6);
        values.put("C7", c7);
        values.put("C8", c8);
        values.put("C9", c9);
        values.put("T11", t11);
        values.put("T12", t12);
        values.put("TC15", tc15);
        values.put("TC16", tc16);
        values.put("TC17", tc17);
        values.put("TC18", tc18);
        values.put("TC19", tc19);
        values.put("TC20", tc20);
        values.put("TC21", tc21);
        return values;
    }

    /**
     * A new connection row may follow the last one only if it does not start before it.
     */
    static boolean checkConditions(Bundle bundle) {
        int lastId = getLastConnectionId();
        if (lastId == -1) {
            return true;
        }
        long lastStart = getConnectionColumn(lastId, "C4");
        return lastStart == TUException.getDefaultErrorCode() || bundle.getLong("C4") >= lastStart;
    }

    /**
     * Ends the open connection at the given time and returns its id, or -1 when none is open.
     */
    static int getWindowIndex(long time) {
        int lastId = getLastConnectionId();
        if (lastId != -1 && hasOpenConnection()
                && endConnectionAt(time) != TUException.getDefaultErrorCode()) {
            return lastId;
        }
        return -1;
    }

    /**
     * SUCCESS, and the start (SCTS) and end (ECTS) of the last connection.
     */
    static Bundle getCycleInfo() {
        Bundle info = new Bundle();
        int lastId = getLastConnectionId();
        long start = lastId == -1 ? TUException.getDefaultErrorCode() : getConnectionColumn(lastId, "C4");
        long end = lastId == -1 ? TUException.getDefaultErrorCode() : getConnectionColumn(lastId, "C5");
        boolean success = start != TUException.getDefaultErrorCode() && end != TUException.getDefaultErrorCode();
        info.putBoolean("SUCCESS", success);
        if (success) {
            info.putLong("SCTS", start);
            info.putLong("ECTS", end);
        }
        return info;
    }

    /**
     * The value of a column of the given connection row, or the default error code when the row
     * or the database is missing.
     */
    static long getConnectionColumn(int connId, String column) {
        long value = TUException.getDefaultErrorCode();
        SQLiteDatabase db = FrameworkState.getDatabase();
        if (db == null) {
            return value;
        }
        Cursor cursor = null;
        try {
            cursor = db.query(TABLE, new String[]{column}, "_id = ?",
                    new String[]{String.valueOf(connId)}, null, null, null);
            if (cursor.moveToFirst()) {
                value = cursor.getLong(0);
            }
        } catch (Exception e) {
            SdkLogController.logException(TAG, "Could not read connection column " + column, e);
        } finally {
            DbUtilities.closeCursor(cursor);
        }
        return value;
    }

    /**
     * The id of the last connection row, -1 when there is none.
     */
    static int getLastConnectionId() {
        SQLiteDatabase db = FrameworkState.getDatabase();
        if (db == null) {
            return -1;
        }
        int id = DatabaseUtils.getLastRecordId(db, TABLE);
        return id <= 0 ? -1 : id;
    }

    /**
     * The start of the last connection, or the default error code when there is none.
     */
    static long getCurrentConnectionStart() {
        int lastId = getLastConnectionId();
        return lastId == -1 ? TUException.getDefaultErrorCode() : getConnectionColumn(lastId, "C4");
    }

    static boolean hasOpenConnection() {
        int lastId = getLastConnectionId();
        return lastId != -1 && getConnectionColumn(lastId, "C5") == 0L;
    }

    /**
     * Sets the end of the last connection; returns the end written, or the default error code
     * when nothing was written.
     */
    static long endConnectionAt(long time) {
        int lastId = getLastConnectionId();
        SQLiteDatabase db = FrameworkState.getDatabase();
        if (lastId == -1 || db == null) {
            return TUException.getDefaultErrorCode();
        }
        try {
            ContentValues values = new ContentValues();
            values.put("C5", time);
            int rows = db.update(TABLE, values, "_id = ?", new String[]{String.valueOf(lastId)});
            return rows > 0 ? time : TUException.getDefaultErrorCode();
        } catch (Exception e) {
            SdkLogController.logException(TAG, "Could not end connection " + lastId, e);
            return TUException.getDefaultErrorCode();
        }
    }

    /**
     * SUCCESS, and the last connection's BSSID, CID, TECH, LAC, PCI and CONN_TYPE as text.
     */
    static Bundle getLastConnectionInfo() {
        Bundle info = new Bundle();
        info.putBoolean("SUCCESS", false);
        int lastId = getLastConnectionId();
        SQLiteDatabase db = FrameworkState.getDatabase();
        if (lastId == -1 || db == null) {
            return info;
        }
        Cursor cursor = null;
        try {
            cursor = db.query(TABLE, new String[]{"C9", "C6", "C1", "C7", "TC21", "C0"}, "_id = ?",
                    new String[]{String.valueOf(lastId)}, null, null, null);
            if (cursor.moveToFirst()) {
                info.putString("BSSID", cursor.getString(0));
                info.putString("CID", cursor.getString(1));
                info.putString("TECH", cursor.getString(2));
                info.putString("LAC", cursor.getString(3));
                info.putString("PCI", cursor.getString(4));
                info.putString("CONN_TYPE", cursor.getString(5));
                info.putBoolean("SUCCESS", true);
            }
        } catch (Exception e) {
            SdkLogController.logException(TAG, "Could not read the last connection", e);
        } finally {
            DbUtilities.closeCursor(cursor);
        }
        return info;
    }
}
