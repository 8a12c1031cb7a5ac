/*
 * Tests of the debug screen opened from the caller-ID settings. One test checks the four tab
 * titles and the Settings tab's content, and checks that the Stats tab counts three events once
 * the stats service has processed them. The other checks that cancelling the staging password
 * prompt leaves production on without prompting again. Each test keeps its controller in a field
 * so @After can destroy the activity.
 */
package com.calldorado.android.ui.debugDialogItems;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.TextView;

import com.calldorado.analytics.AnalyticsStore;
import com.calldorado.analytics.StatsCommunicationService;
import com.calldorado.analytics.StatsReceiver;
import com.calldorado.android.CalldoradoApplication;
import com.calldorado.android.R;
import com.calldorado.android.ui.DebugScreens;
import com.calldorado.android.ui.SettingsActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class DebugMainTest {

    private ActivityController<DebugMain> controller;

    /** The Ads page's ad-status receiver is process-wide: a test leaves none behind. */
    @After
    public void close() {
        // Pause, stop and destroy run in lifecycle order after every test.
        controller.pause().stop().destroy();
    }

    @Test
    public void theDebugTabsOpenFromTheCallerIdSettingsAndTheStatsTabCountsTheLoggedEvents() throws Exception {
        SettingsActivity settings = DebugScreens.openFromSettings(R.string.cdo_settings_debug);
        controller = DebugScreens.next(settings, DebugMain.class);
        DebugMain debug = controller.get();

        ActionBar tabs = debug.getActionBar();
        assertEquals(4, tabs.getTabCount());
        String[] titles = {"Ads", "Server", "Stats", "Settings"};
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], tabs.getTabAt(i).getText().toString());
        }

        // Three events are logged, two of them with the same name, so there are two distinct names
        // and three events in all.
        StatsReceiver.logEventDirect(debug, "debug_test_event");
        StatsReceiver.logEventDirect(debug, "debug_test_event");
        StatsReceiver.logEventDirect(debug, "other_test_event");
        Intent command;
        // Each service intent the logging started is delivered, in order and with rising start
        // ids, to a newly created StatsCommunicationService until none remain.
        for (int startId = 1; (command = shadowOf(debug.getApplication()).getNextStartedService()) != null; startId++) {
            Robolectric.buildService(StatsCommunicationService.class, command).create().startCommand(0, startId);
        }
        // Waits up to about 5 seconds (200 x 25 ms) until the store holds counts for both names,
        // rather than assuming the writes are done when startCommand returns.
        for (int i = 0; i < 200 && AnalyticsStore.getInstance(debug).getEventCounts().size() < 2; i++) {
            Thread.sleep(25);
        }
        tabs.getTabAt(2).select();
        shadowOf(Looper.getMainLooper()).idle();
        DebugScreens.click(debug, "Get all stats");

        // 3 is the total of all logged events, not the two distinct names.
        assertEquals("Current local stats: 3", ((TextView) DebugScreens.find(debug, "Current local stats")).getText().toString());
        tabs.getTabAt(3).select();
        shadowOf(Looper.getMainLooper()).idle();
        // find throws when the text is missing, so this line checks that the Settings tab shows
        // its content.
        DebugScreens.find(debug, "User aftercall settings");
    }

    @Test
    public void cancellingTheStagingPasswordLeavesProductionWithoutAskingAgain() {
        controller = DebugScreens.next(DebugScreens.openFromSettings(R.string.cdo_settings_debug), DebugMain.class);
        DebugMain debug = controller.get();
        debug.getActionBar().getTabAt(1).select();
        shadowOf(Looper.getMainLooper()).idle();
        // The staging switch on the Server tab is expected to open a password dialog, which is
        // cancelled next.
        DebugScreens.click(debug, "Switch to staging");
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();

        // Exactly one dialog shown in total means cancelling does not prompt again; the switch and
        // the config are both expected to stay off staging.
        assertEquals(1, ShadowAlertDialog.getShownDialogs().size());
        assertFalse(((CheckBox) DebugScreens.find(debug, "Switch to staging")).isChecked());
        assertFalse(CalldoradoApplication.getInstance(debug).getClientConfig().isStaging());
    }
}
