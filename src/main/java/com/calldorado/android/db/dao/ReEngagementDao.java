/*
 * Stores re-engagement rows in one SQLite table, each with a display window given by start and end
 * timestamps. insert keeps names unique by deleting any row with the same name before adding the
 * new one. queryCurrent returns the rows whose window contains a given time, in insertion order,
 * and deleteAll clears the table. One helper per process, built on the application context.
 */
package com.calldorado.android.db.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.calldorado.data.ReEngagement;

/** The re-engagement rows the after-call screen shows: the server's and the host app's. */
public class ReEngagementDao extends SQLiteOpenHelper {

    public static final String TABLE = "reengagement";
    private static ReEngagementDao instance;

    private ReEngagementDao(Context context) {
        super(context, "cdo_reengagement.db", null, 1);
    }

    public static synchronized ReEngagementDao getInstance(Context context) {
        if (instance == null) instance = new ReEngagementDao(context.getApplicationContext());
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, url TEXT,"
                + " message TEXT, image_id INTEGER, image BLOB, start_date INTEGER, end_date INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) { }

    /** Deletes every row and returns how many there were. */
    public int deleteAll() {
        // SQLite only reports the number of deleted rows when a where-clause is given, so "1"
        // matches every row and still yields the count.
        return getWritableDatabase().delete(TABLE, "1", null);
    }

    public long insert(ReEngagement row) {
        // Rows built from a ReEngagement carry no image: imageId is 0 and the blob is null.
        return insert(row.getName(), row.getUrl(), row.getMessage(), 0, null, row.getStartDate(), row.getEndDate());
    }

    /** A row registered again under the same name replaces the earlier one. */
    public long insert(String name, String url, String message, int imageId, byte[] image, long startDate, long endDate) {
        // Names are matched exactly. The delete runs first, so after this call at most one row
        // carries this name.
        getWritableDatabase().delete(TABLE, "name = ?", new String[]{name});
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("url", url);
        values.put("message", message);
        values.put("image_id", imageId);
        values.put("image", image);
        values.put("start_date", startDate);
        values.put("end_date", endDate);
        // The new row gets a higher _id than the rows already there, so a replaced row moves to
        // the end of queryCurrent's order.
        return getWritableDatabase().insert(TABLE, null, values);
    }

    /** The rows shown at the given time: name, url, message, image_id, image. */
    public Cursor queryCurrent(long now) {
        // Bound as text. Because the columns have INTEGER affinity, SQLite compares the value as a
        // number. Both bounds are inclusive: with now = 1500, a row from 1000 to 1500 is still
        // returned.
        String at = String.valueOf(now);
        // The column order is part of the contract: callers read name, url, message, image_id and
        // image by index 0 to 4.
        return getReadableDatabase().query(TABLE, new String[]{"name", "url", "message", "image_id", "image"},
                "start_date <= ? AND end_date >= ?", new String[]{at, at}, null, null, "_id");
    }
}
