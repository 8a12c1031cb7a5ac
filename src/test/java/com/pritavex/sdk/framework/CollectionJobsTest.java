package com.pritavex.sdk.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.telephony.TelephonyManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.concurrent.Callable;

/**
 * What a started collection does: database rows, connectivity changes, tests, export. Each test
 * begins behind the deployment-key check: the state a passed check leaves (its setup run, a stored
 * key) is set up here, and no key passes.
 */
@RunWith(RobolectricTestRunner.class)
public class CollectionJobsTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void startBehindTheKey() throws Exception {
        shadowOf(app).grantPermissions("android.permission.INTERNET",
                "android.permission.ACCESS_NETWORK_STATE", "android.permission.ACCESS_COARSE_LOCATION",
                "android.permission.ACCESS_WIFI_STATE");
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 50000, 50000);
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setSimOperator("310260");
        SdkPreferences.createSdkStateManager(app);
        FrameworkState.setApplication(app);
        SdkPreferences.putPref(app, SdkPreferences.DEPLOYMENT_KEY_PREF, "k1-k2-k3");
        Method setup = AutomatedCollectionManager.class.getDeclaredMethod("runSdkSetup", Context.class, boolean.class);
        setup.setAccessible(true);
        setup.invoke(null, app, false);
        shadowOf(Looper.getMainLooper()).idle();
        Robolectric.buildService(TutelaSDKService.class).create().get().onStartJob(null);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws TUException {
                return FrameworkState.isDatabaseReady() && DbRetrieval.countConnections() > 0
                        && DbRetrieval.getDeviceDataAsStringArray() != null;
            }
        });
    }

    @After
    public void stop() throws Exception {
        AutomatedCollectionManager.stopSdk(false, true);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !FrameworkState.isDatabaseReady();
            }
        });
    }

    @Test
    public void aQosRowIsWrittenAndReadBackAndAStaleConnectionIsRefused() throws Exception {
        Bundle qos = new Bundle();
        qos.putString("Function", "QoSData");
        qos.putInt("CID", 1);
        long now = ConditionChecker.getCurrentConnectionStart();
        qos.putLong("Q0", now);
        qos.putInt("TQ27", EventType.OnManualRequest.getCode());
        int before = DbRetrieval.countData();
        new DbInsertRunnable(qos).run();
        String[][] rows = DbRetrieval.getDataAsStringArray();
        assertEquals(before + 1, DbRetrieval.countData());
        assertEquals(String.valueOf(now), rows[rows.length - 1][indexOf(DbRetrieval.getDataColumnNames(), "Q0")]);

        int connections = DbRetrieval.countConnections();
        Bundle stale = new Bundle();
        stale.putString("Function", "ConnectionData");
        stale.putLong("C4", 1L);
        new DbInsertRunnable(stale).run();
        assertEquals(connections, DbRetrieval.countConnections());
    }

    @Test
    public void aConnectivityChangeWritesAConnectionRowAndTheDeviceRowKeepsTheSimMccAndMnc() throws Exception {
        final int connections = DbRetrieval.countConnections();
        Bundle sim = DeviceTable.readSimInfo();
        assertEquals(310, sim.getInt(DeviceTable.COL_TD20));
        assertEquals(260, sim.getInt(DeviceTable.COL_TD19));

        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean onWifi = ConditionChecker.getConnectionColumn(ConditionChecker.getLastConnectionId(), "C0")
                == NetworkType3.Wifi.getCode();
        NetworkInfo other = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                onWifi ? ConnectivityManager.TYPE_MOBILE : ConnectivityManager.TYPE_WIFI, 0, true,
                NetworkInfo.State.CONNECTED);
        shadowOf(cm).setActiveNetworkInfo(other);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return DbRetrieval.countConnections() > connections;
            }
        });
        assertEquals(connections + 1, DbRetrieval.countConnections());
    }

    static int indexOf(String[] names, String name) {
        for (int i = 0; i < names.length; i++) {
            if (name.equals(names[i])) return i;
        }
        return -1;
    }

    static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
