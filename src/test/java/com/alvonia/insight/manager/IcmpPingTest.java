/*
 * Runs SpeedtestManager's ping test against the loopback address and checks what it stores. The
 * first run leaves one LTR latency result with three successful pings and ordered round-trip
 * times. It also leaves one criteria counter in InsightSettings, showing one test and one success.
 * A second run to a named host adds a second LTR result. Completion is detected through the
 * listener: awaitEnd clears lastStatus, then sleeps and idles the main looper until the status
 * reads END.
 */
package com.alvonia.insight.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.alvonia.insight.InsightConfig;
import com.alvonia.insight.InsightCore;
import com.alvonia.insight.InsightSettings;
import com.alvonia.insight.enums.FileTypes;
import com.alvonia.insight.json.LtrCriteria;
import com.alvonia.insight.results.LatencyResult;
import com.alvonia.insight.results.speedtest.MeasurementPointLatency;
import com.alvonia.insight.speedtest.ISpeedtestListener;
import com.alvonia.insight.speedtest.SpeedtestEngineError;
import com.alvonia.insight.speedtest.SpeedtestEngineStatus;
import com.alvonia.insight.utils.JsonUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class IcmpPingTest {

    /**
     * Last status the listener reported; awaitEnd sets it to null before polling for END.
     */
    private SpeedtestEngineStatus lastStatus;

    @Test
    public void pingsTheLtrServerAndStoresTheTimes() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        InsightSettings settings = new InsightSettings(context);
        // The NTP server and the only LTR server are both the loopback address, so the test's time
        // sync and pings stay on the device.
        settings.setNtpServer("127.0.0.1");
        settings.setLtrServers(new String[]{"127.0.0.1"});
        InsightCore.init(context, new InsightConfig());
        SpeedtestManager manager = new SpeedtestManager(new ISpeedtestListener() {
            @Override
            public void onTestStatusChanged(SpeedtestEngineStatus status, SpeedtestEngineError error, long durationMs) {
                lastStatus = status;
            }

            @Override
            public void onPingProgress(float progress, int rttMs) {
            }

            @Override
            public void onTransferProgress(float progress, int throughputRate) {
            }
        }, context);

        // With an empty address the ping goes to the configured LTR server, as the stored Server
        // field shows. The trailing true makes the run count toward that server's criteria.
        manager.startPingTest("", 3, 200, 1000, 56, true);
        awaitEnd();
        List<String> stored = InsightCore.getDatabaseHelper().getResults(FileTypes.LTR);
        assertEquals(1, stored.size());
        LatencyResult result = JsonUtils.fromJson(stored.get(0), LatencyResult.class);
        assertEquals("127.0.0.1", result.Server);
        assertEquals(3, result.SuccessfulPings);
        assertTrue(result.Success);
        for (MeasurementPointLatency point : result.MeasurementPoints) {
            assertTrue(point.Rtt >= 0);
        }
        assertTrue(result.RttMin >= 0 && result.RttMax >= result.RttMin);

        Set<String> criteria = settings.getLtrCriteria();
        // One LTR server gives one criteria entry.
        assertEquals(1, criteria.size());
        LtrCriteria counters = JsonUtils.fromJson(criteria.iterator().next(), LtrCriteria.class);
        assertEquals(1, counters.totalTests);
        assertEquals(1, counters.successfulTests);

        // A run without criteria pings the given address and leaves the servers' counters alone
        manager.startPingTest("localhost", 1, 200, 1000, 56);
        awaitEnd();
        assertEquals(2, InsightCore.getDatabaseHelper().getResults(FileTypes.LTR).size());
        // Set equality compares the stored JSON strings, so the counters still read one test and
        // one success.
        assertEquals(criteria, settings.getLtrCriteria());
    }

    private void awaitEnd() throws InterruptedException {
        lastStatus = null;
        // At most 200 waits of 50 ms, about 10 s, before the final assertion reports the last
        // status seen.
        for (int i = 0; i < 200 && lastStatus != SpeedtestEngineStatus.END; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(SpeedtestEngineStatus.END, lastStatus);
    }
}
