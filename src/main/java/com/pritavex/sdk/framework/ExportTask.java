/*
 * Runs one export. It enables upload, pauses automated collection and ends the open connection at
 * the current time. It then prepares the database and hands it to DbExporter. If ending the
 * connection fails, or any step throws, upload is disabled again and a rejection with success
 * false is broadcast.
 */
package com.pritavex.sdk.framework;

import android.content.Intent;
import android.os.Build;

/**
 * The queued export of the database: ends the open connection, then hands the database to
 * DbExporter, which uploads it and broadcasts EXPORT_COMPLETE. A rejected export broadcasts
 * EXPORT_COMPLETE itself.
 */
final class ExportTask implements Runnable {

    private static final String TAG = "TUExportTask";

    private final boolean exportAll;
    private final boolean useStoragePolicy;
    private final boolean ignoreOtherCheck;

    ExportTask(boolean exportAll, boolean useStoragePolicy, boolean ignoreOtherCheck) {
        this.exportAll = exportAll;
        this.useStoragePolicy = useStoragePolicy;
        this.ignoreOtherCheck = ignoreOtherCheck;
    }

    @Override
    public void run() {
        try {
            FrameworkState.setUploadEnabled(true);
            AutomatedCollectionManager.pauseCollection();
            // Epoch seconds from millisToRoundedSeconds, the same unit the Connection table's C4
            // and C5 hold.
            long exportTs = UtilityFunctions.millisToRoundedSeconds(System.currentTimeMillis());
            // The open-connection check below runs after this call with the same timestamp, so it
            // sees whatever state this call leaves.
            DbUtilities.getWindowIndex(exportTs);
            // The export is rejected only when a connection is still open and writing its end
            // fails. With no open connection, the export goes ahead.
            if (ConditionChecker.hasOpenConnection()
                    && ConditionChecker.endConnectionAt(exportTs) == TUException.getDefaultErrorCode()) {
                FrameworkState.setUploadEnabled(false);
                // fromStart carries useStoragePolicy; success and reinsertConnection are both
                // false.
                onExportRejected(false, useStoragePolicy, false);
                return;
            }
            DbUtilities.prepareForExport(FrameworkState.getContext());
            // Above API level 27 (O_MR1), the database is closed before DbExporter receives it.
            // DbExporter is still passed the same object.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O_MR1) {
                FrameworkState.getDatabase().close();
            }
            DbExporter.startExport(FrameworkState.getContext(), "TNData", FrameworkState.getDatabase(),
                    FrameworkState.getDeviceKey(), useStoragePolicy);
        } catch (Exception e) {
            SdkLogController.logException(TAG, "Export task failed (exportAll=" + exportAll
                    + ", ignoreOtherCheck=" + ignoreOtherCheck + ")", e);
            // Undoes the setUploadEnabled(true) made at the start, as the rejection path above
            // also does.
            FrameworkState.setUploadEnabled(false);
            onExportRejected(false, useStoragePolicy, false);
        }
    }

    /**
     * Reports an export that did not run, as DbExporter reports one that ran.
     */
    static void onExportRejected(boolean success, boolean fromStart, boolean reinsertConnection) {
        // Uses the same action and extra names that listeners of a completed export read, so a
        // rejected export looks like a completed one with success false.
        Intent intent = new Intent(IntentActions.getExportComplete());
        intent.putExtra(IntentActions.getExportSuccess(), success);
        intent.putExtra(IntentActions.getExportFromStart(), fromStart);
        intent.putExtra(IntentActions.getReinsertConnection(), reinsertConnection);
        LocalBroadcaster.getInstance(FrameworkState.getContext()).sendBroadcast(intent);
    }
}
