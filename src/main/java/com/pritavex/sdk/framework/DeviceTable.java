/*
 * Reads and writes the device records in one SQLite table, using the database from FrameworkState.
 * buildValues turns the record fields into ContentValues keyed by column name. readSimInfo reads
 * TD18 to TD20 from the newest row into a Bundle with a SUCCESS flag. updateUploadTime stamps T9
 * on the newest row. getDeviceId reads UID from the oldest row, and updateDeviceId writes UID to
 * the row with _id 1, then reads it back through getDeviceId. Every method except updateUploadTime
 * checks DbUtilities.isKeyAbsent(TABLE) before it touches the database.
 */
package com.pritavex.sdk.framework;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

class DeviceTable {

	/**
	 * TABLE is the name used in SQL, and TABLE_NAME serves only as the log tag.
	 */
	static final String TABLE = DbTables.DEVICE_TABLE;
	static final String TABLE_NAME = "TNAT_DBTABLE_Device";
	static final String COL_ID = "_id";
	static final String COL_DEVICE_ID = "UID";
	static final String COL_D0 = "D0";
	static final String COL_D1 = "D1";
	static final String COL_D3 = "D3";
	static final String COL_T7 = "T7";
	static final String COL_T8 = "T8";
	static final String COL_T9 = "T9";
	static final String COL_CD = "CD";
	static final String COL_TD10 = "TD10";
	static final String COL_TD11 = "TD11";
	static final String COL_TD12 = "TD12";
	static final String COL_TD13 = "TD13";
	static final String COL_TD14 = "TD14";
	static final String COL_TD16 = "TD16";
	static final String COL_TD17 = "TD17";
	static final String COL_TD18 = "TD18";
	static final String COL_TD19 = "TD19";
	static final String COL_TD20 = "TD20";

	/**
	 * Each argument is stored under the column constant of the same name, so callers must pass the
	 * values in the order of this parameter list.
	 */
	static ContentValues buildValues(String deviceId, String d0, String d1, String d3, String t7,
			int t8, long t9, long cd, String td10,
			long td11,
			long td12, String td13, String td14, String td16, String td17, String td18, int td19,
			int td20) {
		ContentValues values = new ContentValues();
		values.put(COL_DEVICE_ID, deviceId);
		values.put(COL_D0, d0);
		values.put(COL_D1, d1);
		values.put(COL_D3, d3);
		values.put(COL_T7, t7);
		values.put(COL_T8, t8);
		values.put(COL_T9, t9);
		values.put(COL_CD, cd);
		values.put(COL_TD10, td10);
		values.put(COL_TD11, td11);
		values.put(COL_TD12, td12);
		values.put(COL_TD13, td13);
		values.put(COL_TD14, td14);
		values.put(COL_TD16, td16);
		values.put(COL_TD17, td17);
		values.put(COL_TD18, td18);
		values.put(COL_TD19, td19);
		values.put(COL_TD20, td20);
		return values;
	}

	static Bundle readSimInfo() {
		Cursor cursor = null;
		Bundle bundle = new Bundle();
		// When the key is absent, no query is run and the Bundle carries SUCCESS false.
		if (!DbUtilities.isKeyAbsent(TABLE)) {
			try {
				SQLiteDatabase database = FrameworkState.getDatabase();
				if (database == null) {
					return bundle;
				}
				// Sorting by _id descending with LIMIT 1 picks the row with the largest id, the
				// newest one.
				cursor =
						database.rawQuery("Select " + COL_TD18 + ", " + COL_TD19 + ", " + COL_TD20
								+ " FROM " + TABLE + " ORDER BY " + COL_ID + " DESC LIMIT 1",
								new String[] {});
				int mnc = 0;
				int mcc = 0;
				String name = null;
				if (cursor != null && cursor.moveToFirst()) {
					int mncIndex = cursor.getColumnIndex(COL_TD19);
					int mccIndex = cursor.getColumnIndex(COL_TD20);
					int nameIndex = cursor.getColumnIndex(COL_TD18);
					// getColumnIndex returns -1 for a column it does not find, and any one missing
					// column fails the whole read.
					if (mncIndex != -1 && mccIndex != -1 && nameIndex != -1) {
						// Text that is not a number makes parseInt throw NumberFormatException,
						// which the catch below turns into SUCCESS false.
						mnc = Integer.parseInt(DbUtilities.getStringSafe(cursor, mncIndex));
						mcc = Integer.parseInt(DbUtilities.getStringSafe(cursor, mccIndex));
						name = DbUtilities.getStringSafe(cursor, nameIndex);
					} else {
						bundle.putBoolean("SUCCESS", false);
						return bundle;
					}
				} else {
					bundle.putBoolean("SUCCESS", false);
					return bundle;
				}
				// The Bundle keys are the column names, so callers read the values back with
				// COL_TD19, COL_TD20 and COL_TD18. SUCCESS is set to true only here.
				bundle.putInt(COL_TD19, mnc);
				bundle.putInt(COL_TD20, mcc);
				bundle.putString(COL_TD18, name);
				bundle.putBoolean("SUCCESS", true);
			} catch (NumberFormatException NFEX) {
				bundle.putBoolean("SUCCESS", false);
			} catch (Exception ex) {
				SdkLogController.logDebug(TABLE_NAME,
						"Error retrieving a SIM SP, MCC and MNC from DB:" + ex.getMessage());
				bundle.putBoolean("SUCCESS", false);
			} finally {
				// Runs on the early returns inside the try as well, so the cursor is closed on
				// every path.
				DbUtilities.closeCursor(cursor);
			}
		} else {
			bundle.putBoolean("SUCCESS", false);
		}
		return bundle;
	}

	static boolean updateUploadTime(long currentTime) {
		boolean isOK = false;
		try {
			SQLiteDatabase database = FrameworkState.getDatabase();
			if (database != null) {
				int lastId = DatabaseUtils.getLastRecordId(database, TABLE);
				// A last id of 0 counts as success, and nothing is written.
				if (lastId == 0) {
					isOK = true;
				} else {
					ContentValues contentValues = new ContentValues();
					contentValues.put(COL_T9, currentTime);
					// The count of updated rows is ignored, so isOK becomes true even when no row
					// matched.
					database.update(TABLE, contentValues, COL_ID + "='" + lastId + "'", null);
					isOK = true;
				}
			}
		} catch (Exception e) {
			SdkLogController.logException(TABLE_NAME, "Error updating the Upload timestamp", e);
		}
		return isOK;
	}

	static String getDeviceId() {
		// This error code, as a string, is returned when the key is absent, the database is null,
		// the table has no row or the query throws.
		String deviceIdValue = String.valueOf(TUException.getDefaultErrorCode());
		if (!DbUtilities.isKeyAbsent(TABLE)) {
			Cursor cursor = null;
			try {
				SQLiteDatabase database = FrameworkState.getDatabase();
				if (database == null) {
					return deviceIdValue;
				}
				// Sorting by _id ascending picks the oldest row.
				cursor =
						database.rawQuery("Select " + COL_DEVICE_ID + " FROM " + TABLE
								+ " ORDER BY " + COL_ID + " ASC LIMIT 1", new String[] {});
				if (cursor != null && cursor.moveToFirst()) {
					deviceIdValue = cursor.getString(0);
				}
			} catch (Exception e) {
				SdkLogController.logException(TABLE_NAME, "Error retrieving a device ID", e);
			} finally {
				if (cursor != null && !cursor.isClosed()) {
					cursor.close();
				}
			}
		}
		return deviceIdValue;
	}

	static boolean updateDeviceId(String deviceId) {
		boolean isOK = false;
		if (!DbUtilities.isKeyAbsent(TABLE)) {
			try {
				SQLiteDatabase database = FrameworkState.getDatabase();
				if (database == null) {
					return isOK;
				}
				ContentValues contentValues = new ContentValues();
				contentValues.put(COL_DEVICE_ID, deviceId);
				// Only the row with _id 1 is targeted, so a table without that row gives updated 0
				// and a result of false.
				int updated = database.update(TABLE, contentValues, "_id='1'", new String[] {});
				if (updated != 1) {
					return isOK;
				}
				// Success also needs getDeviceId to read back the same value. getDeviceId reads
				// the oldest row, not the row with _id 1.
				String checkId = getDeviceId();
				if (checkId != null && checkId.equals(deviceId)) {
					isOK = true;
				}
			} catch (Exception e) {
				SdkLogController.logException(TABLE_NAME, "Error updating the Upload timestamp", e);
			}
		} else {
			// When the key is absent, the method reports true without writing anything.
			isOK = true;
		}
		return isOK;
	}
}
