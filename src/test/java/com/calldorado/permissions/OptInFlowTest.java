/*
 * Runs the SDK's opt-in from a bare host activity. The init call starts a loading screen, the
 * loading screen starts the opt-in screen, and the outcome returns to the host through the full
 * callback registered in setUp. The callback's values land in fields that start as null, so a test
 * can tell whether it fired. Accepting through the web view's JavaScript bridge and backing out
 * are each checked against the client config.
 */
package com.calldorado.permissions;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.calldorado.Calldorado;
import com.calldorado.android.CalldoradoApplication;
import com.calldorado.android.ClientConfig;
import com.calldorado.util.PermissionUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OptInFlowTest {

    private Application app;
    private Activity host;
    /**
     * Boxed, so null means the callback never ran.
     */
    private Boolean accepted;
    private int[] results;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        host = Robolectric.buildActivity(Activity.class).setup().get();
        // Initialising with this callback starts the loading screen and sends the init broadcast
        // that the first test reads.
        Calldorado.a(host, null, null, new Calldorado.CalldoradoFullCallback() {
            @Override
            public void a(boolean isAccepted, String[] permissions, int[] grantResults) {
                accepted = isAccepted;
                results = grantResults;
            }
        });
    }

    /** Runs the loading screen (after the SDK's init has run) and gives the opt-in screen it opens. */
    private DynamicOptIn openOptIn() {
        Intent loading = shadowOf(host).getNextStartedActivity();
        // The loading screen must be the first activity the host started.
        assertEquals(EEALoadingActivity.class.getName(), loading.getComponent().getClassName());
        shadowOf(Looper.getMainLooper()).idle();
        EEALoadingActivity loadingActivity = Robolectric.buildActivity(EEALoadingActivity.class, loading).setup().get();
        Intent optIn = shadowOf(loadingActivity).getNextStartedActivity();
        // The loading screen finishes itself once it has started the opt-in screen.
        assertTrue(loadingActivity.isFinishing());
        return Robolectric.buildActivity(DynamicOptIn.class, optIn).setup().get();
    }

    @Test
    public void acceptingTheOptInReportsAcceptanceAndPermissionsToTheHost() {
        // The first broadcast sent since setUp must be the SDK's init action.
        Intent init = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals("com.calldorado.android.intent.INITSDK", init.getAction());
        shadowOf(app).grantPermissions(PermissionUtil.PERMISSIONS);

        DynamicOptIn optIn = openOptIn();
        // The web page reaches Java through the object registered as "Android"; calling accept on
        // it acts as the user's tap.
        CardScreenGroup bridge = (CardScreenGroup) shadowOf(optIn.webView).getJavascriptInterface("Android");
        bridge.accept();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(optIn.isFinishing());
        assertEquals(Boolean.TRUE, accepted);
        // Five results, each 0 (PERMISSION_GRANTED), since every permission was granted before the
        // screen opened.
        assertArrayEquals(new int[]{0, 0, 0, 0, 0}, results);
        ClientConfig config = CalldoradoApplication.getInstance(app).getClientConfig();
        assertTrue(config.isOptInHandled());
        // Accepting records exactly one settings change.
        assertEquals(1, config.getSettingsChangeCount());
        // A later start of the host opens no second opt-in.
        shadowOf(app).clearNextStartedActivities();
        Calldorado.a(host, null, null, null);
        assertNull(shadowOf(host).getNextStartedActivity());
    }

    @Test
    public void backingOutWithoutPermissionsReportsARefusal() {
        // READ_PHONE_STATE is denied, so backing out leaves without it and the first result comes
        // back as -1 (PERMISSION_DENIED).
        shadowOf(app).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        DynamicOptIn optIn = openOptIn();
        optIn.onBackPressed();

        assertEquals(Boolean.FALSE, accepted);
        assertEquals(-1, results[0]);
        assertFalse(CalldoradoApplication.getInstance(app).getClientConfig().isOptinAccepted());
    }
}
