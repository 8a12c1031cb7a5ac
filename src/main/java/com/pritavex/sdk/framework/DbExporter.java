/*
 * Uploads the app's database as a zip archive and reports the outcome. startExport runs the export
 * on a new thread, which always archives the database first, clears the database tables when the
 * result asks for it, and broadcasts the outcome. exportDatabase runs only runExport on the
 * caller's thread and returns its flag bundle. runExport works from the temporary zip in the files
 * directory: it checks the quota on a mobile connection, copies the zip to a timestamped archive,
 * uploads it and cleans up. It records three flags: whether the export worked, whether
 * connectivity failed, and whether the tables should be cleared.
 */
package com.pritavex.sdk.framework;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import java.io.File;

/**
 * Class handling database export
 *
 * @exclude
 */
final class DbExporter {

    /**
     * Key for whether the upload succeeded. This key and the two below are set on every path out
     * of runExport.
     */
    private static final String EXPORT_RESULT_FLAG = "Export_Result_Flag";

    /**
     * True only when the upload itself failed or an exception was thrown during the export.
     */
    private static final String CONNECTIVITY_ISSUE_FLAG = "CONNECTIVITY_ISSUE_Flag";

    /**
     * ExportRunnable reads this key to decide whether to clear the database tables after the
     * export.
     */
    private static final String DB_CLEAR_REQUEST_FLAG = "DB_CLEAR_REQUEST_Flag";

    private static final String LOG_TAG = "TUExportDB";

    /**
     * Returns at once, and the result reaches listeners only through the broadcast sent from
     * ExportRunnable. Errors while creating or starting the thread are logged, and the export is
     * then dropped.
     */
    protected static void startExport( Context context, String dbName, SQLiteDatabase db, String url, boolean fromStart ) {
        try {
            Thread exportThread = new Thread( new ExportRunnable( new ExportRequest( context, dbName, db, url, fromStart ) ) );
            exportThread.start();

        } catch( InternalError e ) {
            LoggerRegistry.logToSink( LogLevel.WARNING.minCode, LOG_TAG, "InternalError while starting exportDB thread.", null );
        } catch( OutOfMemoryError e ) {
            LoggerRegistry.logToSink( LogLevel.WARNING.minCode, LOG_TAG, "OOM while starting exportDB thread.", null );
        }
    }

    /**
     * Carries one export request onto the worker thread.
     */
    static class ExportRunnable implements Runnable {
        private ExportRequest request;

        protected ExportRunnable( ExportRequest req ) {
            request = req;
        }

        @Override
        public void run() {
            try {
                // Always called with fromStart false, so the database is archived before the
                // upload. The request's own fromStart only travels to the broadcast through the
                // FROM_START entry.
                Bundle e = DbExporter.runExport( this.request.context, this.request.dbName, this.request.url, false );
                //we need to check what we got back in order to see if we should clear the db tables
                e.putBoolean( "FROM_START", this.request.fromStart );
                boolean shouldClearDb = e.getBoolean( DB_CLEAR_REQUEST_FLAG, false );
                // Tables are cleared after any upload attempt and also when the quota check
                // stopped the upload. A failure to clear is logged, and the result is still
                // broadcast.
                if( shouldClearDb ) {
                    try {
                        DatabaseUtils.clearTables( this.request.database, true );
                    } catch( Exception ex ) {
                        LoggerRegistry.logToSink( LogLevel.ERROR.maxCode, LOG_TAG, "Cannot clear DB after manual export attempt", ex );
                    }
                }
                // The result and fromStart flags are read back from the ServiceBundle wrapper, and
                // its callback context is used for the notification.
                ServiceBundle serviceBundle = new ServiceBundle( e, request );
                boolean ok = serviceBundle.extras.getBoolean( EXPORT_RESULT_FLAG, false );
                boolean fromStart = serviceBundle.extras.getBoolean( "FROM_START", false );
                notifyExportResult( serviceBundle.callback.context, ok, fromStart );
            } catch(
                    Exception e ) {
                // Any other failure is only logged, so no broadcast is sent and the pending-export
                // preference is not changed.
                LoggerRegistry.logToSink( LogLevel.ERROR.maxCode, LOG_TAG, "Exception during manual export(ExportDBRunnable).", e );
            }
        }
    }

    /**
     * Runs runExport on the caller's thread, passing the caller's fromStart, and returns the flag
     * bundle. It neither clears tables nor broadcasts.
     */
    protected static Bundle exportDatabase( Context context, String dbName, String url, boolean fromStart ) {
        return runExport( context, dbName, url, fromStart );
    }

    /**
     * Archives the database if needed, copies the temporary zip to a timestamped archive and uploads it.
     * The returned bundle holds the result flags.
     */

    private static Bundle runExport( Context context, String dbName, String url, boolean fromStart ) {
        Bundle e = new Bundle();
        boolean success = false;

        try {
            // The time is in seconds, not milliseconds, giving archive names such as
            // dbName_12345.zip.
            long timeInSeconds = System.currentTimeMillis() / 1000;//timestamp used in the archive file name
            if( !fromStart ) {
                //if this is not called from start we need to archive database before uploading
                UtilityFunctions.archiveDatabase( context, dbName );
            }
            // The zip that gets uploaded is TEMPZIP.zip in the app's files directory, and without
            // it there is nothing to send.
            File bufferSoFarFile = new File( context.getFilesDir() + "/TEMPZIP.zip" );
            if( bufferSoFarFile.exists() && bufferSoFarFile.isFile() ) {
                boolean mobileOnly = ConnectionInformation.isOnMobile( context );
                // The zip's size is checked against the quota only on a mobile connection. On any
                // other connection this is true without asking.
                boolean success2 = !mobileOnly || TestQuota.hasQuotaFor( context, bufferSoFarFile.length() );
                if( !success2 ) {
                    if( !UtilityFunctions.cleanupArchives( context, bufferSoFarFile.getAbsolutePath() ) ) {
                        LoggerRegistry.logToSink( LogLevel.WARNING.maxCode, LOG_TAG, "Could not delete dbFile - no quota left", null );
                    }
                    // Without quota, the temp zip path is passed to cleanupArchives and the clear
                    // flag is set, so the tables are cleared with no upload.
                    success = false;
                    e.putBoolean( EXPORT_RESULT_FLAG, success );
                    e.putBoolean( CONNECTIVITY_ISSUE_FLAG, false );
                    e.putBoolean( DB_CLEAR_REQUEST_FLAG, true );
                    return e;
                }
                File archiveFile = new File( context.getFilesDir() + "/" + dbName + "_" + timeInSeconds + ".zip" );
                // The copy must report success, and the archive must exist and be non-empty.
                // Otherwise every archive is cleaned up and the clear flag stays false, so the
                // tables keep their data.
                if( !UtilityFunctions.copyFile( bufferSoFarFile, archiveFile ) || !archiveFile.exists() || archiveFile.length() == 0 ) {
                    //something went wrong with the copy to final archive - we cannot upload the data then
                    //clean up all the archives we have
                    //report that export did not work
                    UtilityFunctions.cleanupArchives( context, null );
                    success = false;
                    e.putBoolean( EXPORT_RESULT_FLAG, success );
                    e.putBoolean( CONNECTIVITY_ISSUE_FLAG, false );
                    e.putBoolean( DB_CLEAR_REQUEST_FLAG, false );
                    return e;
                }
                // The timestamped copy is uploaded, not the temp zip.
                success = FileUploader.upload( context, url, dbName, archiveFile, false );
                if( success ) {
                    e.putBoolean( CONNECTIVITY_ISSUE_FLAG, false );
                    //database was pushed, so delete the archives
                    if( !UtilityFunctions.cleanupArchives( context, null ) ) {
                        LoggerRegistry.logToSink( LogLevel.WARNING.maxCode, LOG_TAG, "Could not delete dbFile 2)", null );
                    }
                } else {
                    e.putBoolean( CONNECTIVITY_ISSUE_FLAG, true );
                    //database was not pushed, so delete the temporary files
                    if( !UtilityFunctions.cleanupArchives( context, bufferSoFarFile.getAbsolutePath() ) ) {
                        LoggerRegistry.logToSink( LogLevel.WARNING.maxCode, LOG_TAG, "Could not delete temp files 3", null );
                    }
                }
                //report whether export succeeded or failed
                e.putBoolean( EXPORT_RESULT_FLAG, success );
                // Set after both upload outcomes, so the tables are cleared even when the upload
                // failed.
                e.putBoolean( DB_CLEAR_REQUEST_FLAG, true );

            } else {
                //nothing to upload: make certain that there are no files left around
                UtilityFunctions.cleanupArchives( context, null );
                //report that export failed
                e.putBoolean( EXPORT_RESULT_FLAG, false );
                e.putBoolean( CONNECTIVITY_ISSUE_FLAG, false );
                e.putBoolean( DB_CLEAR_REQUEST_FLAG, false );
            }
        } catch( Exception ex ) {
            LoggerRegistry.logToSink( LogLevel.WARNING.maxCode, LOG_TAG, "Exception during Exporting files: " + ex.getMessage(), ex );
            try {
                if( !UtilityFunctions.cleanupArchives( context, null ) ) {
                    LoggerRegistry.logToSink( LogLevel.WARNING.maxCode, LOG_TAG, "Could not delete temp files 4", null );
                }
            } catch( Exception ex2 ) {
                LoggerRegistry.logToSink( LogLevel.ERROR.maxCode, LOG_TAG, "Could not delete temp files 5.", ex2 );
            }
            //report that export failed
            e.putBoolean( EXPORT_RESULT_FLAG, false );
            e.putBoolean( CONNECTIVITY_ISSUE_FLAG, true );
            // The clear flag follows the upload result, so tables are cleared only if the upload
            // had already succeeded before the exception.
            e.putBoolean( DB_CLEAR_REQUEST_FLAG, success );
        }
        return e;
    }

    private static void notifyExportResult( Context context, Boolean success, Boolean fromStart ) {
        try {
            // Only a successful export clears the pending-export preference, while the broadcast
            // is sent either way.
            if( success ) {
                PreferenceStore.setPendingExport( context, false );
            }
            broadcastResult( context, success, fromStart );
        } catch( Exception e ) {
            LoggerRegistry.logToSink( LogLevel.WARNING.maxCode, LOG_TAG, "Warning: " + e.getMessage(), e );
        }
    }

    /**
     * Listeners receive the export-complete action with the success and fromStart extras.
     */
    private static void broadcastResult( Context context, boolean success, boolean fromStart ) {
        Intent intent = new Intent();
        intent.setAction( IntentActions.getExportComplete() );
        intent.putExtra( IntentActions.getExportSuccess(), success );
        intent.putExtra( IntentActions.getExportFromStart(), fromStart );
        LocalBroadcaster.getInstance( context ).sendBroadcast( intent );
    }
}
