package com.pritavex.sdk.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowStatFs;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Start and stop of collection. Each test begins behind the deployment-key check: the state a
 * passed check leaves (its setup run, a stored key) is set up here, and no key passes.
 */
@RunWith(RobolectricTestRunner.class)
public class CollectionStartTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Boolean> states = new ArrayList<>();
    private final BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            states.add(intent.getBooleanExtra(QosKeys.getResultExtraKey(), true));
        }
    };

    @Before
    public void startBehindTheKey() throws Exception {
        shadowOf(app).grantPermissions("android.permission.INTERNET",
                "android.permission.ACCESS_NETWORK_STATE", "android.permission.ACCESS_COARSE_LOCATION");
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 50000, 50000);
        FrameworkState.setApplication(app);
        SdkPreferences.putPref(app, SdkPreferences.DEPLOYMENT_KEY_PREF, "k1-k2-k3");
        LocalBroadcaster.getInstance(app).registerReceiver(stateReceiver,
                new IntentFilter(QosKeys.getDeploymentKeyAction()));
        Method setup = AutomatedCollectionManager.class.getDeclaredMethod("runSdkSetup", Context.class, boolean.class);
        setup.setAccessible(true);
        setup.invoke(null, app, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("setup reports the SDK ready to start", true, states.get(0));

        TutelaSDKService service = Robolectric.buildService(TutelaSDKService.class).create().get();
        service.onStartJob(null);
        waitUntilRunning(true);
    }

    @After
    public void stop() throws Exception {
        AutomatedCollectionManager.stopSdk(false, true);
        LocalBroadcaster.getInstance(app).unregisterReceiver(stateReceiver);
        waitUntilRunning(false);
    }

    @Test
    public void theServiceStartsCollectionAndStopTutelaServiceEndsIt() throws Exception {
        assertTrue(FrameworkState.isDatabaseReady());
        assertTrue(hasReceiverFor(ConnectivityManager.CONNECTIVITY_ACTION));
        assertTrue(hasReceiverFor("android.os.action.DEVICE_IDLE_MODE_CHANGED"));

        new TutelaSDKStandard().stopTutelaService();
        waitUntilRunning(false);
        assertFalse(FrameworkState.isDatabaseReady());
        assertFalse(hasReceiverFor(ConnectivityManager.CONNECTIVITY_ACTION));
        assertFalse(hasReceiverFor("android.os.action.DEVICE_IDLE_MODE_CHANGED"));
    }

    @Test
    public void anOlderSdkInAnotherAppTakesOver() throws Exception {
        SdkRunningMonitor.registerReceiver2(app);
        SdkRunningMonitor.setSdkRunningFlag(true);
        app.sendBroadcast(new Intent(SdkRunningMonitor.REQUEST_ACTION)
                .putExtra(SdkRunningMonitor.REQUEST_PACKAGE_EXTRA, "com.example.other")
                .putExtra(SdkRunningMonitor.REQUEST_TS_EXTRA, 1L));
        waitUntilRunning(false);
        assertFalse(FrameworkState.isDatabaseReady());
    }

    @Test
    public void backInTheForegroundTheKeyIsCheckedAgainAndItsRefusalStopsCollection() throws Exception {
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).create().start();
        TutelaSDKTest.waitForTasks();
        activity.stop();
        TutelaSDKTest.waitForTasks();
        assertTrue(ActivityTracker.isInBackground());

        activity.start();
        waitUntilRunning(false);
        assertFalse(ActivityTracker.isInBackground());
        assertFalse(FrameworkState.isDatabaseReady());
        assertEquals(false, states.get(states.size() - 1));
    }

    private boolean hasReceiverFor(String action) {
        for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers()) {
            if (wrapper.getIntentFilter().hasAction(action)) return true;
        }
        return false;
    }

    private void waitUntilRunning(boolean running) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (FrameworkState.isDatabaseReady() != running && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
