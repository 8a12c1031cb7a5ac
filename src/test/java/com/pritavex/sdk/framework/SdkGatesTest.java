/*
 * Checks, under Robolectric, each condition the SDK tests before it may collect: supported Android
 * version, free space on the data directory, consent (an explicit answer or the manifest opt-out),
 * the installed-app listing, and a monthly byte quota. Tests reset shared static state themselves.
 * Three of the four hand the application to FrameworkState first, the consent test clears
 * SettingsProvider's cached instance by reflection, and the quota test instruments TestQuota so
 * its clock follows ShadowSystemClock.
 */
package com.pritavex.sdk.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowSystemClock;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The SDK's own gates: supported Android versions, consent and free storage. */
@RunWith(RobolectricTestRunner.class)
public class SdkGatesTest {

    /**
     * Robolectric builds a fresh application for each test, and the SDK classes are handed this
     * one through FrameworkState.setApplication.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void lowStorageKeepsCollectionFromStarting() {
        // Pins a premise of the later assertions. If the runner's SDK level ever lands inside the
        // supported range, this line fails first rather than the storage checks failing for an
        // unclear reason.
        assertFalse("Robolectric runs API 35, outside 17-28", SdkPreferences.isSupportedAndroidVersion());
        final List<Boolean> states = new ArrayList<>();
        FrameworkState.setApplication(app);
        LocalBroadcaster.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The default of true means only an intent that explicitly carries false can add
                // false to the list.
                states.add(intent.getBooleanExtra(QosKeys.getResultExtraKey(), true));
            }
        }, new IntentFilter(QosKeys.getDeploymentKeyAction()));
        // The data directory reports 1000 blocks, with 100 free and 100 available, which is 10%
        // free, and checkStorage rejects that.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1000, 100, 100);

        assertFalse(DeviceMetrics.checkStorage(true, System.currentTimeMillis()));
        AutomatedCollectionManager.startCollection(false);
        // The deployment-key broadcast is delivered only when the main looper runs, so it must
        // idle before the list is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(FrameworkState.isDatabaseReady());
        // Exactly one false result must be sent, with no true before or after it.
        assertEquals(Arrays.asList(false), states);

        // At 50000 free out of 100000 blocks (50%), the same check passes, so the limit lies
        // somewhere between 10% and 50%.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 50000, 50000);
        assertTrue(DeviceMetrics.checkStorage(true, System.currentTimeMillis()));
    }

    @Test
    public void consentDecidesWhetherDataMayBeCollected() throws Exception {
        FrameworkState.setApplication(app);
        Field settings = SettingsProvider.class.getDeclaredField("instance");
        settings.setAccessible(true);
        // Clears the static instance so that each ConfigurationContainer built below reads the
        // current manifest metadata, not settings cached by an earlier test.
        settings.set(null, null);
        assertTrue("no answer yet and no opt-out", new ConfigurationContainer().isDataCollectionAllowed());

        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.putBoolean(UpdaterConfigImpl.OPT_OUT_KEY, true);
        assertFalse("no answer yet and opted out", new ConfigurationContainer().isDataCollectionAllowed());

        // An explicit consent answer overrides the manifest opt-out, in both directions.
        AutomationSettings.setCollectionConsent(app, true);
        assertTrue(new ConfigurationContainer().isDataCollectionAllowed());
        AutomationSettings.setCollectionConsent(app, false);
        assertFalse(new ConfigurationContainer().isDataCollectionAllowed());
    }

    @Test
    public void theDocumentedDefaultLimitOfMinusOneStillListsTheInstalledApps() {
        FrameworkState.setApplication(app);
        List<String> labels = new ArrayList<>();
        // A limit of -1 must still return entries. Each entry is cast to TestTimings, so any other
        // element type throws ClassCastException.
        for (Object usage : InstalledAppUsage.getTopUsage(app, false, null, -1)) {
            labels.add(((TestTimings) usage).getLabel());
        }
        assertTrue(labels.toString(), labels.contains(app.getPackageName()));
    }

    @Test
    @Config(instrumentedPackages = "com.pritavex.sdk.framework.TestQuota")
    public void aNewQuotaWindowStartsEmptyEvenWhenItsFirstRequestIsOverTheMonthlyLimit() {
        // the quota reads the time from Robolectric's clock, so a month can pass
        assertTrue(TestQuota.hasQuotaFor(app, TestQuota.MONTHLY_LIMIT_BYTES));
        // The first request uses exactly the monthly limit, so even one more byte is refused.
        assertFalse("the window is used up", TestQuota.hasQuotaFor(app, 1));
        ShadowSystemClock.advanceBy(Duration.ofDays(30));
        // A request in the new window that is larger than the limit is refused, and, as the next
        // assertion shows, it books nothing, so one byte still fits afterwards.
        assertFalse(TestQuota.hasQuotaFor(app, TestQuota.MONTHLY_LIMIT_BYTES + 1));
        assertTrue("the new window's quota is free", TestQuota.hasQuotaFor(app, 1));
    }
}
