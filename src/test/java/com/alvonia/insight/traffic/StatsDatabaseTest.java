/*
 * Checks that StatsDatabase turns the mobile byte counters of ShadowTrafficStats into
 * per-operator, per-generation totals. Each addResult call follows counter values set just before
 * it, and the tests expect the growth since the previous record to be credited to the generation
 * of the newer record. The first record of a database only sets the baseline: 1500 − 1000 = 500 on
 * Gen4 plus 1700 − 1500 = 200 on Gen3 gives the 700 total, so its own 1000 bytes count for
 * nothing. The record helper builds a result for operator "Op" with empty Wi-Fi, location and time
 * parts, and the second test leaves those parts out.
 */
package com.alvonia.insight.traffic;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.alvonia.insight.data.LocationInfo;
import com.alvonia.insight.data.RadioInfo;
import com.alvonia.insight.data.TimeInfo;
import com.alvonia.insight.data.WifiInfo;
import com.alvonia.insight.enums.NetworkGenerations;
import com.alvonia.insight.results.NetworkInformationResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTrafficStats;

@RunWith(RobolectricTestRunner.class)
public class StatsDatabaseTest {

    @Test
    public void mobileTrafficAddsUpPerOperatorAndGeneration() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        StatsDatabase database = new StatsDatabase(context);
        ShadowTrafficStats.setMobileRxBytes(1000);
        ShadowTrafficStats.setMobileTxBytes(100);
        database.addResult(record(NetworkGenerations.Gen4));
        ShadowTrafficStats.setMobileRxBytes(1500);
        ShadowTrafficStats.setMobileTxBytes(130);
        database.addResult(record(NetworkGenerations.Gen4));
        ShadowTrafficStats.setMobileRxBytes(1700);
        // Only the downlink counter moves here, and uplink stays at 130, so this record brings 200
        // bytes of downlink growth and no uplink growth to Gen3.
        database.addResult(record(NetworkGenerations.Gen3));

        // A second StatsDatabase on the same context reads the totals, so they are expected to
        // outlive the instance that wrote them.
        GroupStats[] groups = new StatsDatabase(context).getStats().getGroups();
        assertEquals(1, groups.length);
        assertEquals("Op", groups[0].operatorName);
        assertEquals(500, groups[0].gen4Downlink);
        assertEquals(30, groups[0].gen4Uplink);
        assertEquals(200, groups[0].gen3Downlink);
        assertEquals(700, groups[0].totalDownlink);
        // Two Gen4 records are expected to give a single Gen4 snapshot.
        assertEquals(1, groups[0].gen4Snapshots.size());
    }

    @Test
    public void aRecordWithoutWifiLocationOrTimeStillAppearsInTheStats() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        StatsDatabase database = new StatsDatabase(context);
        NetworkInformationResult result = new NetworkInformationResult("p", "i");
        // Only the radio part of a full record is borrowed, so Wi-Fi, location and time stay unset
        // on this result.
        result.RadioInfo = record(NetworkGenerations.Gen4).RadioInfo;
        ShadowTrafficStats.setMobileRxBytes(1000);
        database.addResult(result);
        ShadowTrafficStats.setMobileRxBytes(1400);
        database.addResult(result);

        GroupStats[] groups = database.getStats().getGroups();
        // 400 is 1400 − 1000, from two adds of the same result object.
        assertEquals(400, groups[0].gen4Downlink);
        assertEquals(1, groups[0].gen4Snapshots.size());
    }

    private static NetworkInformationResult record(NetworkGenerations generation) {
        NetworkInformationResult result = new NetworkInformationResult("p", "i");
        result.RadioInfo = new RadioInfo();
        result.RadioInfo.OperatorName = "Op";
        result.RadioInfo.OperatorCountryCode = "de";
        result.RadioInfo.NetworkGeneration = generation;
        result.WifiInfo = new WifiInfo();
        result.LocationInfo = new LocationInfo();
        result.TimeInfo = new TimeInfo();
        return result;
    }
}
