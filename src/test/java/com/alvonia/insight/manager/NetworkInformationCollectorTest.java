/*
 * Drives what InsightCore.init sets up with a simulated GPS fix and a telephony service-state
 * change, then checks the NIR records stored. The fix must give a LocationUpdateGps record with
 * the fix's latitude. Moving from in service to out of service must give an OutOfService record.
 * The config override sets the out-of-service measurement duration to 1500 ms, and the test checks
 * that the record count stays flat once that has passed. Records can appear after a delay, so
 * awaitRecords polls the database.
 */
package com.alvonia.insight.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;

import com.alvonia.insight.InsightConfig;
import com.alvonia.insight.InsightCore;
import com.alvonia.insight.InsightSettings;
import com.alvonia.insight.enums.FileTypes;
import com.alvonia.insight.enums.TriggerEvents;
import com.alvonia.insight.results.NetworkInformationResult;
import com.alvonia.insight.utils.JsonUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NetworkInformationCollectorTest {

    @Test
    public void recordsPassiveFixesAndOutOfServiceSeconds() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Granted before init so the permission is held from the first step the SDK takes.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        new InsightSettings(app).setNtpServer("127.0.0.1");
        InsightCore.init(app, new InsightConfig() {
            @Override
            public long COVERAGE_MAPPER_SERVICE_OUT_OF_SERVICE_MEASUREMENT_DUARTION() {
                // 1500 ms, which the 2 s clock advance further down passes.
                return 1500;
            }
        });
        // the clock must have left the 10 s window after boot that counts as an airplane-mode change
        ShadowSystemClock.advanceBy(Duration.ofSeconds(20));

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(52.5);
        fix.setLongitude(13.4);
        // The fix is stamped with wall-clock time, while the shadow SystemClock is the one
        // advanced in this test.
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
        List<String> stored = awaitRecords(1);
        NetworkInformationResult result = JsonUtils.fromJson(stored.get(0), NetworkInformationResult.class);
        assertEquals(TriggerEvents.LocationUpdateGps, result.TriggerEvent);
        assertEquals(52.5, result.LocationInfo.Latitude, 1e-9);

        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        ServiceState state = new ServiceState();
        // In service is reported first, so the out-of-service report after it is a change of
        // state.
        state.setState(ServiceState.STATE_IN_SERVICE);
        shadowOf(telephony).setServiceState(state);
        state = new ServiceState();
        state.setState(ServiceState.STATE_OUT_OF_SERVICE);
        shadowOf(telephony).setServiceState(state);
        shadowOf(Looper.getMainLooper()).idle();
        stored = awaitRecords(2);
        // Index 1 expects the GPS record to stay first in the stored order.
        assertEquals(TriggerEvents.OutOfService, JsonUtils.fromJson(stored.get(1), NetworkInformationResult.class).TriggerEvent);
        // past the configured duration the polling ends
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        // Real sleeps let anything scheduled before the advance run. The count taken after the
        // first sleep must not grow during the second.
        Thread.sleep(1200);
        int count = InsightCore.getDatabaseHelper().getResults(FileTypes.NIR).size();
        Thread.sleep(1200);
        assertEquals(count, InsightCore.getDatabaseHelper().getResults(FileTypes.NIR).size());
    }

    private static List<String> awaitRecords(int count) throws InterruptedException {
        List<String> stored = InsightCore.getDatabaseHelper().getResults(FileTypes.NIR);
        // At most 100 polls of 50 ms, about 5 s. The assertion accepts more records than asked
        // for.
        for (int i = 0; i < 100 && stored.size() < count; i++) {
            Thread.sleep(50);
            stored = InsightCore.getDatabaseHelper().getResults(FileTypes.NIR);
        }
        assertTrue(stored.size() >= count);
        return stored;
    }
}
