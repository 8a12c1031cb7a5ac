/*
 * Checks that an interstitial zone falls through to its next ad profile and that
 * InterstitialHolderActivity shows the loaded ad until it is closed. freshController resets the
 * process-wide InterstitialController. loadZone stores the zone and registers a listener that
 * counts loaded and failed reports. holderShowsUntilClosed opens the holder, finds the AdActivity
 * it started and closes it. In the first test the first profile carries the Nf flag; in the
 * second, the first provider's load runs past its timeout.
 */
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

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class InterstitialHolderActivityTest {

    /** The controller is the process's: each test starts it on its own application with no loaders. */
    @Before
    public void freshController() {
        InterstitialController.getInstance(RuntimeEnvironment.getApplication()).setContext(RuntimeEnvironment.getApplication());
        InterstitialController.getInstance(RuntimeEnvironment.getApplication()).clear();
    }

    /** Stores the zone settings_enter_interstitial with the profiles, in order, and starts its load: the loaded and failed reports are counted. */
    private static int[] loadZone(Application app, AdProfile... profiles) {
        ZoneConfig zone = new ZoneConfig("settings_enter_interstitial");
        for (AdProfile profile : profiles) zone.getAdProfiles().add(profile);
        ZoneListSerializer zones = new ZoneListSerializer();
        zones.add(zone);
        CalldoradoApplication.getInstance(app).getAdConfig().setAdList(ZoneListSerializer.serialize(app, zones).toString());
        // Index 0 counts onAdLoaded and index 1 counts onAdFailed, and the array is returned so
        // the test can read both counts after idling the looper.
        final int[] outcomes = new int[2];
        InterstitialController.getInstance(app).addInterstitial("settings_enter_interstitial", new InterstitialLoadListener() {
            @Override
            public void onAdLoaded() { outcomes[0]++; }

            @Override
            public void onAdFailed() { outcomes[1]++; }
        });
        return outcomes;
    }

    /** The holder of the zone shows the ad of the unit and stays until the ad is closed. */
    private static void holderShowsUntilClosed(Application app, String adUnitId) {
        InterstitialHolderActivity holder = Robolectric.buildActivity(InterstitialHolderActivity.class,
                new Intent(app, InterstitialHolderActivity.class).putExtra("INTERSTITIAL_ZONE", "settings_enter_interstitial"))
                .setup().get();
        Intent shown;
        // Other activities may be started before the ad, so starts are skipped until one for
        // AdActivity turns up.
        do {
            shown = shadowOf(app).getNextStartedActivity();
        } while (!AdActivity.class.getName().equals(shown.getComponent().getClassName()));
        // The shown ad has to belong to the expected unit, which shows which profile won.
        assertEquals(adUnitId, shown.getStringExtra(AdActivity.EXTRA_AD_UNIT_ID));
        assertFalse(holder.isFinishing());
        // The ad activity is finished and then driven through pause, stop and destroy; the holder,
        // not finishing before this, is expected to be finishing afterwards.
        ActivityController<AdActivity> ad = Robolectric.buildActivity(AdActivity.class, shown).setup();
        ad.get().finish();
        ad.pause().stop().destroy();
        assertTrue(holder.isFinishing());
    }

    @Test
    public void zoneWhoseFirstProfileFailsShowsTheSecondsInterstitial() {
        Application app = RuntimeEnvironment.getApplication();
        AdProfile first = new AdProfile("dfp");
        first.setAdUnitId("/1001/first");
        first.setNf(true);
        AdProfile second = new AdProfile("dfp");
        second.setAdUnitId("/1001/second");
        int[] outcomes = loadZone(app, first, second);
        shadowOf(Looper.getMainLooper()).idle();
        // With two profiles, the zone is expected to report one load and no failure, and the
        // second unit is the one shown.
        assertEquals(1, outcomes[0]);
        assertEquals(0, outcomes[1]);
        holderShowsUntilClosed(app, "/1001/second");
    }

    @Test
    public void aProviderThatFailsAfterItsTimeoutLeavesTheNextProfilesAdLoadedAndShownUntilClosed() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AdProfile facebook = new AdProfile("facebook");
        facebook.setAdUnitId("1001_2002");
        AdProfile dfp = new AdProfile("dfp");
        dfp.setAdUnitId("/1001/second");
        int[] outcomes = loadZone(app, facebook, dfp);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10)); // the facebook load times out, dfp loads
        // Polls in real time, up to 500 × 10 ms, for any log under the first provider's tag, and
        // idles the main looper each round so that a late callback would get to run.
        for (int i = 0; i < 500 && ShadowLog.getLogsForTag("FacebookInterstitial").isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("the timed-out facebook provider was destroyed, so its SDK's late error never came",
                ShadowLog.getLogsForTag("FacebookInterstitial").isEmpty());
        // The zone reports one load, from the second profile, and no failure, even though the
        // first provider timed out.
        assertEquals(1, outcomes[0]);
        assertEquals(0, outcomes[1]);
        holderShowsUntilClosed(app, "/1001/second");
    }
}
