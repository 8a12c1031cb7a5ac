/*
 * Checks the work a started collection does: export to the upload server, remote-configuration
 * download and application, error-log upload, and the database-size watch. Each test first clears
 * static SDK state left by earlier tests and starts collection through a `CollectionJobsTest`
 * instance's own setup. It then starts a `MeasurementServer` and points the SDK's server-URL
 * setting at it. `receiver` gathers local broadcasts into a shared list, which `received` and the
 * polling callbacks read. Teardown unregisters the receiver, stops the server and then stops
 * collection.
 */
package com.pritavex.sdk.framework;

import static com.pritavex.sdk.framework.CollectionJobsTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabaseCorruptException;
import android.database.sqlite.SQLiteReadOnlyDatabaseException;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.net.BindException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import server.MeasurementServer;

/**
 * Export, remote configuration and the database size watch of a started collection, which begins
 * behind the deployment-key check as in {@link CollectionJobsTest}.
 */
@RunWith(RobolectricTestRunner.class)
public class ExportConfigJobsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Its setup and teardown methods are called directly, not through JUnit, to start and stop
     * collection around each test.
     */
    private final CollectionJobsTest collection = new CollectionJobsTest();
    private final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Guarded because the polling callbacks and `received` read the list while broadcasts
            // are being added.
            synchronized (broadcasts) {
                broadcasts.add(intent);
            }
        }
    };
    private MeasurementServer server;

    @Before
    public void setUp() throws Exception {
        // An earlier test of this class leaves its application's database, configuration store and
        // log files in the SDK's static state.
        TNDatabaseHelper.closeInstance();
        // These are cleared before collection starts so the start builds a new helper, database
        // and update manager.
        FrameworkState.setDbHelper(null);
        FrameworkState.setDatabase(null);
        FrameworkState.setUpdateManager(null);
        LoggerRegistry.clearLoggers();
        collection.startBehindTheKey();
        // the stand-in's UDP echo port is fixed: another run on this machine may hold it a while
        for (long end = System.currentTimeMillis() + 60000; server == null; ) {
            try {
                server = MeasurementServer.start(0);
            } catch (BindException busy) {
                if (System.currentTimeMillis() > end) throw busy;
                Thread.sleep(500);
            }
        }
        // Set after collection has started, and together with the cleared `SettingsProvider`
        // below, so later requests go to this server.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.putString(UpdaterConfigImpl.SERVER_URL_KEY, server.url());
        Field settings = SettingsProvider.class.getDeclaredField("instance");
        settings.setAccessible(true);
        settings.set(null, null);
    }

    @After
    public void tearDown() throws Exception {
        LocalBroadcaster.getInstance(app).unregisterReceiver(receiver);
        server.stop();
        // Runs last, after the server is down, so collection stops without uploading to it.
        collection.stop();
    }

    @Test
    public void anExportReachesTheUploadServerAsAZipOfTheDatabaseAndEmptiesTheTables() throws Exception {
        LocalBroadcaster.getInstance(app).registerReceiver(receiver, new IntentFilter(IntentActions.getExportComplete()));
        CollectionJobsTest.insertQosRow("exported");
        // The arguments ask for an immediate export; it returns true once the export is under way.
        assertTrue(AutomatedCollectionManager.exportDb2(true, false, false));
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return received(IntentActions.getExportComplete()) != null;
            }
        });
        // Defaults to false, so a missing success extra fails the test.
        assertTrue(received(IntentActions.getExportComplete()).getBooleanExtra(IntentActions.getExportSuccess(), false));
        assertEquals(1, server.uploads().size());
        MeasurementServer.Upload upload = server.uploads().get(0);
        // Data uploads are told apart from log uploads by `type=data` in the query.
        assertTrue(upload.query, upload.query.contains("type=data"));
        assertTrue(qosValues(unzipDatabase(upload.body)).contains("exported"));
        // After a successful upload, the exported row is gone from the live table.
        assertFalse(qosValues(FrameworkState.getDatabase()).contains("exported"));
    }

    @Test
    public void aTimedExportWaitsOffCellularWhenTheConfigurationSaysSoAndGoesOverWifi() throws Exception {
        LocalBroadcaster.getInstance(app).registerReceiver(receiver, new IntentFilter(IntentActions.getExportComplete()));
        Map<String, String> nat = new HashMap<>();
        nat.put("default", "{\"exportOnCellular\":\"false\",\"exportOnWiFi\":\"true\"}");
        // Parsing stores the configuration; a new `ConfigurationContainer` is then installed so
        // the export checks read the network rules.
        assertTrue(ConfigurationContainer.parseConfiguration(nat));
        FrameworkState.setNetworkStats(new ConfigurationContainer());
        CollectionJobsTest.insertQosRow("kept");
        // A timed export on the default, non-Wi-Fi network is refused under this configuration.
        assertFalse(AutomatedCollectionManager.exportDb2(false, false, true));
        shadowOf(Looper.getMainLooper()).idle();
        // Defaults to true, so only an explicit failure passes.
        assertFalse(received(IntentActions.getExportComplete()).getBooleanExtra(IntentActions.getExportSuccess(), true));
        // The refused export is remembered as pending, and the row stays in the table for the next
        // attempt.
        assertTrue(PreferenceStore.hasPendingExport(app));
        assertTrue(qosValues(FrameworkState.getDatabase()).contains("kept"));

        onWifi();
        // The same timed export succeeds once the active network is Wi-Fi.
        assertTrue(AutomatedCollectionManager.exportDb2(false, false, true));
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !server.uploads().isEmpty();
            }
        });
        assertTrue(qosValues(unzipDatabase(server.uploads().get(0).body)).contains("kept"));
    }

    @Test
    public void errorLogsWaitForWifiAndThenReachTheUploadServer() throws Exception {
        SdkLogController.logException("TUProbe", "probe failure", new IllegalStateException("probe"));
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return LoggerRegistry.isPendingExportLogs(app);
            }
        });
        // The first upload attempt happens off Wi-Fi, so the log stays pending and nothing reaches
        // the server.
        assertTrue("logs waited for Wi-Fi", LoggerRegistry.isPendingExportLogs(app));
        assertTrue(logUploads().isEmpty());

        onWifi();
        // Flushing after the switch to Wi-Fi sends the pending log files.
        LoggerRegistry.flushActiveLogger();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !logUploads().isEmpty();
            }
        });
        assertEquals(1, logUploads().size());
        ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(logUploads().get(0).body));
        StringBuilder text = new StringBuilder();
        byte[] buffer = new byte[8192];
        // Joins the text of every entry in the zip, so the message is found in whichever log file
        // holds it.
        while (zip.getNextEntry() != null) {
            // `read` returns -1 at the end of each entry, which ends the inner loop.
            for (int n; (n = zip.read(buffer)) > 0; ) {
                text.append(new String(buffer, 0, n, "UTF-8"));
            }
        }
        assertTrue(text.toString(), text.toString().contains("probe failure"));
    }

    @Test
    public void anErrorWhoseMessageHoldsAPipeAndALineBreakIsReadBackFromTheLog() throws Exception {
        // straight to the started SDK's log: an earlier test of this class may have suspended the SDK's logging
        FileLogger log = (FileLogger) LoggerRegistry.getLogger("TNATLogs");
        log.error("TUProbe", "probe | failure\nsecond line", new IllegalStateException("probe"));
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return LoggerRegistry.isPendingExportLogs(app);
            }
        });
        String messages = log.readLogMessages().toString();
        // Both halves of the message must come back: a pipe and a line break inside it must not
        // cut off the rest.
        assertTrue(messages, messages.contains("failure") && messages.contains("second line"));
    }

    @Test
    public void anUnsignedConfigurationIsRejectedAndTheStoredOneStays() throws Exception {
        // The stored configuration, which a rejected download must leave untouched.
        SharedPrefsStore stored = new SharedPrefsStore(app);
        String nat = "{\"default\":{\"exportFrequency\":\"720\"}}";
        stored.put("nat", nat);
        LocalBroadcaster.getInstance(app).registerReceiver(receiver, new IntentFilter("TU: Configuration_Refreshed"));
        // the queued download, as the SDK queues it when the stored configuration's date has passed
        new ConfigDownloadTask(app, true, true).run();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return received("TU: Configuration_Refreshed") != null;
            }
        });
        // The server's configuration response carries no valid signature, so the download is
        // rejected.
        assertTrue(server.requests().contains("GET /dsc"));
        // Defaults to true, so only an explicit failure in the refresh broadcast passes.
        assertFalse(received("TU: Configuration_Refreshed").getBooleanExtra("TU: DOWNLOAD_DSC_SUCCESS", true));
        assertEquals(nat, stored.lookup("nat"));
        assertNull(SdkPreferences.getPref(app, "LastSuccessfulDSCSignature"));
    }

    @Test
    public void aStoredConfigurationIsAppliedUnderTheNamesItsReadersUse() throws Exception {
        SharedPrefsStore stored = new SharedPrefsStore(app);
        // Marks the last refresh as 600,000 ms (10 minutes) ago.
        stored.put("updateManagerMeta", String.valueOf(System.currentTimeMillis() - 600000));
        stored.put("meta", "{\"updateFrequency\":\"7200\"}");
        stored.put("nat", "{\"default\":{\"exportFrequency\":\"720\",\"exportOnWiFi\":\"false\","
                + "\"exportOnCellular\":\"true\",\"qos\":{\"numberOfServerResponseTestPackets\":\"5\","
                + "\"serverResponseTestTimeout\":\"3\"}},\"dynamic\":[{\"config\":{\"throughputTestSize\":\"2\"}}]}");
        // what the SDK hears after a download that passed its signature check
        Intent refreshed = new Intent("TU: Configuration_Refreshed");
        refreshed.putExtra("TU: DOWNLOAD_DSC_SUCCESS", true);
        refreshed.putExtra("TU: UNCHANGED_CONFIGURATION", false);
        LocalBroadcaster.getInstance(app).sendBroadcast(refreshed);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Waits for the restart that applies the configuration, not just for the database.
                return FrameworkState.isDatabaseReady() && FrameworkState.getNetworkStats().exportFrequency == 720;
            }
        });
        ConfigurationContainer applied = FrameworkState.getNetworkStats();
        assertEquals(720, applied.exportFrequency);
        assertFalse("export on Wi-Fi", applied.includeSystemApps);
        assertTrue("export on cellular", applied.enableApplicationDataUsage);
        // the refresh repeats at the configured frequency, first after what is left of it
        ConfigUpdates updates = FrameworkState.getUpdateManager();
        assertTrue(updates.isRunning());
        assertEquals(7200, updates.getVersion());
        // 7200 s minus the 600 s that have already passed leaves 6600 s until the next refresh,
        // allowing up to 5 s for the time the test itself takes.
        assertTrue(String.valueOf(updates.getTimestamp()), Math.abs(updates.getTimestamp() - 6600) <= 5);
        // a package entry that names no timeout keeps the default's
        assertEquals("3", FrameworkState.getConfigByKey().get("2").get(0).getWaitTime());
    }

    @Test
    public void aDatabaseOverItsLimitsWarnsThenTakesNoRowsAndIsClearedAtTheNextStart() throws Exception {
        LocalBroadcaster.getInstance(app).registerReceiver(receiver, new IntentFilter(IntentActions.getDatabaseLimitReached()));
        // The archive's size counts toward the database limits, so growing this file pushes the
        // total over them without real rows.
        File archive = new File(app.getFilesDir(), "TEMPZIP.zip");
        RandomAccessFile file = new RandomAccessFile(archive, "rw");
        // At 6 MiB, the first insert is expected to cross only the soft limit: it warns and the
        // row is kept.
        file.setLength(6 * 1024 * 1024);
        CollectionJobsTest.insertQosRow("over soft");
        // At 9 MiB, the second insert is expected to cross the hard limit: it warns and the row is
        // refused.
        file.setLength(9 * 1024 * 1024);
        file.close();
        CollectionJobsTest.insertQosRow("over hard");
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                synchronized (broadcasts) {
                    return broadcasts.size() == 2;
                }
            }
        });
        // The extra is false for the soft warning and true for the hard one, and each default is
        // the opposite of what is expected.
        assertFalse(broadcasts.get(0).getBooleanExtra(IntentActions.getSoftOrHard(), true));
        assertTrue(broadcasts.get(1).getBooleanExtra(IntentActions.getSoftOrHard(), false));
        List<String> rows = qosValues(FrameworkState.getDatabase());
        assertTrue(rows.contains("over soft"));
        assertFalse(rows.contains("over hard"));

        // The next start deletes the archive and empties the table.
        AutomatedCollectionManager.startCollection(false);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return FrameworkState.isDatabaseReady() && !archive.exists();
            }
        });
        assertFalse(archive.exists());
        assertFalse(qosValues(FrameworkState.getDatabase()).contains("over soft"));
    }

    @Test
    public void aCorruptDatabaseReportedInTheLogIsRecreatedEmptyAndCollectionGoesOn() throws Exception {
        CollectionJobsTest.insertQosRow("before");
        SdkLogController.logException("TUProbe", "read failed",
                new SQLiteDatabaseCorruptException("database disk image is malformed"));
        // Checked right after the call, with no wait: the database has already been recreated,
        // empty, and no failure is recorded.
        assertTrue(FrameworkState.isDatabaseReady());
        assertTrue(qosValues(FrameworkState.getDatabase()).isEmpty());
        assertFalse(PreferenceStore.isDbFailure(app));
    }

    @Test
    public void aDatabaseThatCannotBeReopenedStopsTheSdk() throws Exception {
        // Replacing the database file with a directory of the same name means it cannot be
        // reopened at that path.
        File database = app.getDatabasePath("TNData");
        assertTrue(database.delete());
        assertTrue(database.mkdir());
        SdkLogController.logException("TUProbe", "write failed",
                new SQLiteReadOnlyDatabaseException("attempt to write a readonly database"));
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !FrameworkState.isDatabaseReady();
            }
        });
        // The read-only error leads to a reopen attempt, and its failure stops the SDK.
        assertFalse(FrameworkState.isDatabaseReady());
    }

    /**
     * Makes a connected Wi-Fi network the active network, which the export and log-upload checks
     * read.
     */
    private void onWifi() {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    /**
     * Keeps only uploads whose query holds `type=log`, in arrival order.
     */
    private List<MeasurementServer.Upload> logUploads() {
        List<MeasurementServer.Upload> logs = new ArrayList<>();
        for (MeasurementServer.Upload upload : server.uploads()) {
            if (upload.query.contains("type=log")) logs.add(upload);
        }
        return logs;
    }

    /**
     * Returns the first matching broadcast received so far, or null if there is none.
     */
    private Intent received(String action) {
        synchronized (broadcasts) {
            for (Intent intent : broadcasts) {
                if (action.equals(intent.getAction())) return intent;
            }
        }
        return null;
    }

    /** The one database file in an uploaded zip, opened. */
    private SQLiteDatabase unzipDatabase(byte[] zip) throws Exception {
        // Only the first entry is read; its name must be `TNData_`, then digits, then `.sqlite`.
        ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip));
        ZipEntry entry = in.getNextEntry();
        assertNotNull(entry);
        assertTrue(entry.getName(), entry.getName().matches("TNData_\\d+\\.sqlite"));
        File file = new File(app.getCacheDir(), entry.getName());
        FileOutputStream out = new FileOutputStream(file);
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        out.close();
        // Written to the cache directory and opened read-only so the uploaded rows can be queried.
        return SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
    }

    /**
     * Returns column `Q6` of every row in the QoS table, in query order.
     */
    private static List<String> qosValues(SQLiteDatabase db) {
        List<String> values = new ArrayList<>();
        Cursor cursor = db.query(DbTables.QOS_TABLE, new String[]{"Q6"}, null, null, null, null, null);
        while (cursor.moveToNext()) {
            values.add(cursor.getString(0));
        }
        cursor.close();
        return values;
    }
}
