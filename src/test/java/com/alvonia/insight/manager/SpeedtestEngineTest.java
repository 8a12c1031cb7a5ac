/*
 * Runs SpeedtestManager test types against a SpeedtestServerStandIn whose address and port
 * InsightConfig returns as the control server. It checks the results stored per file type: BWR for
 * TCP download and upload, LTR for TCP ping, and UTR for a fixed-time-frame UDP test. The listener
 * feeds two sync points. End states (END, ERROR, ABORTED) go into a bounded queue that the tests
 * poll with timeouts, and the first transfer progress releases a latch the abort test waits on.
 * setUp builds a new server for each test and tearDown closes it. With the server closed, a test
 * ends in ERROR. Calling stopEngine during a transfer ends it in ABORTED.
 */
package com.alvonia.insight.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.alvonia.insight.InsightConfig;
import com.alvonia.insight.InsightCore;
import com.alvonia.insight.InsightSettings;
import com.alvonia.insight.enums.FileTypes;
import com.alvonia.insight.results.BandwidthResult;
import com.alvonia.insight.results.LatencyResult;
import com.alvonia.insight.results.UdpThroughputResult;
import com.alvonia.insight.results.speedtest.MeasurementPointThroughput;
import com.alvonia.insight.results.speedtest.MeasurementPointUdpThroughput;
import com.alvonia.insight.speedtest.ISpeedtestListener;
import com.alvonia.insight.speedtest.SpeedtestEngineError;
import com.alvonia.insight.speedtest.SpeedtestEngineStatus;
import com.alvonia.insight.speedtest.common.test.TestEnum;
import com.alvonia.insight.speedtest.common.test.TestInterface;
import com.alvonia.insight.speedtest.common.test.TestTCPDownload;
import com.alvonia.insight.speedtest.common.test.TestTCPPing;
import com.alvonia.insight.speedtest.common.test.TestTCPUpload;
import com.alvonia.insight.speedtest.common.test.udp.TestUDPFixedGeneric;
import com.alvonia.insight.speedtest.common.test.udp.UdpPackageSettings;
import com.alvonia.insight.utils.JsonUtils;
import com.alvonia.stubs.SpeedtestServerStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class SpeedtestEngineTest {

    /**
     * Opened on the loopback address; its port is read once in setUp and returned by the config.
     */
    private SpeedtestServerStandIn server;
    private SpeedtestManager manager;
    /**
     * Capacity 4. add throws IllegalStateException if a fifth end arrives while none has been
     * taken, and one test here expects at most two.
     */
    private final BlockingQueue<SpeedtestEngineStatus> ends = new ArrayBlockingQueue<SpeedtestEngineStatus>(4);
    /**
     * Counts down on the first transfer progress; later calls leave it at zero.
     */
    private final CountDownLatch transferring = new CountDownLatch(1);

    @Before
    public void setUp() throws Exception {
        server = new SpeedtestServerStandIn("127.0.0.1");
        // Held in a final local so the anonymous InsightConfig can return it.
        final int port = server.getPort();
        Context context = RuntimeEnvironment.getApplication();
        new InsightSettings(context).setNtpServer("127.0.0.1");
        InsightCore.init(context, new InsightConfig() {
            @Override
            public String P3ST_CONTROL_SERVER() {
                return "127.0.0.1";
            }

            @Override
            public int P3ST_CONTROL_PORT() {
                return port;
            }
        });
        manager = new SpeedtestManager(new ISpeedtestListener() {
            @Override
            public void onTestStatusChanged(SpeedtestEngineStatus status, SpeedtestEngineError error, long durationMs) {
                // Other states are dropped, so each poll sees only how a test finished.
                if (status == SpeedtestEngineStatus.END || status == SpeedtestEngineStatus.ERROR || status == SpeedtestEngineStatus.ABORTED) {
                    ends.add(status);
                }
            }

            @Override
            public void onPingProgress(float progress, int rttMs) {
            }

            @Override
            public void onTransferProgress(float progress, int throughputRate) {
                // Only transfer progress is counted, because only the abort test needs to know a
                // transfer has begun.
                transferring.countDown();
            }
        }, context);
    }

    @After
    public void tearDown() throws Exception {
        server.close();
    }

    @Test
    public void downloadAndUploadStoreBandwidthFromTheTraffic() throws Exception {
        TestTCPDownload download = new TestTCPDownload();
        // Measures 500 ms on one socket, with a report every 200 ms.
        download.measureLength = 500;
        download.reportingInterval = 200;
        download.testSockets = 1;
        run(download);
        TestTCPUpload upload = new TestTCPUpload();
        upload.measureLength = 500;
        upload.reportingInterval = 200;
        run(upload);

        List<String> stored = InsightCore.getDatabaseHelper().getResults(FileTypes.BWR);
        assertEquals(2, stored.size());
        BandwidthResult down = JsonUtils.fromJson(stored.get(0), BandwidthResult.class);
        assertTrue(down.Success);
        assertEquals("127.0.0.1", down.Server);
        // 200, 200 and the last 100 ms
        assertEquals(3, down.MeasurementPoints.length);
        long bytes = 0;
        for (MeasurementPointThroughput point : down.MeasurementPoints) {
            bytes += point.BytesTransmitted;
        }
        assertTrue(bytes > 0);
        // The result's total must equal the sum over its points.
        assertEquals(bytes, down.BytesTransmitted);
        // Delta is the elapsed time at each point: 200, 400, then 500, so the third point sits at
        // 500.
        assertEquals(500, down.MeasurementPoints[2].Delta);

        // Results come back in run order: index 0 is the download and index 1 the upload.
        BandwidthResult up = JsonUtils.fromJson(stored.get(1), BandwidthResult.class);
        assertTrue(up.Success);
        // the server's count of received bytes per interval
        bytes = 0;
        for (MeasurementPointThroughput point : up.MeasurementPoints) {
            bytes += point.BytesTransmitted;
        }
        // The number of upload points follows the server's reports, so it is only bounded below;
        // the last point still ends at 500 ms.
        assertTrue(up.MeasurementPoints.length >= 2 && bytes > 0);
        assertEquals(bytes, up.BytesTransmitted);
        assertEquals(500, up.MeasurementPoints[up.MeasurementPoints.length - 1].Delta);
    }

    @Test
    public void tcpPingStoresLatency() throws Exception {
        TestTCPPing ping = new TestTCPPing();
        // Three pings 50 ms apart give one LTR record with one point per ping.
        ping.pings = 3;
        ping.pingInterval = 50;
        run(ping);
        List<String> stored = InsightCore.getDatabaseHelper().getResults(FileTypes.LTR);
        assertEquals(1, stored.size());
        LatencyResult result = JsonUtils.fromJson(stored.get(0), LatencyResult.class);
        assertEquals(3, result.MeasurementPoints.length);
        assertTrue(result.RttMin >= 0);
    }

    @Test
    public void udpTimeFrameStoresSlotsOfBothDirections() throws Exception {
        TestUDPFixedGeneric udp = new TestUDPFixedGeneric();
        udp.testType = TestEnum.TEST_UDP_FIXEDTIMEFRAME;
        // Down uses 3 slots of 200 and up 6 slots of 100, so both directions span 600, which is
        // the Delta of each last point.
        udp.pkgDown = packets(200, 3);
        udp.pkgUp = packets(100, 6);
        run(udp);
        List<String> stored = InsightCore.getDatabaseHelper().getResults(FileTypes.UTR);
        assertEquals(1, stored.size());
        UdpThroughputResult result = JsonUtils.fromJson(stored.get(0), UdpThroughputResult.class);
        assertEquals(3, result.MeasurementPointsClient.length);
        assertEquals(6, result.MeasurementPointsServer.length);
        // each direction's points end at its own slots
        assertEquals(600, result.MeasurementPointsClient[2].Delta);
        assertEquals(600, result.MeasurementPointsServer[5].Delta);
        int down = 0;
        for (MeasurementPointUdpThroughput point : result.MeasurementPointsClient) {
            down += point.PackagesReceived;
        }
        // The received count may fall short of 60 by up to 20 packets but may not go above it.
        assertTrue(down > 40 && down <= 60);
        assertTrue(result.MeasurementPointsServer[0].PackagesReceived > 0);
    }

    /**
     * Both directions share package size 200 and rate 100; only the interval and the slot count
     * differ.
     */
    private static UdpPackageSettings packets(int interval, int slots) {
        UdpPackageSettings settings = new UdpPackageSettings();
        settings.packageSize = 200;
        settings.rate = 100;
        settings.interval = interval;
        settings.slots = slots;
        return settings;
    }

    @Test
    public void anUnreachableControlServerEndsInError() throws Exception {
        // Closing before the start leaves the configured port without its server, so the control
        // connection cannot be made.
        server.close();
        TestTCPDownload download = new TestTCPDownload();
        download.measureLength = 200;
        manager.startSpeedtest(download);
        // poll returns null after 10 s, so a test that never ends fails this assertion instead of
        // hanging.
        assertEquals(SpeedtestEngineStatus.ERROR, ends.poll(10, TimeUnit.SECONDS));
    }

    @Test
    public void stopDuringADownloadEndsTheTestAsAborted() throws Exception {
        TestTCPDownload download = new TestTCPDownload();
        // A 20000 ms measurement keeps the test running long enough for stopEngine to arrive
        // mid-transfer.
        download.measureLength = 20000;
        download.reportingInterval = 100;
        manager.startSpeedtest(download);
        // Stopping only after a transfer progress callback makes the abort land during the
        // transfer rather than during setup.
        assertTrue(transferring.await(10, TimeUnit.SECONDS));
        manager.stopEngine();
        assertEquals(SpeedtestEngineStatus.ABORTED, ends.poll(10, TimeUnit.SECONDS));
    }

    private void run(TestInterface test) throws InterruptedException {
        manager.startSpeedtest(test);
        // Each run gets 20 s. A timeout returns null, which fails the equality.
        assertEquals(SpeedtestEngineStatus.END, ends.poll(20, TimeUnit.SECONDS));
    }
}
