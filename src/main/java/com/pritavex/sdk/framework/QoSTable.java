/*
 * Names the columns of the QoS table, packs one test's results into ContentValues keyed by those
 * names, and reads fields back from the newest row. Each reader first checks the table name with
 * DbUtilities.isKeyAbsent. It then queries the database held by FrameworkState for the single row
 * with the highest _id and parses the text it gets into a number. It falls back to a default when
 * the database is null, the row or column is missing, the value is empty, or any exception is
 * thrown. Cursors are closed in finally blocks through DbUtilities.closeCursor.
 */
package com.pritavex.sdk.framework;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

/** Specifies the structure of the QoS table within the SQLite DB. */
class QoSTable {
    /** Identifier used for logging and error messages. */
    static final String qosTableTag = "TNAT_DBTABLE_QoS";

    /** The ID of the connection. */
    static final String connectionIdColumn = "CID";

    /** The start time of the test. */
    static final String startTimeColumn = "Q0";

    /**
     * In buildValues, Q1 and Q2 receive doubles, Q3 and Q6 receive strings, and Q4 and Q5 receive
     * ints.
     */
    static final String column1 = "Q1";

    static final String column2 = "Q2";

    static final String column3 = "Q3";

    static final String column4 = "Q4";

    static final String column5 = "Q5";

    static final String column6 = "Q6";

    /**
     * T1, T2 and T10 are written as strings, while T3 through T6 are written as longs.
     */
    static final String timeColumn1 = "T1";

    static final String timeColumn2 = "T2";

    static final String timeColumn3 = "T3";

    static final String timeColumn4 = "T4";

    static final String timeColumn5 = "T5";

    static final String timeColumn6 = "T6";

    static final String timeColumn10 = "T10";

    /**
     * TQ11, TQ29, TQ30 and TQ31 hold strings and TQ14 and TQ15 hold doubles; the other TQ columns
     * get the ints or longs typed in the buildValues signature.
     */
    static final String tqColumn11 = "TQ11";

    /**
     * Filled from testDur in buildValues, and read back as the second selected value in
     * getLastTestStartAndConnId.
     */
    static final String durationColumn = "CD";

    static final String tqColumn13 = "TQ13";

    static final String tqColumn14 = "TQ14";

    static final String tqColumn15 = "TQ15";

    static final String tqColumn16 = "TQ16";

    static final String tqColumn17 = "TQ17";

    static final String tqColumn18 = "TQ18";

    static final String tqColumn19 = "TQ19";

    static final String tqColumn20 = "TQ20";

    static final String tqColumn21 = "TQ21";

    static final String tqColumn22 = "TQ22";

    static final String tqColumn23 = "TQ23";

    static final String tqColumn24 = "TQ24";

    static final String tqColumn25 = "TQ25";

    static final String tqColumn26 = "TQ26";

    /** What caused the test to run. */
    static final String tqColumn27 = "TQ27";

    static final String tqColumn28 = "TQ28";

    static final String tqColumn29 = "TQ29";

    static final String tqColumn30 = "TQ30";

    static final String tqColumn31 = "TQ31";

    /** Name of the QoS table. */
    static final String tableName = DbTables.QOS_TABLE;

    /**
     * Builds {@link ContentValues} to be used by SQL commands on
     * {@link #tableName}.
     *
     */
    static ContentValues buildValues(final int connectionId,
            final long startTime, final double q1, final double q2,
            final String q3, final int q4, final int q5, final String q6,
            final String t1, final String t2, final long t3, final long t4,
            final long t5, final long t6, final String t10, final long testDur,
            final String tq11, final long tq13, final double tq14,
            final double tq15, final int tq16, final long tq17,
            final long tq18, final long tq19, final int tq20,
            final int tq21,
            final int tq22,
            final int tq23,
            final int tq24,
            final long tq25,
            final long tq26,
            final int tq27,// what caused this test to run
            final long tq28,
            final String tq29,
            final String tq30,
            final String tq31
                                    ) {
        // Each put keys one argument by its column constant, so the map ends up with one entry per
        // column constant used here; the Java type of each argument picks the put overload and so
        // the stored value type.
        final ContentValues values = new ContentValues();
        values.put(connectionIdColumn, connectionId);
        values.put(startTimeColumn, startTime);
        values.put(column1, q1);
        values.put(column2, q2);
        values.put(column3, q3);
        values.put(column4, q4);
        values.put(column5, q5);
        values.put(column6, q6);
        values.put(timeColumn1, t1);
        values.put(timeColumn2, t2);
        values.put(timeColumn3, t3);
        values.put(timeColumn4, t4);
        values.put(timeColumn5, t5);
        values.put(timeColumn6, t6);
        values.put(timeColumn10, t10);
        values.put(durationColumn, testDur);
        values.put(tqColumn11, tq11);
        values.put(tqColumn13, tq13);
        values.put(tqColumn14, tq14);
        values.put(tqColumn15, tq15);
        values.put(tqColumn16, tq16);
        values.put(tqColumn17, tq17);
        values.put(tqColumn18, tq18);
        values.put(tqColumn19, tq19);
        values.put(tqColumn20, tq20);
        values.put(tqColumn21, tq21);
        values.put(tqColumn22, tq22);
        values.put(tqColumn23, tq23);
        values.put(tqColumn24, tq24);
        values.put(tqColumn25, tq25);
        values.put(tqColumn26, tq26);
        values.put(tqColumn27, tq27);
        values.put(tqColumn28, tq28);
        values.put(tqColumn29, tq29);
        values.put(tqColumn30, tq30);
        values.put(tqColumn31, tq31);
        return values;
    }

    /**
     * @return The starting time of the last test
     */
    static long getLastTestStart() {
        // Declared outside the try so the finally block can reach it; it is still null if the
        // query never ran.
        Cursor cursor = null;
        // The default error code is what the caller gets whenever no start time can be read.
        long startTime = TUException.getDefaultErrorCode();

        // When DbUtilities.isKeyAbsent reports the table name, no query runs.
        if ( !DbUtilities.isKeyAbsent(tableName) ) {
            try {
                // A null database handle skips the query and leaves the default in place.
                final SQLiteDatabase db = FrameworkState.getDatabase();
                String stringQuery;

                if ( db != null ) {
                    // Sorting by _id descending with LIMIT 1 returns only the row with the highest
                    // _id.
                    stringQuery = "Select " + QoSTable.startTimeColumn + " FROM "
                            + tableName + " ORDER BY _id DESC LIMIT 1";

                    // The query has no placeholders, so the selection arguments array is empty.
                    cursor = db.rawQuery(stringQuery, new String[] {});

                    if ( cursor != null && cursor.moveToFirst() ) {
                        final int index = cursor
                                .getColumnIndex(QoSTable.startTimeColumn);

                        // A missing column returns the default early; the finally block still
                        // closes the cursor.
                        if ( index == -1 ) {
                            return startTime;
                        }

                        final String retrievedStartTime = DbUtilities
                                .getStringSafe(cursor, index);

                        // Null or empty text keeps the default, and "1500" yields 1500;
                        // non-numeric text makes parseLong throw, which the catch below logs
                        // before the default is returned.
                        if ( retrievedStartTime != null
                                && !retrievedStartTime.equals("") ) {
                            startTime = Long.parseLong(retrievedStartTime);
                        }
                    }
                }

            } catch ( final Exception e ) {
                // Every failure, parse errors included, is logged and swallowed, so callers only
                // ever see a number.
                SdkLogController.logException(qosTableTag,
                        "Error retrieving start of last qos test", e);
            } finally {
                DbUtilities.closeCursor(cursor);
            }
        }

        return startTime;
    }

    /**
     * @return What triggered the last test.
     */
    static int getLastTestTrigger() {
        Cursor cursor = null;
        // -1 is the fallback here, not the default error code used by the other two readers.
        int trigger = -1;

        if ( !DbUtilities.isKeyAbsent(tableName) ) {
            try {
                final SQLiteDatabase db = FrameworkState.getDatabase();
                String stringQuery;

                if ( db != null ) {
                    stringQuery = "Select " + QoSTable.tqColumn27 + " FROM "
                            + tableName + " ORDER BY _id DESC LIMIT 1";

                    cursor = db.rawQuery(stringQuery, new String[] {});

                    if ( cursor != null && cursor.moveToFirst() ) {
                        final int index = cursor
                                .getColumnIndex(QoSTable.tqColumn27);

                        // Same early return as in getLastTestStart; finally still closes the
                        // cursor.
                        if ( index == -1 ) {
                            return trigger;
                        }

                        // The value is read with cursor.getString directly, not through
                        // DbUtilities.getStringSafe as in getLastTestStart.
                        final String retrievedTrigger = cursor.getString(index);

                        if ( retrievedTrigger != null
                                && !retrievedTrigger.equals("") ) {
                            // Integer.parseInt rejects text such as "3.0" or values beyond int
                            // range; that throws into the catch and leaves -1.
                            trigger = Integer.parseInt(retrievedTrigger);
                        }
                    }
                }

            } catch ( final Exception e ) {
                SdkLogController.logException(qosTableTag,
                        "Error retrieving the last qos test trigger", e);
            } finally {
                DbUtilities.closeCursor(cursor);
            }
        }

        return trigger;
    }

    /**
     * @return The starting time and connection ID of the last test
     */
    static Bundle getLastTestStartAndConnId() {
        Cursor cursor = null;
        // Each branch below puts both keys, so callers can read CID and CD from the bundle without
        // checking for them.
        final Bundle results = new Bundle();
        long startTime = TUException.getDefaultErrorCode();
        // Both fallbacks start as the default error code and are replaced only by values that
        // parse.
        int connId = TUException.getDefaultErrorCode();

        if ( !DbUtilities.isKeyAbsent(tableName) ) {
            try {
                final SQLiteDatabase db = FrameworkState.getDatabase();

                if ( db != null ) {
                    // Columns are then read by position: index 0 is CID and index 1 is CD, in the
                    // order they are selected here.
                    final String stringQuery = "Select " + QoSTable.connectionIdColumn + ", "
                            + QoSTable.durationColumn + " FROM " + tableName
                            + " ORDER BY _id DESC LIMIT 1";

                    cursor = db.rawQuery(stringQuery, new String[] {});
                    // An empty table has no first row, and the else branch stores the two
                    // defaults.
                    if ( cursor.moveToFirst() ) {
                        final String connIdRaw = cursor.getString(0);
                        final String startTimeRaw = cursor.getString(1);

                        // A blank value keeps its default while the other is still parsed; a
                        // non-numeric value throws, and the catch replaces both with defaults.
                        if ( startTimeRaw != null
                                && !startTimeRaw.equals("") ) {
                            startTime = Long.parseLong(startTimeRaw);
                        }

                        if ( connIdRaw != null
                                && !connIdRaw.equals("") ) {
                            connId = Integer.parseInt(connIdRaw);
                        }

                        results.putInt(QoSTable.connectionIdColumn, connId);
                        results.putLong(QoSTable.durationColumn, startTime);
                    } else {
                        results.putInt(QoSTable.connectionIdColumn, connId);
                        results.putLong(QoSTable.durationColumn, startTime);
                    }
                } else {
                    results.putInt(QoSTable.connectionIdColumn, connId);
                    results.putLong(QoSTable.durationColumn, startTime);
                }
            } catch ( final Exception e ) {
                SdkLogController.logException(qosTableTag,
                        "Error retrieving start and connID of last qos test", e);
                // Both keys are set to the default error code here, even if one value had already
                // parsed.
                results.putInt(QoSTable.connectionIdColumn, TUException.getDefaultErrorCode());
                results.putLong(QoSTable.durationColumn, TUException.getDefaultErrorCode());
            } finally {
                DbUtilities.closeCursor(cursor);
            }
        } else {
            // When isKeyAbsent reports the table name, no database access happens and the defaults
            // are returned.
            results.putInt(QoSTable.connectionIdColumn, connId);
            results.putLong(QoSTable.durationColumn, startTime);
        }

        return results;
    }
}
