/*
 * Logs call events into the stats store and checks that the daily alarm uploads them to a local
 * server as one batch and then empties the store. The alarm's service starts are only recorded by
 * Robolectric, so the test drains and runs them itself. The upload finishes off the test thread,
 * so the test polls for the result.
 */
package com.calldorado.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.calldorado.android.CalldoradoApplication;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.CallerIdServer;

@RunWith(RobolectricTestRunner.class)
public class StatsCommunicationServiceTest {

    @Test
    public void eventsOfTwoCallsReachTheStatsServerInOneBatchOnTheDailyAlarmAndLeaveTheStore() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        CallerIdServer server = CallerIdServer.start(0);
        String defaultUrl = CalldoradoApplication.statsUrl;
        // statsUrl is a static field, so it is pointed at the local server here and restored in
        // finally.
        CalldoradoApplication.statsUrl = server.url() + "/stats";
        try {
            // Two calls of three events each give the six events expected in the batch.
            for (int call = 0; call < 2; call++) {
                StatsReceiver.logPhoneStateRinging(app);
                StatsReceiver.logEventDirect(app, "completedcallincomingphonebookunknownnoshow");
                StatsReceiver.logPhoneStateEndCall(app);
            }
            new StatsReceiver().onReceive(app, new Intent("ACTION_DAILY_ALARM"));

            Intent command;
            for (int startId = 1; (command = shadowOf(app).getNextStartedService()) != null; startId++) {
                // Each drained start runs in a fresh service instance with a rising start id.
                Robolectric.buildService(StatsCommunicationService.class, command).create().startCommand(0, startId);
            }
            AnalyticsStore store = AnalyticsStore.getInstance(app);
            // Polls at most 200 × 25 ms, 5 s in all, until a batch has arrived and the store has
            // emptied.
            for (int i = 0; i < 200 && (server.statsBatches().isEmpty() || !store.getEventCounts().isEmpty()); i++) {
                Thread.sleep(25);
            }

            assertEquals(1, server.statsBatches().size());
            JSONArray batch = new JSONArray(server.statsBatches().get(0));
            assertEquals(6, batch.length());
            // The batch keeps the logging order: the first call's ringing event comes first and
            // the second call's end event comes last.
            assertEquals("ps_ringing_call", batch.getJSONObject(0).getString("event"));
            assertEquals("ps_idle_end_call", batch.getJSONObject(5).getString("event"));
            assertTrue(store.getEventCounts().isEmpty());
        } finally {
            CalldoradoApplication.statsUrl = defaultUrl;
            server.stop();
        }
    }
}
