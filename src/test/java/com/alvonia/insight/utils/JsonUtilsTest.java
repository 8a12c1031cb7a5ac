/*
 * Round-trips speedtest message envelopes and a bandwidth result through JsonUtils, and checks
 * that malformed input comes back as null instead of throwing. Envelopes are written with a type
 * tag followed by a msg object. Reading picks the message class from that tag, which is why the
 * casts of read.msg hold. The result path takes a FileTypes value when writing and only the target
 * class when reading.
 */
package com.alvonia.insight.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alvonia.insight.enums.FileTypes;
import com.alvonia.insight.enums.SpeedtestEndStates;
import com.alvonia.insight.results.BandwidthResult;
import com.alvonia.insight.speedtest.common.progress.ProgressMessageEnvelope;
import com.alvonia.insight.speedtest.common.progress.tcp.ProgressTCPRemoteStats;
import com.alvonia.insight.speedtest.common.test.TestMessageEnvelope;
import com.alvonia.insight.speedtest.common.test.TestTCPDownloadFixedSize;

import org.junit.Test;

public class JsonUtilsTest {

    @Test
    public void envelopesAndResultsRoundTrip() {
        TestTCPDownloadFixedSize test = new TestTCPDownloadFixedSize();
        // 5000000000 is above Integer.MAX_VALUE, so this checks that the long is not cut down to
        // an int on the way.
        test.payloadsize = 5000000000L;
        // The embedded quotes and space check that strings are escaped and unescaped.
        test.uuid = "u \"1\"";
        String json = JsonUtils.toJson(TestMessageEnvelope.wrap(test));
        assertTrue(json.startsWith("{\"type\":\"TEST_TCPDOWNLOAD_SIZE\",\"msg\":{"));
        TestMessageEnvelope read = JsonUtils.fromJson(json, TestMessageEnvelope.class);
        assertEquals(5000000000L, ((TestTCPDownloadFixedSize) read.msg).payloadsize);
        assertEquals("u \"1\"", ((TestTCPDownloadFixedSize) read.msg).uuid);

        ProgressTCPRemoteStats stats = new ProgressTCPRemoteStats();
        stats.stats = new long[]{3, 4};
        ProgressMessageEnvelope progress = JsonUtils.fromJson(JsonUtils.toJson(ProgressMessageEnvelope.wrap(stats)), ProgressMessageEnvelope.class);
        // The long array has to come back element by element, so the second element is read from
        // the parsed message.
        assertEquals(4, ((ProgressTCPRemoteStats) progress.msg).stats[1]);

        BandwidthResult result = new BandwidthResult("project", "guid");
        result.TestEndState = SpeedtestEndStates.TestEnd;
        BandwidthResult back = JsonUtils.fromJson(JsonUtils.toJson(FileTypes.BWR, result), BandwidthResult.class);
        assertEquals("guid", back.GUID);
        assertEquals(SpeedtestEndStates.TestEnd, back.TestEndState);
    }

    @Test
    public void wrongOrderUnknownTypesAndBrokenJsonGiveNull() {
        // Both keys are present but msg comes before type, and the reader is expected to give null
        // for that order.
        assertNull(JsonUtils.fromJson("{\"msg\":{},\"type\":\"TEST_TCPPING\"}", TestMessageEnvelope.class));
        assertNull(JsonUtils.fromJson("{\"type\":\"TEST_NONE\",\"msg\":{}}", TestMessageEnvelope.class));
        // A truncated document and empty input are also expected to give null.
        assertNull(JsonUtils.fromJson("{\"GUID\":", BandwidthResult.class));
        assertNull(JsonUtils.fromJson("", BandwidthResult.class));
    }
}
