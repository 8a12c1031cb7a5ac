/*
 * Checks when starting the SDK brings up the network-measurement SDK. The first test listens for
 * the deployment-key status broadcast that the measurement SDK sends once started, and runs the
 * start without and with the server flag in the config bundle. The second test fetches a config
 * from a local test server, starts the SDK with no bundle and reads the outcome from the log.
 */
package com.calldorado;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;

import app.callerid.TestReplies;

import com.pritavex.sdk.framework.TutelaSDKStandard;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import server.CallerIdServer;

/** The Calldorado start initializes the network-measurement SDK where the Tutela server flag is on. */
@RunWith(RobolectricTestRunner.class)
public class TutelaStartTest {

    @Test
    public void startSdkInitializesTutelaOnlyWithTheServerFlagOn() {
        Activity activity = Robolectric.buildActivity(Activity.class).create().get();
        // The placeholder key makes the SDK answer at once, so the test hears that it was called.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName())
                .applicationInfo.metaData.putString("com.pritavex.sdk.framework.ApiKey", "Your Tutela API Key");
        // Each status broadcast adds its boolean extra; a broadcast that lacks the extra would
        // count as true.
        final List<Boolean> statuses = new ArrayList<>();
        new TutelaSDKStandard().registerReceiver(activity, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                statuses.add(intent.getBooleanExtra("tutelaSdkDeploymentKeyStatusExtra", true));
            }
        }, new IntentFilter("tutelaSdkDeploymentKeyBroadcast"));

        Calldorado.a(activity, null, null, null);
        // Broadcasts are delivered on the main looper, so it has to be idled before the list is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        // With no bundle there is no flag, and no status broadcast is expected.
        assertEquals(0, statuses.size());

        Bundle config = new Bundle();
        config.putBoolean("tutelaFromServer", true);
        Calldorado.a(activity, config, null, null);
        shadowOf(Looper.getMainLooper()).idle();
        // With the flag on, exactly one broadcast is expected, and it carries false.
        assertEquals(Arrays.asList(false), statuses);
    }

    @Test
    public void theServersFlagStartsTheMeasurementSdkWithTheManifestKeyUpToItsOwnChecks() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).create().get();
        CallerIdServer server = CallerIdServer.start(0);
        try {
            TestReplies.fetchConfig(activity, server);
        } finally {
            // The server is stopped in finally, so a failing fetch does not leave it running.
            server.stop();
        }
        // No bundle is passed, so the flag has to come from the config stored by the fetch above.
        Calldorado.startSdk(activity, null);
        // The key passed the SDK's key checks; its permission check stops the start on a fresh install.
        String log = ShadowLog.getLogsForTag("Calldorado").get(0).msg;
        assertTrue(log, log.startsWith("Tutela init failed: Missing Permission"));
    }
}
