package com.pritavex.sdk.framework;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

/**
 * Class holding the data and settings required to upload the db
 *
 * @exclude
 */
final class ExportRequest {
    final Context context;
    final String dbName;
    final SQLiteDatabase database;
    final String url;
    final boolean fromStart;

    /**
     * Fields are final and assigned once; ExportRunnable uses the database handle to clear tables
     * after export.
     */
    ExportRequest( Context context, String dbName, SQLiteDatabase db, String url, boolean fromStart ) {
        this.context = context;
        this.dbName = dbName;
        this.database = db;
        this.url = url;
        this.fromStart = fromStart;
    }
}
