/*
 * Exercises a started collection under Robolectric. It covers rows written to and read from its
 * database, connectivity and Wi-Fi scan broadcasts, and throughput and server-response tests
 * against a loopback MeasurementServer. It also covers archiving when the SIM changes.
 * startBehindTheKey stores a key, runs the private setup through reflection and starts the job
 * service; settle then waits for the startup's own export and archive. stop halts the SDK and
 * empties the tables, because the database stays open across tests. Work runs on background
 * threads, so waitFor polls a condition for up to 20 seconds while advancing the main looper.
 */
package com.pritavex.sdk.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.StatFs;
import android.location.Location;
import android.telephony.TelephonyManager;

import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowTrafficStats;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import server.MeasurementServer;

/**
 * What a started collection does: database rows, connectivity changes, tests, export. Each test
 * begins behind the deployment-key check: the state a passed check leaves (its setup run, a stored
 * key; for the tests, its expiry) is set up here, and no key passes.
 */
@RunWith(RobolectricTestRunner.class)
public class CollectionJobsTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void startBehindTheKey() throws Exception {
        // Granted before the SDK starts, so permission checks made during startup already pass.
        shadowOf(app).grantPermissions("android.permission.INTERNET",
                "android.permission.ACCESS_NETWORK_STATE", "android.permission.ACCESS_COARSE_LOCATION",
                "android.permission.ACCESS_WIFI_STATE");
        // Registers 100000 blocks, 50000 free and 50000 available, for the data directory, so
        // StatFs there returns fixed numbers; a later test compares a storage column against the
        // same StatFs read.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 50000, 50000);
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // "310260" is a three-digit MCC 310 followed by MNC 260, which the device row is later
        // checked to hold.
        shadowOf(telephony).setSimOperator("310260");
        // The state manager and the application must be in place before the key preference is
        // written and the setup runs.
        SdkPreferences.createSdkStateManager(app);
        FrameworkState.setApplication(app);
        SdkPreferences.putPref(app, SdkPreferences.DEPLOYMENT_KEY_PREF, "k1-k2-k3");
        // runSdkSetup is private; invoking it with a null receiver requires it to be static.
        Method setup = AutomatedCollectionManager.class.getDeclaredMethod("runSdkSetup", Context.class, boolean.class);
        setup.setAccessible(true);
        setup.invoke(null, app, false);
        shadowOf(Looper.getMainLooper()).idle();
        // onStartJob is called with null parameters, starting collection directly on a built
        // service instance.
        Robolectric.buildService(TutelaSDKService.class).create().get().onStartJob(null);
        settle();
    }

    /** Waits until the start's own export and archive have settled. */
    private void settle() throws Exception {
        Callable<Boolean> started = new Callable<Boolean>() {
            @Override
            public Boolean call() throws TUException {
                // The start counts as settled once several things hold: the database is ready, a
                // connection row and the device data exist, upload and polling are off, and no
                // export or archive is pending.
                return FrameworkState.isDatabaseReady() && DbRetrieval.countConnections() > 0
                        && DbRetrieval.getDeviceDataAsStringArray() != null
                        && !FrameworkState.isUploadEnabled() && !FrameworkState.isPollingEnabled()
                        && !NetworkQueueController.hasPendingExportDatabase()
                        && !PreferenceStore.isArchivingInProgress(app);
            }
        };
        // the start's own export and archive settle before a test goes on
        waitFor(started);
        // Twenty rounds of 100 ms looper time plus a 50 ms sleep, about two seconds, let late work
        // run. The second wait confirms the settled state still holds afterwards.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
        waitFor(started);
    }

    @After
    public void stop() throws Exception {
        AutomatedCollectionManager.stopSdk(false, true);
        // Waits until the database reports not ready, so the next test's setup starts from a
        // stopped SDK.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !FrameworkState.isDatabaseReady();
            }
        });
        // the database stays open across the tests of this class: the next one starts as on a fresh install
        DatabaseUtils.clearTables(FrameworkState.getDatabase(), true);
    }

    @Test
    public void aQosRowIsWrittenAndReadBackAndAStaleConnectionIsRefused() throws Exception {
        Bundle qos = new Bundle();
        qos.putString("Function", "QoSData");
        qos.putInt("CID", 1);
        // Q0 is no earlier than both the current connection start and the last test start, so this
        // row is accepted, unlike the stale connection row below.
        long now = Math.max(ConditionChecker.getCurrentConnectionStart(), QoSTable.getLastTestStart());
        qos.putLong("Q0", now);
        qos.putInt("TQ27", EventType.OnManualRequest.getCode());
        qos.putString("Q6", "read back");
        // The runnable runs on this thread, so the row is in place when it returns.
        new DbInsertRunnable(qos).run();
        String[][] rows = DbRetrieval.getDataAsStringArray();
        String[] names = DbRetrieval.getDataColumnNames();
        boolean found = false;
        // A row matches only with both its Q6 label and its Q0 time.
        for (String[] row : rows) {
            found |= "read back".equals(row[indexOf(names, "Q6")])
                    && String.valueOf(now).equals(row[indexOf(names, "Q0")]);
        }
        assertTrue(found);

        int connections = DbRetrieval.countConnections();
        Bundle stale = new Bundle();
        stale.putString("Function", "ConnectionData");
        // A connection row carrying only C4 = 1 is refused, so the connection count stays
        // unchanged.
        stale.putLong("C4", 1L);
        new DbInsertRunnable(stale).run();
        assertEquals(connections, DbRetrieval.countConnections());
    }

    @Test
    public void aQosRunAgainstTheLoopbackServersWritesOneQosRowFromThatTraffic() throws Exception {
        final MeasurementServer server = MeasurementServer.start(0);
        Thread counters = null;
        try {
            Map<String, String> nat = new HashMap<>();
            // The default configuration turns both tests on over Wi-Fi and cellular and points
            // them at the local server: five probes of size 1, timeout 2, delay 10, and throughput
            // size 0.
            nat.put("default", "{\"enableServerResponseTestOverWifi\":\"true\","
                    + "\"enableServerResponseTestOverCellular\":\"true\","
                    + "\"enableThroughputTestOverWifi\":\"true\",\"enableThroughputTestOverCellular\":\"true\","
                    + "\"qos\":{\"qosServerResponseTestUrl\":\"127.0.0.1\","
                    + "\"downloadThroughputTestUrl\":\"" + server.url() + "/speed/\","
                    + "\"uploadThroughputTestUrl\":\"" + server.url() + "/speed/\","
                    + "\"throughputTestSize\":\"0\",\"numberOfServerResponseTestPackets\":\"5\","
                    + "\"serverResponseTestPacketSize\":\"1\",\"serverResponseTestTimeout\":\"2\","
                    + "\"serverResponseTestPacketDelay\":\"10\"}}");
            assertTrue(ConfigurationContainer.parseConfiguration(nat));
            deliverLocation(49.28, -123.12);
            // The expiry is in seconds, an hour past now, so the tests this test runs find it
            // unexpired.
            SdkPreferences.putPref(app, SdkPreferences.GET_DK_EXPIRATION_TIME,
                    String.valueOf(System.currentTimeMillis() / 1000 + 3600));
            // The host keeps no traffic counters for the app: the device-wide counters that
            // the SDK reads follow the traffic the stand-in serves and takes.
            counters = new Thread(new Runnable() {
                @Override
                public void run() {
                    while (!Thread.currentThread().isInterrupted()) {
                        // Every 5 ms the shadow totals are copied from the server's byte counts,
                        // so SDK reads during a test see them grow.
                        ShadowTrafficStats.setTotalRxBytes((int) server.bytesSent());
                        ShadowTrafficStats.setTotalTxBytes((int) server.bytesReceived());
                        try {
                            Thread.sleep(5);
                        } catch (InterruptedException e) {
                            return;
                        }
                    }
                }
            });
            // A daemon thread never keeps the test JVM alive.
            counters.setDaemon(true);
            counters.start();
            // the queue's throughput task, then its server-response task, as the queue runs them
            new InsertDataHelper.ThroughputTestTask(EventType.OnManualRequest.getCode(),
                    System.currentTimeMillis(), ConfigurationContainer.buildCurrentConfiguration(), null).run();
            // The throughput row is recognised by T10 starting with 1.0. The server-response test
            // runs only after that row lands.
            waitFor(new Callable<Boolean>() {
                @Override
                public Boolean call() throws TUException {
                    return qosRow("1.0") != null;
                }
            });
            new InsertDataHelper.ServerResponseTestTask(EventType.OnManualRequest.getCode(),
                    System.currentTimeMillis(), ConfigurationContainer.buildCurrentConfiguration(), null).run();
            waitFor(new Callable<Boolean>() {
                @Override
                public Boolean call() throws TUException {
                    return qosRow("2.0") != null;
                }
            });
            String[] names = DbRetrieval.getDataColumnNames();
            String[] throughput = qosRow("1.0");
            String[] response = qosRow("2.0");
            // download bytes and speed, from the bytes the stand-in served
            assertEquals(server.bytesSent(), (long) values(throughput[indexOf(names, "Q3")])[0]);
            // Index 2 of T1 must be positive, as must index 2 of T10 below.
            assertTrue(values(throughput[indexOf(names, "T1")])[2] > 0);
            // one UDP probe each, echoed, and a round-trip time from them
            assertEquals(5, server.echoes());
            assertTrue(values(response[indexOf(names, "T10")])[2] > 0);
            // TQ31 lists the loopback address twice, in the bracketed list form.
            assertEquals("[127.0.0.1,127.0.0.1]", response[indexOf(names, "TQ31")]);
        } finally {
            if (counters != null) {
                // The counters thread is stopped before the totals are reset and the server is
                // shut down.
                counters.interrupt();
            }
            ShadowTrafficStats.restoreDefaults();
            server.stop();
        }
    }

    @Test
    public void aStabilityCheckedDownloadThatRunsToItsEndKeepsItsMeasurement() throws Exception {
        MeasurementServer server = MeasurementServer.start(0);
        try {
            // the host keeps no traffic counters for the app: the device-wide ones are read
            ShadowTrafficStats.setTotalRxBytes(0);
            // The path asks the server for 1 MB; the byte count must come back as exactly 1024 *
            // 1024 = 1048576.
            Bundle result = NetworkSpeedTester.downloadTest(app, server.url() + "/speed/1MB", 10000, true);
            assertNotNull("a finished download is no stopped test", result);
            assertEquals(1024 * 1024, result.getDouble(QosKeys.getDownloadBytesKey()), 0);
            assertTrue(result.getDouble(QosKeys.getDownloadSpeedKey()) > 0);
        } finally {
            ShadowTrafficStats.restoreDefaults();
            server.stop();
        }
    }

    @Test
    public void aWifiConnectivityChangeWritesItsConnectionRowAndTheDeviceRowKeepsTheSim() throws Exception {
        // This row shows that a connectivity change on the same SIM leaves the data in place.
        insertQosRow("kept");
        final int connections = DbRetrieval.countConnections();
        connectWifi("home", "02:00:00:00:00:01");
        // Connectivity handling runs off this thread, so the new connection row is awaited rather
        // than read straight away.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return DbRetrieval.countConnections() > connections;
            }
        });
        // Reads the newest connection row: C0 must hold the Wi-Fi type code, and C8 and C9 the
        // SSID and BSSID passed in.
        Cursor row = FrameworkState.getDatabase().rawQuery("SELECT C0, C8, C9 FROM "
                + ConditionChecker.TABLE + " ORDER BY _id DESC LIMIT 1", null);
        assertTrue(row.moveToFirst());
        assertEquals(NetworkType3.Wifi.getCode(), row.getInt(0));
        assertEquals("home", row.getString(1));
        assertEquals("02:00:00:00:00:01", row.getString(2));
        row.close();
        Bundle sim = DeviceTable.readSimInfo();
        // The SIM columns hold MCC 310 and MNC 260, split from the operator set in setup.
        assertEquals(310, sim.getInt(DeviceTable.COL_TD20));
        assertEquals(260, sim.getInt(DeviceTable.COL_TD19));
        // the same SIM archives nothing
        assertTrue(hasQosRow("kept"));
    }

    @Test
    public void aConnectivityChangeOnAnotherSimArchivesTheDatabase() throws Exception {
        insertQosRow("archived");
        // "23415" gives MCC 234 and the two-digit MNC 15, unlike setup's operator. The next
        // connectivity change must therefore archive the database into TEMPZIP.zip and rewrite the
        // SIM columns.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimOperator("23415");
        connectWifi("work", "02:00:00:00:00:02");
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws TUException {
                // Both changes are awaited together: the old row gone and the device row rewritten
                // with MCC 234.
                return !hasQosRow("archived") && DeviceTable.readSimInfo().getInt(DeviceTable.COL_TD20) == 234;
            }
        });
        assertFalse(hasQosRow("archived"));
        assertEquals(15, DeviceTable.readSimInfo().getInt(DeviceTable.COL_TD19));
        assertTrue(new File(app.getFilesDir(), "TEMPZIP.zip").exists());
    }

    @Test
    public void aWifiScanWritesVisibilityRowsWithTheLastLocation() throws Exception {
        // This first fix at 1, 2 is held before the restart and dropped when the restarted client
        // fails, as the latitude check shows.
        deliverLocation(1, 2);
        restartWith("{\"enableCollectingWifiScans\":\"true\"}");
        // getLatitude gives the default error code when no fix is held.
        assertEquals(TUException.getDefaultErrorCode(), GoogleLocationService.getLatitude(), 0);
        deliverLocation(49.28, -123.12);
        List<ScanResult> scan = new ArrayList<>();
        // Twelve access points at 2412 with levels -40 down to -51, while only ten rows are
        // expected.
        for (int i = 0; i < 12; i++) {
            ScanResult result = new ScanResult();
            result.SSID = "ap" + i;
            result.BSSID = "02:00:00:00:01:" + (10 + i);
            result.level = -40 - i;
            result.frequency = 2412;
            result.capabilities = "[ESS]";
            scan.add(result);
        }
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setScanResults(scan);
        app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Waits for at least ten rows, then the next line checks that no more than ten
                // were written.
                return DbRetrieval.countWifiVisibility() >= 10;
            }
        });
        // the first ten of the scan, each with the fix play-services-location handed over
        assertEquals(10, DbRetrieval.countWifiVisibility());
        Cursor rows = FrameworkState.getDatabase().rawQuery("SELECT * FROM " + WifiVisibilityTable.tableName
                + " ORDER BY _id", null);
        assertTrue(rows.moveToFirst());
        // Columns by index: 2 holds the BSSID, 3 the SSID, 6 the fix as latitude, longitude,
        // altitude, accuracy and bearing accuracy.
        assertEquals("02:00:00:00:01:10", rows.getString(2));
        assertEquals("ap0", rows.getString(3));
        assertEquals("[49.28,-123.12,120.0,8.0,2.5]", rows.getString(6));
        rows.close();
    }

    @Test
    public void aQosResultCarriesTheDeviceValuesAndBringsAppDataUsageRows() throws Exception {
        // Application data usage is turned on by configuration, which restarts collection.
        restartWith("{\"enableApplicationDataUsage\":\"true\"}");
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        // Fixed memory figures; TQ13 must later equal availMem exactly.
        memory.availMem = 1500000000L;
        memory.totalMem = 4000000000L;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
        // A sticky battery broadcast with level 45 of scale 100 while charging; TQ15 is expected
        // as 45 / 100 = 0.45.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 45)
                .putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING));
        deliverLocation(49.28, -123.12);
        // a server-response result as the SDK's runner publishes it
        Bundle result = new Bundle();
        long now = System.currentTimeMillis();
        result.putBoolean(QosKeys.getThroughputFlagKey(), false);
        result.putLong(QosKeys.getStartTimeKey(), now);
        result.putLong(QosKeys.getEndTimeKey(), now);
        // Type 2 makes this a server-response result, so its row is found by T10 starting with
        // 2.0.
        result.putInt(QosKeys.keyQosType(), 2);
        result.putInt(QosKeys.keyTriggerType(), EventType.OnManualRequest.getCode());
        // Uses the SDK's current connection id, so the usage row can be matched to this result's
        // connection.
        result.putInt(QosKeys.keyConnectionId(), AutomatedCollectionManager.getConnectionId());
        NetworkSpeedTester.sendResultBroadcast(result);
        final String[][] row = new String[1][];
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws TUException {
                row[0] = qosRow("2.0");
                return row[0] != null && DbRetrieval.countApplicationData() > 0;
            }
        });
        // memory, battery and storage as the host reports them
        String[] names = DbRetrieval.getDataColumnNames();
        assertEquals("1500000000", row[0][indexOf(names, "TQ13")]);
        assertEquals("0.45", row[0][indexOf(names, "TQ15")]);
        assertEquals(String.valueOf(BatteryState.TUDeviceBatteryStateCharging.getValue()), row[0][indexOf(names, "TQ16")]);
        // TQ17 must equal the available bytes StatFs reports for the data directory, which the
        // registration in setup fixed.
        assertEquals(String.valueOf(new StatFs(Environment.getDataDirectory().getPath()).getAvailableBytes()),
                row[0][indexOf(names, "TQ17")]);
        // the installed app's usage row, on the result's connection
        Cursor adu = FrameworkState.getDatabase().rawQuery("SELECT ADU1 FROM " + AppDataUsageRowBuilder.TABLE
                + " WHERE ADU3 = ?", new String[]{app.getPackageName()});
        assertTrue(adu.moveToFirst());
        // The usage row for this app's package must carry the same CID as the QoS row.
        assertEquals(row[0][indexOf(names, "CID")], adu.getString(0));
        adu.close();
    }

    /** Applies a configuration and restarts collection as a new configuration does. */
    private void restartWith(String config) throws Exception {
        Map<String, String> nat = new HashMap<>();
        nat.put("default", config);
        // Once the configuration is accepted and the test state reset, settle waits for the
        // restarted collection as setup does.
        assertTrue(ConfigurationContainer.parseConfiguration(nat));
        ConfigurationContainer.resetTestState();
        settle();
        // the host has no Play services: the restarted client's connection fails, and the fix
        // held from before is dropped as the failure handler drops it
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !GoogleLocationService.isConnecting()
                        && GoogleLocationService.getLatitude() == TUException.getDefaultErrorCode();
            }
        });
    }

    /** The system's connectivity broadcast for a Wi-Fi network that has connected. */
    private void connectWifi(String ssid, String bssid) {
        // The shadow Wi-Fi manager reports this SSID and BSSID as the current connection before
        // the broadcast goes out.
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setBSSID(bssid);
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        // A connected Wi-Fi NetworkInfo is both the active network and the broadcast's extra, so
        // the receiver sees the same state either way.
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(wifi);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, wifi));
    }

    /**
     * Builds the same QoS row as the first test, labelled through Q6 so that hasQosRow can find
     * it.
     */
    static void insertQosRow(String label) {
        Bundle qos = new Bundle();
        qos.putString("Function", "QoSData");
        qos.putInt("CID", 1);
        qos.putLong("Q0", Math.max(ConditionChecker.getCurrentConnectionStart(), QoSTable.getLastTestStart()));
        qos.putInt("TQ27", EventType.OnManualRequest.getCode());
        qos.putString("Q6", label);
        new DbInsertRunnable(qos).run();
    }

    private static boolean hasQosRow(String label) throws TUException {
        String[][] rows = DbRetrieval.getDataAsStringArray();
        int column = indexOf(DbRetrieval.getDataColumnNames(), "Q6");
        // An empty table gives null rows and so no match.
        if (rows == null) return false;
        for (String[] row : rows) {
            if (label.equals(row[column])) return true;
        }
        return false;
    }

    /** A fix as play-services-location hands it to the SDK's location callback. */
    static void deliverLocation(double latitude, double longitude) throws Exception {
        Location location = new Location("fused");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAltitude(120);
        location.setAccuracy(8);
        location.setBearingAccuracyDegrees(2.5f);
        // The private callback field is read by reflection and handed a one-fix LocationResult, as
        // the fused provider would deliver it.
        Field callback = GoogleLocationService.class.getDeclaredField("locationCallback");
        callback.setAccessible(true);
        ((LocationCallback) callback.get(FrameworkState.getLocationService()))
                .onLocationResult(LocationResult.create(Collections.singletonList(location)));
    }

    /** The active QoS row of the given type (T10's first value: 1.0 throughput, 2.0 server response). */
    private static String[] qosRow(String type) throws TUException {
        String[][] rows = DbRetrieval.getDataAsStringArray();
        if (rows == null) return null;
        int column = indexOf(DbRetrieval.getDataColumnNames(), "T10");
        for (String[] row : rows) {
            // Matching "[" + type + "," picks a row whose first T10 value is the type; the first
            // such row is returned, or null if there is none.
            if (row[column] != null && row[column].startsWith("[" + type + ",")) return row;
        }
        return null;
    }

    private static double[] values(String array) {
        // Strips the first and last character and splits on commas; for example "[1.0,5,2.5]"
        // gives {1.0, 5.0, 2.5}.
        String[] parts = array.substring(1, array.length() - 1).split(",");
        double[] values = new double[parts.length];
        for (int i = 0; i < parts.length; i++) {
            values[i] = Double.parseDouble(parts[i]);
        }
        return values;
    }

    static int indexOf(String[] names, String name) {
        for (int i = 0; i < names.length; i++) {
            if (name.equals(names[i])) return i;
        }
        // A missing name gives -1, so an array read with it throws.
        return -1;
    }

    static void waitFor(Callable<Boolean> condition) throws Exception {
        // Polls for up to 20 seconds. Each round runs 500 ms of looper time and sleeps 20 ms so
        // background threads progress. On timeout it returns without failing, and the caller's
        // assertions fail instead.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            Thread.sleep(20);
        }
        // A final idle runs anything the last round posted.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
