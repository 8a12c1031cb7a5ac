/*
 * Checks the ad queue that AdLoadingService fills for a zone. The test stores a one-zone ad list,
 * asks for an ad at call start, runs the recorded service start by hand and reads the queue. A
 * second request at call end goes into the same service instance. The zone holds two profiles, and
 * the first one's unit id is not a placement.
 */
package com.calldorado.android.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.calldorado.android.CalldoradoApplication;
import com.calldorado.data.AdProfile;
import com.calldorado.data.ZoneConfig;
import com.calldorado.data.ZoneListSerializer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import app.callerid.AdQueue;

@RunWith(RobolectricTestRunner.class)
public class AdLoadingServiceTest {

    @Test
    public void callStartFillsTheQueueFromTheZoneAndUsedAdsAreReplaced() {
        Application app = RuntimeEnvironment.getApplication();
        // The zone is named from ad profile type 2, the same number that is passed to requestAd
        // below.
        ZoneConfig zone = new ZoneConfig(AdProfileType.nameOf(2));
        AdProfile malformed = new AdProfile("facebook");
        malformed.setAdUnitId("not a placement");
        AdProfile dfp = new AdProfile("dfp");
        dfp.setAdUnitId("/1001/incoming");
        zone.getAdProfiles().add(malformed);
        zone.getAdProfiles().add(dfp);
        ZoneListSerializer zones = new ZoneListSerializer();
        zones.add(zone);
        CalldoradoApplication.getInstance(app).getAdConfig().setAdList(ZoneListSerializer.serialize(app, zones).toString());

        AdLoadingService.requestAd(app, 2, "START_CALL_INTENT");
        Intent start = shadowOf(app).getNextStartedService();
        ServiceController<AdLoadingService> service = Robolectric.buildService(AdLoadingService.class, start).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();

        AdQueue queue = service.get().getAdQueue();
        // Both profiles are queued, the malformed one included, and the head entry has priority 1
        // and an ad view.
        assertEquals(2, queue.size());
        assertEquals(1, queue.get(0).getPriority());
        assertNotNull(queue.get(0).getAdViewProvider().getAdView());

        AdLoadingService.requestAd(app, 2, "END_CALL_INTENT");
        // withIntent reuses the running service, so the second start works on the same queue
        // object read above.
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        shadowOf(Looper.getMainLooper()).idle();
        // After the call-end request the queue holds 2 again with no used ad left, which shows
        // that used ads were replaced.
        assertEquals(2, queue.size());
        assertFalse(queue.hasUsedAd());
    }
}
