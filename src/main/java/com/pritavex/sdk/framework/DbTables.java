/*
 * Names eight tables of the SDK database and creates five of them: device, connection, QoS, Wi-Fi
 * visibility and app data usage. Each statement uses CREATE TABLE IF NOT EXISTS, so running
 * createTables again on an existing database is harmless, but it also leaves an existing table's
 * columns as they were. Each table gets an auto-incrementing _id primary key. ConditionChecker and
 * AppDataUsageRowBuilder find, update and count rows by that column.
 */
package com.pritavex.sdk.framework;

import android.database.sqlite.SQLiteDatabase;

/**
 * The schema of the SDK database TNData: table names and their creation.
 */
final class DbTables {

    /**
     * Other classes reach the table names through these constants, for example
     * AppDataUsageRowBuilder.TABLE and ConditionChecker.TABLE.
     */
    static final String DEVICE_TABLE = "TNAT_DBTABLE_Device";
    static final String CONNECTION_TABLE = "TNAT_DBTABLE_Connection";
    static final String QOS_TABLE = "TNAT_DBTABLE_QoS";
    static final String WIFI_VISIBILITY_TABLE = "TNAT_DBTABLE_WifiVisibility";
    static final String APP_DATA_USAGE_TABLE = "TNAT_DBTABLE_AppDataUsage";
    static final String CELL_VISIBILITY_TABLE = "TNAT_DBTABLE_CellVisibility";
    static final String CALL_INFO_TABLE = "TNAT_DBTABLE_CallInfo";
    static final String APP_PERFORMANCE_TABLE = "TNAT_DBTABLE_AppPerformance";

    private DbTables() {
    }

    /**
     * execSQL throws SQLException on a failed statement. A failure partway through leaves the
     * tables created before it in place.
     */
    static void createTables(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS " + DEVICE_TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " UID TEXT, D0 TEXT, D1 TEXT, D3 TEXT, T7 TEXT, T8 INTEGER, T9 INTEGER, CD INTEGER,"
                + " TD10 TEXT, TD11 INTEGER, TD12 INTEGER, TD13 TEXT, TD14 TEXT, TD16 TEXT, TD17 TEXT,"
                + " TD18 TEXT, TD19 INTEGER, TD20 INTEGER)");
        // The columns follow ConditionChecker.buildValues, which also has no C2. C4 and C5 are
        // INTEGER epoch seconds.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + CONNECTION_TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " C0 INTEGER, C1 INTEGER, C3 TEXT, C4 INTEGER, C5 INTEGER, C6 INTEGER, C7 INTEGER,"
                + " C8 TEXT, C9 TEXT, T11 INTEGER, T12 INTEGER, TC15 INTEGER, TC16 INTEGER, TC17 INTEGER,"
                + " TC18 INTEGER, TC19 INTEGER, TC20 INTEGER, TC21 INTEGER)");
        // Q1, Q2, TQ14 and TQ15 are declared REAL. SQLite treats declared types as affinities, so
        // they guide how values are stored but do not restrict them.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + QOS_TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " CID INTEGER, Q0 INTEGER, Q1 REAL, Q2 REAL, Q3 TEXT, Q4 INTEGER, Q5 INTEGER, Q6 TEXT,"
                + " T1 TEXT, T2 TEXT, T3 INTEGER, T4 INTEGER, T5 INTEGER, T6 INTEGER, T10 TEXT, CD INTEGER,"
                + " TQ11 TEXT, TQ13 INTEGER, TQ14 REAL, TQ15 REAL, TQ16 INTEGER, TQ17 INTEGER, TQ18 INTEGER,"
                + " TQ19 INTEGER, TQ20 INTEGER, TQ21 INTEGER, TQ22 INTEGER, TQ23 INTEGER, TQ24 INTEGER,"
                + " TQ25 INTEGER, TQ26 INTEGER, TQ27 INTEGER, TQ28 INTEGER, TQ29 TEXT, TQ30 TEXT, TQ31 TEXT)");
        db.execSQL("CREATE TABLE IF NOT EXISTS " + WIFI_VISIBILITY_TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " TIMESTAMP INTEGER, BSSID TEXT, SSID TEXT, RSSI INTEGER, FREQUENCY INTEGER, LOCATION TEXT,"
                + " CAPABILITIES TEXT)");
        // Built from AppDataUsageRowBuilder's constants, so its column names are defined in one
        // place. ADU2 and ADU3 are TEXT, and the other ten columns are INTEGER.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + APP_DATA_USAGE_TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " " + AppDataUsageRowBuilder.COL_TIME + " INTEGER, " + AppDataUsageRowBuilder.COL_CONN_ID + " INTEGER,"
                + " " + AppDataUsageRowBuilder.COL_NAME + " TEXT, " + AppDataUsageRowBuilder.COL_LABEL + " TEXT,"
                + " " + AppDataUsageRowBuilder.COL_START_DELTA + " INTEGER, " + AppDataUsageRowBuilder.COL_END_DELTA + " INTEGER,"
                + " " + AppDataUsageRowBuilder.COL_INITIAL_START + " INTEGER, " + AppDataUsageRowBuilder.COL_INITIAL_END + " INTEGER,"
                + " " + AppDataUsageRowBuilder.COL_UPTIME_DELTA + " INTEGER, " + AppDataUsageRowBuilder.COL_TOTAL_UPTIME + " INTEGER,"
                + " " + AppDataUsageRowBuilder.COL_START_MARKER + " INTEGER, " + AppDataUsageRowBuilder.COL_END_MARKER + " INTEGER)");
    }
}
