package com.pritavex.sdk.framework;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

/**
 * Utility methods for clearing and reading the SDK database, and for checking
 * its size against the configured thresholds.
 */
class DatabaseUtils {

    private static final String logTag = "TUDBUtilityFunctions";

    /**
     * Min warning threshold
     */
    private static final long minWarningThreshold = 5 * 1024 * 1024;
    /**
     * Min max threshold
     */
    private static final long minMaxThreshold = 8 * 1024 * 1024;

    /**
     * Max warning threshold
     */
    private static final long maxWarningThreshold = minWarningThreshold * 2;
    /**
     * Max max threshold
     */
    private static final long maxMaxThreshold = minMaxThreshold * 2;

    /**
     * Set once the soft-limit broadcast is sent, so checkDatabaseSize sends it only once. It stays
     * set until setThresholdWarningSent(false) is called. The soft threshold can range from 5 MiB
     * (5,242,880 bytes) to 10 MiB, and the hard threshold from 8 MiB to 16 MiB.
     */
    private static boolean thresholdWarningSent = false;

    /**
     * Warning threshold
     */
    private static long warningThreshold = minWarningThreshold;

    /**
     * Max (hard) threshold
     */
    private static long maxThreshold = minMaxThreshold;

    /**
     * Clear tables of all of its data, specify whether of not to reset primary
     * key
     * 
     * @param db
     *            The current instance of the database.
     * @param resetPrimaryKey
     *            Whether or not to reset all of the primary key. If TRUE, the
     *            primary key is reset, if FALSE, these values are left where
     *            they are.
     */
    protected static void clearTables(SQLiteDatabase db, boolean resetPrimaryKey) {
        // Declared outside the try so the finally block can close the cursor on every path.
        Cursor cur = null;

        // When requested, sqlite_sequence is emptied before the loop, so tables declared with
        // AUTOINCREMENT restart their keys from 1 on the next insert.
        try {
            // get all table names
            String query = "SELECT name FROM sqlite_master WHERE type='table'";

            // set position
            cur = db.rawQuery(query, null);

            // if specified, reset the primary key for autogenerate table
            if (resetPrimaryKey) {
                // delete the auto increment
                db.delete("sqlite_sequence", null, null);
            }

            // An empty name list makes moveToFirst return false, and nothing is deleted.
            if (cur.moveToFirst()) {
                while (true) {
                    if (cur.isAfterLast())
                        break;

                    String name = cur.getString(0);
                    // android_metadata and sqlite_sequence are skipped; sqlite_sequence is only
                    // emptied when resetPrimaryKey is set. Rows are removed but every table and
                    // its schema stay.
                    if (!(name.equals("android_metadata")) && !(name.equals("sqlite_sequence")))
                        // delete records, don't delete table
                        db.delete(name, null, null);
                    cur.moveToNext();
                }
            }
        } catch (Exception ex) {
            // A failure stops the loop, so tables after the failing one keep their rows. The error
            // is only logged and never reaches the caller.
            LoggerRegistry.logToSink(LogLevel.ERROR.maxCode, logTag, "Clear DB failed: "
                            + ex.getMessage(), ex);
        } finally {
            // The close has its own try so a failing close cannot escape the finally block.
            if (cur != null && !cur.isClosed()) {
                try {
                    cur.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Deletes the last row from a given table.
     * 
     * @param db
     *            instance of the database
     * @param tableName
     *            name of the table
     * @param primaryKeyColumnName
     *            the name of the unique key for the table
     * @return True if the row was deleted, false otherwise.
     */
    protected static boolean deleteLastTableRow(SQLiteDatabase db, String tableName,
            String primaryKeyColumnName) {
        boolean result = false;
        // MAX() on an empty table yields NULL, which matches no row, so the method returns false.
        // The table and column names go into the SQL unquoted and must be plain identifiers.
        try {
            // create delete statement
            String deleteStatement = primaryKeyColumnName + " = (SELECT MAX( " +
                    primaryKeyColumnName + ")" + " FROM " + tableName + ")";

            // exec tables delete
            int success = db.delete(tableName, deleteStatement, null);
            if (success > 0)
                result = true;
        } catch (Exception ex) {
            LoggerRegistry.logToSink(LogLevel.ERROR.maxCode, logTag,
                    "Delete Last Table Row failed: " + ex.getMessage(), ex);
        }
        // False both when nothing matched and when the delete threw.
        return result;
    }

    /**
     * Delete all rows from a table.
     * 
     * @param db
     *            instance of the database
     * @param tableName
     *            name of the table
     * @return True if any rows were deleted, false otherwise.
     */
    protected static boolean deleteTableRows(SQLiteDatabase db, String tableName) {
        boolean result = false;

        try {
            // A null db returns false without logging. The "1" where clause makes delete return
            // the number of rows removed.
            if (db != null) {
                // create delete statement, basically deletes where 1 is (as
                // long as there's a table, 1 will equal 1)
                String deleteStatement = "1";

                // exec tables delete
                int success = db.delete(tableName, deleteStatement, null);
                if (success > 0)
                    result = true;
            }
        } catch (Exception ex) {
            LoggerRegistry.logToSink(LogLevel.ERROR.maxCode, logTag,
                    "Delete table rows failed: " + ex.getMessage(), ex);
        }
        return result;
    }

    /**
     * Check if the database is empty. First checks if the minimum number of
     * tables are present. If they are, checks if the tables contain any rows.
     * 
     * @return 0 for not empty, 1 for empty, -1 for error, -2 for not enough
     *         tables
     */
    protected static int isDatabaseEmpty(SQLiteDatabase db) {
        // Result codes: 0 means some table has rows, 1 means all are empty, -1 means an error, and
        // -2 means fewer than 3 tables.
        int isEmpty = 0;
        Cursor cur = null;
        try {
            // get all table names
            cur = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table'", null);
            // The count includes android_metadata and sqlite_sequence, so a database with only one
            // table of its own can fall below 3.
            if (cur == null || cur.getCount() < 3) {
                LoggerRegistry.logToSink(LogLevel.WARNING.maxCode,
                        logTag,
                        "DB contains: less than 3 tables but should have 7 tables.", null);
                isEmpty = -2;
                return isEmpty;
            }

            if (cur.moveToFirst()) {
                while (!cur.isAfterLast()) {
                    String name = cur.getString(0);
                    if (!(name.equals("android_metadata")) && !(name.equals("sqlite_sequence"))) {
                        // Returns 0 at the first table with rows. getRowCount returns 0 on a
                        // failed count, so such a table is treated as empty.
                        if (getRowCount(db, name) > 0)
                            return isEmpty;
                    }
                    cur.moveToNext();
                }
                // Reached only after every table other than the two system ones reported no rows.
                isEmpty = 1;
            } else
                isEmpty = -1;
        } catch (Exception ex) {
            LoggerRegistry.logToSink(LogLevel.WARNING.maxCode, logTag,
                    "Is DB Empty query failed: " + ex.getMessage(), ex);
            isEmpty = -1;
        } finally {
            if (cur != null && !cur.isClosed()) {
                cur.close();
            }
        }
        return isEmpty;
    }

    /**
     * Get the data from a table. Uses _Id ordering
     * 
     * @param db
     *            The database instance
     * @param tableName
     *            the table to query from
     * @return the cursor of all of the data in a table.
     */
    protected static Cursor getAllTableData(SQLiteDatabase db, String tableName) {
        Cursor cur = null;
        StringBuilder qSB = new StringBuilder();
        // The table must have an _id column. On failure this returns null. On success the caller
        // owns the cursor and must close it.
        qSB.append("SELECT ").append(tableName).append(".* FROM ").append(tableName)
                .append(" ORDER BY _id");
        String query = qSB.toString();

        // set position
        try {
            cur = db.rawQuery(query, null);
        } catch (SQLException ex) {
            LoggerRegistry.logToSink(LogLevel.WARNING.minCode, logTag,
                    "Get all data from table failed:1 " + ex.getMessage(), ex);
        } catch (Exception ex) {
            LoggerRegistry.logToSink(LogLevel.WARNING.minCode, logTag,
                    "Get all data from table failed:2 " + ex.getMessage(), ex);
        }
        return cur;
    }

    /**
     * Get the string data of the column names for a given table.
     * 
     * @param db
     *            the database instance.
     * @param tableName
     *            the table to query from.
     * @return the string array of column names.
     */
    protected static String[] getColumnNames(SQLiteDatabase db, String tableName) {
        String[] colLabels = null;
        Cursor cur = null;
        try {
            // LIMIT 1 keeps the query small. Column names come from the statement itself, so they
            // are returned even when the table has no rows.
            cur = db.rawQuery("SELECT * FROM " + tableName + " LIMIT 1", null);
            colLabels = cur.getColumnNames();
        } catch (Exception ex) {
            LoggerRegistry.logToSink(LogLevel.ERROR.minCode, logTag,
                    "Get column names failed: " + ex.getMessage(), ex);
        } finally {
            if (cur != null && !cur.isClosed()) {
                cur.close();
            }
        }
        return colLabels;
    }

    /**
     * Get the last Row
     * 
     * @param db
     *            the database instance
     * @param tableName
     *            the table to query from
     * 
     * @return id of the last row in the given table, -1 if an error occured or
     *         no records
     */
    protected static int getLastRecordId(SQLiteDatabase db, String tableName) {
        Cursor cur = null;
        String selectQuery = "SELECT MAX(_id) FROM " + tableName;
        int rowId = -1;
        try {
            cur = db.rawQuery(selectQuery, null);
            if (cur != null && cur.moveToNext()) {
                rowId = cur.getInt(0);
            }
        } catch (Exception ex) {
            LoggerRegistry.logToSink(LogLevel.WARNING.maxCode, logTag,
                    "Get Last Record from table failed: " + tableName + " msg:"
                            + ex.getMessage(), ex);
        } finally {
            if (cur != null && !cur.isClosed()) {
                cur.close();
            }
        }
        return rowId;
    }

    /**
     * Count the rows in a given table
     * 
     * @param db
     *            The current instance of the database.
     * @param tablename
     *            The table to query from.
     * @return An integer representing the number of records currently in the
     *         table, 0 if there was an error doing the count
     */
    protected static int getRowCount(SQLiteDatabase db, String tablename) {
        // A failed count returns 0, the same value an empty table gives.
        String countQuery = "SELECT COUNT(*) FROM " + tablename;
        int recordCount = 0;

        Cursor cursor = null;

        try {
            cursor = db.rawQuery(countQuery, null);

            if (cursor != null && cursor.moveToNext()) {
                recordCount = cursor.getInt(0);
            }
        } catch (Exception ex) {
            LoggerRegistry.logToSink(LogLevel.WARNING.maxCode, logTag,
                    "Get Total count from table " + tablename + " failed: "
                            + ex.getMessage(), ex);
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return recordCount;
    }

    /**
     * Get the max Id in the given table
     * 
     * @param db
     *            instance of the database
     * @param tableName
     *            the table to query from
     * @return The max id, -1 on error
     */
    protected static int getMaxId(SQLiteDatabase db, String tableName) {
        Cursor cursor = null;
        int count = -1;
        String qSql = "SELECT MAX(_id) FROM " + tableName;
        try {
            cursor = db.rawQuery(qSql, null);
            if (cursor.moveToFirst()) {
                count = cursor.getInt(0);
            }
        } catch (Exception ex) {
            LoggerRegistry.logToSink(LogLevel.ERROR.minCode, logTag,
                    "Get Total count based on ID from table " + tableName + " failed: ", ex);
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return count;
    }

    /**
     * Get a cursor for records between two ID's. Uses _Id search
     * 
     * @param db
     *            The database instance
     * @param tableName
     *            the table to query from
     * @param startId
     *            The Minimum _Id value to search from in the given table
     * @param endId
     *            The Maximum _Id value to search from in the given table
     * @return the cursor of data between the two _Id values given
     */
    protected static Cursor getCursorForIdRange(SQLiteDatabase db, String tableName, int startId,
            int endId) {
        Cursor cur = null;
        StringBuilder qSB = new StringBuilder();
        // BETWEEN includes both ends: startId 5 and endId 7 return ids 5, 6 and 7. When startId is
        // greater than endId, the result is empty. The caller must close the returned cursor.
        qSB.append("SELECT ").append(tableName).append(".* FROM ").append(tableName)
                .append(" WHERE _id BETWEEN ").append(startId).append(" AND ").append(endId)
                .append("  ORDER BY _id");
        String query = qSB.toString();

        // set position
        try {
            cur = db.rawQuery(query, null);
        } catch (SQLException ex) {

            LoggerRegistry.logToSink(LogLevel.ERROR.minCode, logTag,
                    "Get cursor for table " + tableName + " failed: " + ex.getMessage(), ex);
        } catch (Exception ex) {
            LoggerRegistry.logToSink(LogLevel.ERROR.minCode, logTag,
                    "Get cursor for table " + tableName + " failed: " + ex.getMessage(), ex);
        }
        return cur;
    }

    /**
     * Read all of the rows from a designated Cursor
     * 
     * @param cur
     *            The cursor to iterate through and retrieve all items from
     * @return Returns a 2-Dimensional string array of the data contained in the
     *         cursor, indexed by row first and column second. Null if the
     *         cursor is empty.
     */
    protected static String[][] readAllRows(Cursor cur) {
        String[][] results = null;
        try {
            // This method always closes the cursor, even on success, so callers must not use it
            // afterwards. An empty cursor gives null rather than a zero-length array.
            if (cur.moveToFirst()) {
                int colCount = cur.getColumnCount();
                int rowCount = cur.getCount();
                // The array is sized from getCount before reading. Every column is read with
                // getString, whatever its stored type.
                results = new String[rowCount][colCount];
                for (int curRow = 0; curRow < rowCount; curRow++) {
                    for (int curCol = 0; curCol < colCount; curCol++) {
                        String val = cur.getString(curCol);
                        results[curRow][curCol] = val;
                    }
                    cur.moveToNext();
                }
            }
        } catch (Exception ex) {
            LoggerRegistry.logToSink(LogLevel.ERROR.minCode, logTag,
                    "Get cursor data failed: " + ex.getMessage(), ex);
        } finally {
            if (cur != null && !cur.isClosed()) {
                cur.close();
            }
        }
        return results;
    }

    /**
     * Get the size of the database file in bytes.
     * 
     * @param context
     *            The current application context.
     * @param dbName
     *            The name of the database.
     * @return Size of the database in bytes.
     */
    private static long getDatabaseSize(Context context, String dbName) {
        // File.length() returns 0 when the database file does not exist.
        return context.getDatabasePath(dbName).length();
    }

    /**
     * Get whether or not the database sends a broadcast for soft or hard
     * threshold
     * 
     * @param context
     *            The current application context.
     * @param dbName
     *            The name of the database.
     * @return True if the hard threshold has been reached, false otherwise
     */
    protected static boolean checkDatabaseSize(Context context, String dbName) {
        // The size counts the temporary zip as well as the database file. The hard limit is
        // checked first, so a size above both sends only the hard broadcast, and it is sent on
        // every call. With the defaults of 5 MiB and 8 MiB, a total of 6 MiB sends the soft
        // broadcast once and returns false. A total of 9 MiB sends the hard broadcast and returns
        // true.
        long fileSize = UtilityFunctions.getTempZipSize(context) + getDatabaseSize(context, dbName);
        boolean ret = false;
        if (fileSize >= getMaxThreshold()) {
            sendDatabaseSizeBroadcast(context, true);
            ret = true;
        } else if (fileSize >= getWarningThreshold() && !isThresholdWarningSent()) {
            sendDatabaseSizeBroadcast(context, false);
            setThresholdWarningSent(true);
            ret = false;
        }
        return ret;
    }

    private static boolean isThresholdWarningSent() {
        return thresholdWarningSent;
    }

    protected static void setThresholdWarningSent(boolean status) {
        thresholdWarningSent = status;
    }

    /**
     * Send TUDatabaseStoreSize broadcast to specify whether or not the soft or
     * hard store limit has been reached.
     * 
     * @param context
     *            Current application context.
     * @param thresholdReached
     *            Whether or not the current store limit has been reached.
     */
    private static void sendDatabaseSizeBroadcast(Context context, boolean thresholdReached) {

        // create the broadcast intent
        Intent broadCastIntent = new Intent();
        // The extra is true for the hard limit and false for the soft one.
        broadCastIntent.setAction(IntentActions.getDatabaseLimitReached());

        // put the extra value in
        broadCastIntent.putExtra(IntentActions.getSoftOrHard(), thresholdReached);

        // send the broadcast
        LocalBroadcaster.getInstance(context).sendBroadcast(broadCastIntent);
    }

    /**
     * Get warning threshold for when a message will be sent
     * 
     * @return Warning threshold
     */
    protected static long getWarningThreshold() {
        return warningThreshold;
    }

    /**
     * Set the warning threshold
     * 
     * @param threshold
     *            The new threshold
     * 
     * @throws TUException
     *             if below min or above max
     */
    protected static void setWarningThreshold(long threshold) throws TUException {
        // The warning must be between 5 and 10 MiB and no higher than the current hard threshold.
        // For example, with the hard threshold at its default of 8 MiB, a warning of 9 MiB is
        // rejected until the hard threshold is raised first.
        if (threshold < minWarningThreshold || threshold > maxThreshold || threshold > maxWarningThreshold) {
            throw new TUException(
                    "Specified value is below minimum or above maximum threshold. See the Documentation for help.");
        } else {
            warningThreshold = threshold;
        }
    }

    /**
     * Get max threshold
     * 
     * @return Max threshold
     */
    protected static long getMaxThreshold() {
        return maxThreshold;
    }

    /**
     * Set max threshold
     * 
     * @param maxThreshold
     *            New max threshold
     * 
     * @throws TUException
     *             If below minimum or above maximum
     */
    protected static void setMaxThreshold(long maxThreshold) throws TUException {
        // The hard threshold must be between 8 and 16 MiB and not below the current warning. To
        // lower both, lower the warning first; to raise both, raise this one first.
        if (maxThreshold < minMaxThreshold || maxThreshold < warningThreshold || maxThreshold > maxMaxThreshold) {
            throw new TUException(
                    "Specified value is below minimum or above maximum threshold. See the Documentation for help.");
        } else {
            // Qualified with the class name because the parameter hides the field.
            DatabaseUtils.maxThreshold = maxThreshold;
        }
    }

}
