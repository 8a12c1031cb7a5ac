package com.calldorado.android.ad.interstitial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.calldorado.android.CalldoradoApplication;
import com.calldorado.data.AdProfile;
import com.calldorado.data.ZoneConfig;
import com.calldorado.data.ZoneListSerializer;
import com.google.android.gms.ads.AdActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class InterstitialHolderActivityTest {

    @Test
    public void zoneWhoseFirstProfileFailsShowsTheSecondsInterstitial() {
        Application app = RuntimeEnvironment.getApplication();
        ZoneConfig zone = new ZoneConfig("settings_enter_interstitial");
        AdProfile first = new AdProfile("dfp");
        first.setAdUnitId("/1001/first");
        first.setNf(true);
        AdProfile second = new AdProfile("dfp");
        second.setAdUnitId("/1001/second");
        zone.getAdProfiles().add(first);
        zone.getAdProfiles().add(second);
        ZoneListSerializer zones = new ZoneListSerializer();
        zones.add(zone);
        CalldoradoApplication.getInstance(app).getAdConfig().setAdList(ZoneListSerializer.serialize(app, zones).toString());

        final boolean[] outcome = new boolean[2];
        InterstitialController.getInstance(app).addInterstitial("settings_enter_interstitial", new InterstitialLoadListener() {
            @Override
            public void onAdLoaded() { outcome[0] = true; }

            @Override
            public void onAdFailed() { outcome[1] = true; }
        });
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(outcome[0]);
        assertFalse(outcome[1]);

        InterstitialHolderActivity holder = Robolectric.buildActivity(InterstitialHolderActivity.class,
                new Intent(app, InterstitialHolderActivity.class).putExtra("INTERSTITIAL_ZONE", "settings_enter_interstitial"))
                .setup().get();
        assertFalse(holder.isFinishing());
        Intent shown = shadowOf(app).getNextStartedActivity();
        assertEquals(AdActivity.class.getName(), shown.getComponent().getClassName());
        assertEquals("/1001/second", shown.getStringExtra(AdActivity.EXTRA_AD_UNIT_ID));

        ActivityController<AdActivity> ad = Robolectric.buildActivity(AdActivity.class, shown).setup();
        ad.get().finish();
        ad.pause().stop().destroy();
        assertTrue(holder.isFinishing());
    }
}
