/*
 * Starts an SNTP server on loopback that answers one hour ahead, points InsightSettings at it
 * before InsightCore.init, and polls TimeServer until the time source is NTP. Once synced, the
 * reference time must be about an hour ahead of the device clock, and the drift must read minus
 * one hour, each within 2000 ms.
 */
package com.alvonia.insight.timeserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.alvonia.insight.InsightConfig;
import com.alvonia.insight.InsightCore;
import com.alvonia.insight.InsightSettings;
import com.alvonia.insight.data.TimeInfo;
import com.alvonia.insight.enums.TimeSources;
import com.alvonia.stubs.SntpServerStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TimeServerTest {

    /**
     * One hour in milliseconds: 3600 × 1000.
     */
    private static final long HOUR = 3600000L;

    @Test
    public void theSntpServersTimeBecomesTheReferenceTime() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        new InsightSettings(context).setNtpServer("127.0.0.1");
        SntpServerStandIn ntp = new SntpServerStandIn("127.0.0.1", HOUR);
        try {
            InsightCore.init(context, new InsightConfig());
            TimeInfo info = TimeServer.getTimeInfo();
            // At most 100 polls of 50 ms, about 5 s.
            for (int i = 0; i < 100 && info.TimeSource != TimeSources.NTP; i++) {
                Thread.sleep(50);
                info = TimeServer.getTimeInfo();
            }
            assertEquals(TimeSources.NTP, info.TimeSource);
            assertTrue(info.IsSynced);
            assertEquals(System.currentTimeMillis() + HOUR, TimeServer.getTimeInMillis(), 2000);
            // The device is an hour behind the server, and the drift is expected as -3600000.
            assertEquals(-HOUR, info.DeviceDriftMillis, 2000);
        } finally {
            // Closed in finally so a failed assertion still frees the server's socket.
            ntp.close();
        }
    }
}
