/*
 * Drives the SDK's public interface through TutelaSDKStandard. It covers key validation with its
 * deployment-key status broadcast, the permission check on initialization, how consent and the
 * advertising id change stored device state, and the job and location-permission checks.
 * Broadcasts reach statusReceiver only when the main looper is idled. Work the SDK hands to its
 * task thread is awaited with waitForTasks, which queues a marker task and blocks until that task
 * has run.
 */
package com.pritavex.sdk.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The public API the app calls (TutelaSDK, implemented by TutelaSDKStandard). */
@RunWith(RobolectricTestRunner.class)
public class TutelaSDKTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final TutelaSDK sdk = new TutelaSDKStandard();
    /**
     * JUnit creates a new instance for each test, so this list starts empty in every test and
     * holds statuses in the order they arrive.
     */
    private final List<Boolean> statuses = new ArrayList<>();
    private final BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The action and extra names are written out literally here rather than taken from
            // QosKeys, so the test fixes the exact strings an app would register for.
            statuses.add(intent.getBooleanExtra("tutelaSdkDeploymentKeyStatusExtra", true));
        }
    };

    @Test
    public void placeholderKeyThrowsAndTheAppHearsFalseUntilItUnregisters() throws Exception {
        assertTrue(sdk.registerReceiver(app, statusReceiver, new IntentFilter("tutelaSdkDeploymentKeyBroadcast")));
        try {
            // The placeholder key must throw TUException, yet, as the following lines show, a
            // false status is still broadcast.
            sdk.initializeWithApiKey("Your Tutela API Key", app);
            fail("the placeholder key was accepted");
        } catch (TUException expected) {
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, statuses.size());
        assertFalse(statuses.get(0));

        // Once the receiver is unregistered, the null-key failure below must leave the list at its
        // single entry.
        assertTrue(sdk.unRegisterReceiver(app, statusReceiver));
        try {
            sdk.initializeWithApiKey(null, app);
            fail("a missing key was accepted");
        } catch (TUException expected) {
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, statuses.size());
    }

    @Test
    public void missingPermissionsThrow() {
        try {
            // This test grants no permissions, so initialization fails before the key is used,
            // with a message containing "Missing Permission".
            sdk.initializeWithApiKey("app-key-1", app);
            fail("initialized without the network permissions");
        } catch (TUException expected) {
            assertTrue(expected.getMessage().contains("Missing Permission"));
        }
    }

    @Test
    public void consentAndAdvertisingIdChangeTheStoredState() throws Exception {
        FrameworkState.setApplication(app);
        String randomId = DeviceIds.getDeviceId(app);
        sdk.setAaid("38400000-8cf0-11bd-b23e-10b96e40000d", app);
        String aaidId = DeviceIds.getDeviceId(app);
        // setAaid must change the id that getDeviceId returns.
        assertNotEquals(randomId, aaidId);

        sdk.userConsent(app, false);
        // Consent is applied on the SDK's task thread, so the test waits before it reads the
        // stored state.
        waitForTasks();
        assertEquals(AutomationSettings.ConsentState.NO, AutomationSettings.getCollectionConsent());
        // Withdrawing consent removes the stored device id.
        assertNull(SdkPreferences.getPref(app, SdkPreferences.DEVICE_ID));

        sdk.userConsent(app, true);
        waitForTasks();
        assertEquals(AutomationSettings.ConsentState.YES, AutomationSettings.getCollectionConsent());
    }

    @Test
    public void serviceIsActiveOnceItsJobIsScheduled() {
        assertFalse(sdk.isTutelaServiceActive(app));
        // Scheduling the monitor job is enough to make isTutelaServiceActive return true.
        SdkRunningMonitor.scheduleJob(app);
        assertTrue(sdk.isTutelaServiceActive(app));

        Activity activity = Robolectric.buildActivity(Activity.class).create().get();
        // Permissions are granted on the application, and checkLocationPermissions reads them
        // through the activity.
        shadowOf(app).grantPermissions("android.permission.ACCESS_FINE_LOCATION");
        assertTrue(sdk.checkLocationPermissions(activity));
    }

    /** Waits until the SDK's task thread has run what was posted before. */
    static void waitForTasks() throws InterruptedException {
        final Object done = new Object();
        final boolean[] ran = {false};
        // If TaskExecutor runs tasks one at a time in order, this marker can only run after
        // everything posted before it.
        TaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // The flag is set under the same lock the waiting thread holds. If the task
                // finishes before the wait begins, ran[0] is already true and no notify is missed.
                synchronized (done) {
                    ran[0] = true;
                    done.notifyAll();
                }
            }
        });
        synchronized (done) {
            while (!ran[0]) done.wait(5000);
        }
    }
}
