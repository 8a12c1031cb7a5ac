/*
 * Stores, per phone number, a shown count and the time it was last marked, in a one-table SQLite
 * database. It answers whether a number is present, what its count is, and whether 24 hours have
 * passed since its stored time. All callers share one helper from getInstance. No method here
 * inserts rows, and markShown only updates rows that already exist.
 */
package com.calldorado.android.ui.CardViews;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.calldorado.android.DebugLog;

public final class CallLogDbHelper extends SQLiteOpenHelper {
	/**
	 * The single shared helper; it keeps the Context from the first getInstance call.
	 */
	private static CallLogDbHelper instance;
	
	/**
	 * Synchronized so two first calls at once cannot build two helpers; later calls ignore their
	 * Context and return the existing instance.
	 */
	public synchronized static CallLogDbHelper getInstance(Context context) {
		if (instance == null) {
			instance = new CallLogDbHelper(context);
		} 
		
		return instance;
	}

	private CallLogDbHelper(Context context) {
		// Database file name and schema version 1; onCreate builds the table the first time the
		// file is opened.
		super(context, "cdocalllogdb", null, 1);
	}

	@Override
	public final void onCreate(SQLiteDatabase db) {
		// phonenumber is the primary key, so each number has at most one row.
		db.execSQL("CREATE TABLE tbl_call_log (phonenumber TEXT PRIMARY KEY, shown_count INTEGER, time_stamp INTEGER, shown_on_aftercall INTEGER, call_log_name TEXT)");
	}

	@Override
	public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}

	public final boolean numberExists(String PN) {
		SQLiteDatabase db = getReadableDatabase();
		DebugLog.d("CallLogDbHelper", "Phonenumber = " + String.valueOf(PN));
		String selectQuery = "SELECT * FROM tbl_call_log WHERE phonenumber = ?";
		// String.valueOf turns a null number into the text "null", which is bound as an ordinary
		// value.
		Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(PN)});
		DebugLog.d("CallLogDbHelper", "cursor count = " + cursor.getCount());
		boolean exist = false;
		// Because of the primary key the count is 0 or 1, and any count above zero means present.
		if(cursor.getCount() > 0) {
			exist = true;
		}
		cursor.close();
		DebugLog.d("CallLogDbHelper", "Number exists = " + String.valueOf(exist));
		return exist;
	}

	public final int getShownCount(String phoneNumber) {
		SQLiteDatabase db = getReadableDatabase();
		String selectQuery = "SELECT shown_count FROM tbl_call_log WHERE phonenumber = ?";
		// Stays 0 when the number has no row.
		int shown_count = 0;
		Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(phoneNumber)});
		int shown_countIndex = cursor.getColumnIndex("shown_count");
		if (cursor.moveToFirst()) {
			shown_count  = cursor.getInt(shown_countIndex);
		}
		cursor.close();
		return shown_count;
	}

	public final boolean isStampOld(String phoneNumber, long stamp) {
		// With no row for the number this stays 0, so diff equals stamp itself and any stamp of a
		// day or more in milliseconds counts as old.
		long currentDate = 0;
		SQLiteDatabase db = getWritableDatabase();
		String selectQuery = "SELECT time_stamp FROM tbl_call_log WHERE phonenumber = ?";
		Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(phoneNumber)});
		if(cursor!=null) {
			int time_stampIndex = cursor.getColumnIndex("time_stamp");
			if (cursor.moveToFirst()) {
				currentDate  = cursor.getLong(time_stampIndex);
			}
		}
		cursor.close();
		DebugLog.d("CallLogDbHelper", "STAMP newdate  = " + String.valueOf(stamp));
		DebugLog.d("CallLogDbHelper", "STAMP currentDate  = " + String.valueOf(currentDate));
		
		long diff = stamp - currentDate;
		DebugLog.d("CallLogDbHelper", "Diff = " + String.valueOf(diff));
		// A stamp equal to or earlier than the stored one is never old.
		if(diff <= 0){
			return false;
		}
		else {
			long minutes = diff / (60*1000);
			DebugLog.d("CallLogDbHelper", "minutes = " + String.valueOf(minutes));
			// Whole hours, truncated: 90,000,000 ms gives 25 hours and returns true, 86,399,999 ms
			// gives 23 and returns false, and exactly 86,400,000 ms gives 24 and counts as old.
			int hours = (int)(diff / (60*60*1000));
			DebugLog.d("CallLogDbHelper", "hours = " + String.valueOf(hours));
			if(hours >= 24) {
				return true;
			}
			else {
				return false;
			}
		}
	}

	public final boolean markShown(String phoneNumber, long stamp) {
		SQLiteDatabase db = getWritableDatabase();
		ContentValues values = new ContentValues();

		
		values.put("time_stamp", stamp);
		// The count is set to 1 rather than incremented.
		values.put("shown_count", Integer.valueOf(1));

		// True only when a row for the number existed and was updated; with no row it returns
		// false and nothing is inserted.
		return db.update("tbl_call_log", values, "phonenumber = ?",
				new String[]{String.valueOf(phoneNumber)}) > 0;
	}
}
