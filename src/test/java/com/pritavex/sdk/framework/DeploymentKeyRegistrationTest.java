/*
 * Tests deployment-key registration and the online key check against a `LicenceServer` started on
 * a free port. Setup writes the server's URL into the app's manifest metadata under the SDK's
 * server-URL key and clears the `SettingsProvider` singleton, so the setting is read afresh.
 * Registration is started through the private `registerDeploymentKey`, because
 * `initializeWithApiKey` sends nothing here. The tests then read the server's recorded requests,
 * the status broadcasts, and the SDK's stored preferences.
 */
package com.pritavex.sdk.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import server.LicenceServer;

/**
 * Deployment-key registration and check against the licence-server stand-in, found through the
 * SDK's ServerUrl setting. The SDK's version gate (API 17-28) keeps initializeWithApiKey silent
 * under Robolectric, so the registration begins behind it, where the SDK's DeploymentTask goes on.
 */
@RunWith(RobolectricTestRunner.class)
public class DeploymentKeyRegistrationTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final TutelaSDKStandard sdk = new TutelaSDKStandard();
    private LicenceServer server;
    private final List<Boolean> statuses = new ArrayList<>();
    private final BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Defaults to true when the extra is missing, so only an explicit refusal is recorded
            // as false.
            statuses.add(intent.getBooleanExtra("tutelaSdkDeploymentKeyStatusExtra", true));
        }
    };

    @Before
    public void setUp() throws Exception {
        shadowOf(app).grantPermissions("android.permission.INTERNET",
                "android.permission.ACCESS_NETWORK_STATE", "android.permission.ACCESS_COARSE_LOCATION");
        // Port 0 lets the server pick any free port; `server.url()` carries the port it chose.
        server = LicenceServer.start(0);
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.putString(UpdaterConfigImpl.SERVER_URL_KEY, server.url());
        Field settings = SettingsProvider.class.getDeclaredField("instance");
        settings.setAccessible(true);
        // Clearing the static instance makes the next `SettingsProvider` access build a new one,
        // after the URL above is in place.
        settings.set(null, null);
        FrameworkState.setApplication(app);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void registrationIsRefusedAndTheAppHearsFalseAfterTwoRetries() throws Exception {
        sdk.registerReceiver(app, statusReceiver, new IntentFilter("tutelaSdkDeploymentKeyBroadcast"));
        sdk.setConfig(TutelaSDKConfig.builder().setReferrer("campaign-7").build());
        sdk.initializeWithApiKey("app-key-1", app);
        // The version gate stops the call before any network work, so the server must have seen no
        // request yet.
        assertTrue("the version gate let API 35 through", server.requests().isEmpty());

        Method register = TutelaSDKStandard.class.getDeclaredMethod("registerDeploymentKey",
                String.class, String.class, Application.class);
        register.setAccessible(true);
        // Calls the step the gate withholds, with the same key and referrer the public call was
        // given.
        register.invoke(sdk, "app-key-1", "campaign-7", app);
        // Polls up to 20 s, advancing the main looper and sleeping briefly, until the first status
        // broadcast arrives.
        long end = System.currentTimeMillis() + 20000;
        while (statuses.isEmpty() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            Thread.sleep(20);
        }

        // Exactly one status, false: the retries send no broadcasts of their own.
        assertEquals(Arrays.asList(false), statuses);
        // Three requests, the first plus two retries, all refused.
        assertEquals(3, server.requests().size());
        LicenceServer.Request first = server.requests().get(0);
        assertEquals("/register", first.path);
        assertEquals("app-key-1", first.fields.get("apiKey"));
        assertEquals("campaign-7", first.fields.get("referrer"));
        assertEquals(app.getPackageName(), first.fields.get("packageName"));
        // A refused registration leaves no deployment key stored.
        assertNull(SdkPreferences.getDeploymentKey(app));
    }

    @Test
    public void refusedKeyCheckBlocksInitializationForTwoDays() throws Exception {
        SdkPreferences.setInitializationSdkIds(app, new ArrayList<>(Arrays.asList("15", "16")));
        // A refused online check returns false and also marks the key expired.
        assertFalse(DeploymentKeyRegistration.checkDeploymentKeyOnline(app, "k1-k2-k3", null));
        assertEquals("/dkcheck", server.requests().get(0).path);
        assertEquals("k1-k2-k3", server.requests().get(0).fields.get("deploymentKey"));
        assertTrue(DeploymentKeyRegistration.isDKExpired(app));

        sdk.initializeWithApiKey("app-key-1", app);
        Method canInitialize = TutelaSDKStandard.class.getDeclaredMethod("canInitialize",
                String.class, String.class, boolean.class);
        canInitialize.setAccessible(true);
        // Right after the refusal, initialization is blocked.
        assertFalse((Boolean) canInitialize.invoke(sdk, "app-key-1", null, false));

        // 72 h is 259,200,000 ms, longer than the two-day block, so backdating the last failure by
        // that much lifts it.
        long threeDaysAgo = System.currentTimeMillis() - 72L * 60 * 60 * 1000;
        SdkPreferences.setLastSdkFailTime(app, String.valueOf(threeDaysAgo));
        assertTrue((Boolean) canInitialize.invoke(sdk, "app-key-1", null, false));
    }
}
