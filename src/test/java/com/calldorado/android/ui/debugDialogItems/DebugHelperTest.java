/*
 * Tests the debug Server page. The client config's debug config URL points at a local test server,
 * and config data holding the value 7 goes to the config's R. The page is expected to lack
 * priority=7 until Send config and then Update config have each completed, after which a freshly
 * opened page shows it. The controller field holds the open debug screen so it can be closed
 * before reopening and after the test.
 */
package com.calldorado.android.ui.debugDialogItems;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import com.calldorado.android.CalldoradoApplication;
import com.calldorado.android.ClientConfig;
import com.calldorado.android.R;
import com.calldorado.android.ui.DebugScreens;
import com.calldorado.android.ui.SettingsActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import server.CallerIdServer;

@RunWith(RobolectricTestRunner.class)
public class DebugHelperTest {

    private ActivityController<DebugMain> controller;

    /** The Ads page's ad-status receiver is process-wide: a test leaves none behind. */
    @After
    public void close() {
        // Pause, stop and destroy run in lifecycle order, so the activity's teardown runs before
        // the next test.
        controller.pause().stop().destroy();
    }

    /** The Server page's client config, on the debug screen opened afresh: the page reads it when built. */
    private String serverPage() {
        // Any open debug screen is torn down before another opens, so only one is live at a time.
        if (controller != null) close();
        controller = DebugScreens.next(DebugScreens.openFromSettings(R.string.cdo_settings_debug), DebugMain.class);
        // Tab 1 is the Server page; since it reads the config when built, the page is reopened
        // each time to see new values.
        controller.get().getActionBar().getTabAt(1).select();
        shadowOf(Looper.getMainLooper()).idle();
        // The config dump starts with "ClientConfig{", so the prefix search finds it.
        return ((TextView) DebugScreens.find(controller.get(), "ClientConfig{")).getText().toString();
    }

    /** Presses a config button and waits until its request has come back. */
    private static void press(DebugMain debug, String button) throws InterruptedException {
        TextView view = (TextView) DebugScreens.find(debug, button);
        view.performClick();
        // Polls up to 200 times at 25 ms, about 5 seconds, while the button stays disabled, idling
        // the looper each time so the response callback can run. When time runs out it returns
        // quietly, and the later assert reports the failure.
        for (int i = 0; i < 200 && !view.isEnabled(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void theConfigSentToTheDebugConfigServerComesBackOnUpdateAndTheServerPageShowsItsValues() throws Exception {
        CallerIdServer server = CallerIdServer.start(0);
        try {
            ClientConfig config = CalldoradoApplication.getInstance(RuntimeEnvironment.getApplication()).getClientConfig();
            // The debug config endpoint is the path /api/rootObject on the test server.
            config.setDebugConfigUrl(server.url() + "/api/rootObject");
            config.R("[{\"kind\":\"config\",\"data\":{\"ret\":0,\"o\":true,\"p\":true,\"e\":7}}]");
            assertFalse(serverPage().contains("priority=7"));

            // Send comes before Update: the data sent is what Update is expected to bring back.
            press(controller.get(), "Send config");
            press(controller.get(), "Update config");

            assertTrue(serverPage().contains("priority=7"));
        } finally {
            server.stop();
        }
    }
}
