/*
 * Recovers the SDK's SQLite database after a classified failure. handleDatabaseError runs
 * repairDatabase, which marks a failure in PreferenceStore, drops the helper and database held in
 * FrameworkState, and reopens them. It then applies a strategy chosen by the error type:
 * resetting, deleting the TNData files, waiting out a lock, or just reopening. A repair counts
 * only if the database is non-null, isDatabaseEmpty returns a non-negative value and the SQLite
 * integrity check passes. onRecoveryFinished then stops collection in the background if recovery
 * failed while the database was marked ready, and clears the busy flag.
 */
package com.pritavex.sdk.framework;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabaseLockedException;

import java.io.File;

/**
 * Handles database error recovery.
 */
class DbErrorHandler {

  private static final String LOG_TAG = "TNAT_DB_ErrorHandler";
  /**
   * How long the DB_LOCKED path waits before probing the lock again: 3000 ms, polled in 125 ms
   * sleeps, so about 24 sleeps.
   */
  private static final int DB_TIMEOUT_MS = 3 * 1000;
  /**
   * Archive in the app's files directory that is passed to cleanupArchives only when
   * deleteDatabaseFiles is asked to include retrieved archives.
   */
  private static final String TEMP_ZIP_NAME = "TEMPZIP.zip";

  // Main DB Repair Function
  private static boolean repairDatabase(Context context, DbErrorType errorType) {
    // Stays false unless the final verification passes, so any exception or failed check reports
    // failure.
    boolean result = false;
    try {
      // Set before any repair step, so if an exception escapes, the failure flag remains recorded;
      // only the success paths below clear it.
      PreferenceStore.setDbFailure(context, true);

      // Reset the dbhelper and database
      resetDatabaseState();

      // Try to initialize an instance of the database
      boolean dbSuccess = DbUtilities.initializeDatabases(false);
      // Cases that return early skip the shared verification at the end; cases that break fall
      // through to it with the latest dbSuccess.
      switch (errorType) {
      case DB_DISK_FULL:
        SdkLogController.logError(LOG_TAG, "DB_DISK_FULL");
        // For a full disk, an existing connection is first reset in place; files are deleted
        // (keeping the temp zip) and reopened only if opening or resetting failed.
        if (!dbSuccess || !DbUtilities.resetDatabases()) {
          deleteDatabaseFiles(context, false);
          dbSuccess = DbUtilities.initializeDatabases(false);
        }
        break;

      case DB_DISK_MALFORMED:
      case DB_DISK_IO_ERROR:
      case DB_CANTOPEN:
        // Corruption-like errors always delete the database files and the temp zip, then try a
        // fresh open.
        SdkLogController.logError(LOG_TAG, "DB error:" + errorType.name());
        // Possibly corrupted database file.
        deleteDatabaseFiles(context, true);
        dbSuccess = DbUtilities.initializeDatabases(false);
        break;

      case DB_READ_ONLY:
        SdkLogController.logError(LOG_TAG, "DB Disk is READ ONLY");
        // Read-only counts as recovered only if the reopened database is writable; otherwise
        // repair gives up without verification.
        if (dbSuccess) {
          if (!FrameworkState.getDatabase().isReadOnly()) {
            PreferenceStore.setDbFailure(context, false);
            break;
          } else {
            return false;
          }
        } else {
          return false;
        }
      case DB_LOCKED:
        SdkLogController.logError(LOG_TAG, "DB_LOCKED");
        // The lock path reopens first, then sleeps out DB_TIMEOUT_MS on the calling thread before
        // checking whether the lock cleared.
        if (dbSuccess) {
          SQLiteDatabase db = FrameworkState.getDatabase();
          PreferenceStore.setDbFailure(context, false);

          // Wait for the timeout before checking the lock again
          long stopTime = System.currentTimeMillis() + DB_TIMEOUT_MS;
          while (System.currentTimeMillis() < stopTime) {
            try {
              // Sleep thread
              Thread.sleep(125);
            } catch (InterruptedException e) {
              e.printStackTrace();
            }
          }

          // Still locked if this thread holds the lock or a trial transaction is refused; state is
          // reset so the open connection is not kept.
          if (db.isDbLockedByCurrentThread() || isDbStillLocked(db)) {
            // Failed
            SdkLogController.logError(LOG_TAG, "DB is still locked");
            resetDatabaseState();
            return false;
          } else {
            break;
          }
        } else {
          return false;
        }

      case DB_SQL_EXCEPTION:
        SdkLogController.logError(LOG_TAG, "DB_SQL_EXCEPTION:" + errorType.name());
        // An SQL exception gets one more reset-and-reopen only when the first open failed; a
        // successful open goes straight to verification.
        if (!dbSuccess) {
          resetDatabaseState();
          dbSuccess = DbUtilities.initializeDatabases(false);
          break;
        }
        break;

      case NOT_DB_ERROR:
        return true;

      default:
      }

      // Check the database instance
      if (dbSuccess) {
        SQLiteDatabase db = FrameworkState.getDatabase();
        // Verification requires a live handle, a non-negative isDatabaseEmpty result and a passing
        // integrity check before the failure flag is cleared.
        if (db != null && DatabaseUtils.isDatabaseEmpty(db) >= 0
            && db.isDatabaseIntegrityOk()) {
          PreferenceStore.setDbFailure(context, false);
          result = true;
        }
      }
    } catch (Exception e) {
      // Any exception during repair is only logged; the method then returns false.
      SdkLogController.logMessage(LOG_TAG, "Error during auto repair of DB.", "");
    }

    return result;
  }

  // Returns true if another connection still holds the database write lock
  private static boolean isDbStillLocked(SQLiteDatabase db) {
    // Probes the lock by opening and closing a non-exclusive transaction; only
    // SQLiteDatabaseLockedException means locked, and other exceptions propagate to
    // repairDatabase's catch, giving false.
    try {
      db.beginTransactionNonExclusive();
      db.endTransaction();
      return false;
    } catch (SQLiteDatabaseLockedException e) {
      return true;
    }
  }

  // Resets the state of the database
  private static void resetDatabaseState() {
    // FrameworkState references are cleared before the helper instance is closed, and the 500 ms
    // pause runs on the caller's thread.
    FrameworkState.setDbHelper(null);
    FrameworkState.setDatabase(null);
    TNDatabaseHelper.closeInstance();
    // Wait a little bit to recover from any locks
    try {
      Thread.sleep(500);
    } catch (InterruptedException e1) {
      e1.printStackTrace();
    }
  }

  // Deletes the database and its associated files
  private static void deleteDatabaseFiles(Context context,
                                          boolean retrievedArchives) {
    // Connections are closed before deletion; Context.deleteDatabase removes the database file
    // together with its companion journal files.
    resetDatabaseState();
    if (context.getDatabasePath("TNData").exists()) {
      if (!context.deleteDatabase("TNData")) {
        SdkLogController.logMessage(LOG_TAG,
                "DB was not deleted.", "");
      }
    }
    // When retrievedArchives is false, cleanupArchives receives null instead of the temp zip path.
    String zipLoc = retrievedArchives ? new File(context.getFilesDir() + "/"
            + TEMP_ZIP_NAME).getAbsolutePath() : null;
    if (!UtilityFunctions.cleanupArchives(context, zipLoc)) {
      SdkLogController.logInfo(LOG_TAG, "Temps not deleted.");
    }

  }

  /**
   * Runs synchronously on the caller's thread, so it can block for the 500 ms reset pauses plus
   * the 3 s lock wait.
   */
  protected static boolean handleDatabaseError(final Context context,
                                               final DbErrorType errorType) {
    boolean success = repairDatabase(context, errorType);
    onRecoveryFinished(success);
    return success;
  }

  private static void onRecoveryFinished(boolean recovered) {
    SdkLogController.logDebug(LOG_TAG, "DB recovery done: " + recovered);
    // Stopping runs on TaskExecutor, not on the caller, and happens only when the database is
    // marked ready and recovery failed.
    if (FrameworkState.isDatabaseReady() && !recovered) {
      TaskExecutor.execute(new Runnable() {
        @Override
        public void run() {
          AutomatedCollectionManager.stopSdkInternal(false, true, true, true);
        }
      });
    }
    // Busy is cleared after every repair attempt, whether it succeeded or failed.
    FrameworkState.setBusy(false);
  }
}
