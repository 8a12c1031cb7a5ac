/*
 * Persists SDK results in one SQLite table, each row holding the result type name, a timestamp and
 * the JSON that JsonUtils produces for that type. saveResult stamps a result with the TimeServer
 * reference time and delegates to insertResult. getResults returns the stored JSON of one type in
 * insertion order. Insert and query are synchronized on the helper.
 */
package com.alvonia.insight.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.alvonia.insight.enums.FileTypes;
import com.alvonia.insight.results.BaseResult;
import com.alvonia.insight.timeserver.TimeServer;
import com.alvonia.insight.utils.JsonUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Stores the SDK's results as JSON, one row per result with its file type and time.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

	private static final String DATABASE = "insight.db";
	private static final String TABLE = "results";

	public DatabaseHelper(Context context) {
		// onCreate runs only when no database file exists, so an installed table keeps its schema
		// at version 1.
		super(context, DATABASE, null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, type TEXT NOT NULL, timestamp INTEGER NOT NULL, json TEXT NOT NULL)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * Stores the result at the reference time.
	 */
	public void saveResult(FileTypes type, BaseResult result) {
		insertResult(type, result, TimeServer.getTimeInMillis());
	}

	public synchronized void insertResult(FileTypes type, BaseResult result, long timestampMillis) {
		ContentValues values = new ContentValues();
		values.put("type", type.name());
		values.put("timestamp", timestampMillis);
		values.put("json", JsonUtils.toJson(type, result));
		getWritableDatabase().insert(TABLE, null, values);
	}

	/**
	 * The stored results of a type as JSON, oldest first.
	 */
	public synchronized List<String> getResults(FileTypes type) {
		List<String> results = new ArrayList<String>();
		// Sorting by the AUTOINCREMENT _id gives oldest first even when stored timestamps are out
		// of order.
		Cursor cursor = getReadableDatabase().query(TABLE, new String[]{"json"}, "type = ?", new String[]{type.name()}, null, null, "_id");
		try {
			while (cursor.moveToNext()) {
				results.add(cursor.getString(0));
			}
		} finally {
			// Closed in finally so the cursor is released even if reading a row throws.
			cursor.close();
		}
		return results;
	}
}
