/*
 * Keeps one shared SQLiteOpenHelper for the "TNData" database, created and closed under
 * instanceLock. It also offers a row insert serialized on databaseLock. insertRow takes its
 * database from FrameworkState and checks that the tables exist before inserting. Table creation
 * is delegated to DbTables, while the upgrade, open and downgrade callbacks only log.
 */
package com.pritavex.sdk.framework;

import android.content.ContentValues;
import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

class TNDatabaseHelper extends SQLiteOpenHelper {
  private static TNDatabaseHelper instance;
  
  static final String TAG = "TNAT_DB_Helper";
  
  static Object instanceLock = new Object();
  
  static Object databaseLock = new Object();
  
  private TNDatabaseHelper(Context context) {
    // The database version number is SdkSettings.getMinApiLevel(). Changing that value triggers
    // onUpgrade or onDowngrade on the next open.
    super(context, "TNData", null, SdkSettings.getMinApiLevel());
  }
  
  protected static TNDatabaseHelper getInstance(Context context) {
    synchronized (instanceLock) {
      // Holding the application context keeps the singleton from retaining whatever component
      // passed the context in.
      if (instance == null)
        instance = new TNDatabaseHelper(context.getApplicationContext()); 
      return instance;
    } 
  }
  
  protected static boolean closeInstance() {
    boolean bool = false;
    synchronized (instanceLock) {
      try {
        if (instance != null) {
          instance.close();
          instance = null;
        } 
        // Returns true when there was nothing to close or the close succeeded. Returns false only
        // when close threw.
        bool = true;
      } catch (Exception exception) {
        exception.printStackTrace();
      } 
    }
    return bool;
  }
  
  // Returns -1 when the database is unavailable, 0 when the insert fails with an exception.
  static long insertRow(ContentValues contentValues, String tableName, String exceptionTag) {
    long l = -1L;
    synchronized (databaseLock) {
      long rowId = 0L;
      try {
        SQLiteDatabase db = FrameworkState.getDatabase();
        if (db == null)
          return l; 
        int isEmpty = DatabaseUtils.isDatabaseEmpty(db);
        // Both -2 and -1 from isDatabaseEmpty count as errors, and the insert is skipped.
        if (isEmpty == -2 || isEmpty == -1) {
          rowId = -1L;
          SdkLogController.logInfo(exceptionTag, "Error during obtaining DB tables! isEmpty = " + isEmpty);
          return l;
        }
        rowId = db.insertOrThrow(tableName, null, contentValues);
        if (rowId == -1L)
          SdkLogController.logInfo(exceptionTag, "Error inserting row in DB table - (db.insertOrThrow)"); 
        // insertOrThrow normally throws instead of returning -1, so the log line above covers an
        // unexpected path.
        return rowId;
      } catch (SQLException sqlException) {
        SdkLogController.logException(exceptionTag, "Exception during inserting row in DB table1 " + exceptionTag, sqlException);
        // rowId is still 0 here because the failed insert never assigned it.
        return rowId;
      } catch (Exception exception) {
        SdkLogController.logException(exceptionTag, "Exception during inserting row in DB table2 " + exceptionTag, exception);
        return rowId;
      } 
    } 
  }
  
  @Override
  public void onCreate(SQLiteDatabase db) {
    DbTables.createTables(db);
  }
  
  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    // The existing schema is kept as-is; no tables change on upgrade.
    SdkLogController.logDebug("TNAT_DB_Helper", "SQLITE DB upgraded");
  }
  
  @Override
  public void onOpen(SQLiteDatabase db) {
    SdkLogController.logDebug("TNAT_DB_Helper", "SQLITE DB opened");
  }
  
  @Override
  public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    SdkLogController.logDebug("TNAT_DB_Helper", "SQLITE DB downgraded");
  }
}
