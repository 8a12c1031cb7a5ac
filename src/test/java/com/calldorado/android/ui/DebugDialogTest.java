/*
 * Tests the debug dialog opened from the caller-ID settings. With no ad zones it still opens. Once
 * one zone with a single dfp profile is stored, its status line reads "dfp waiting...". After
 * AdLoadingService handles a request with type 2, the same line is expected to read "dfp loaded".
 */
package com.calldorado.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.os.Looper;
import android.widget.TextView;

import com.calldorado.android.CalldoradoApplication;
import com.calldorado.android.R;
import com.calldorado.android.ad.AdLoadingService;
import com.calldorado.android.ad.AdProfileType;
import com.calldorado.data.AdProfile;
import com.calldorado.data.ZoneConfig;
import com.calldorado.data.ZoneListSerializer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class DebugDialogTest {

    @Test
    public void theDebugDialogOpensFromTheCallerIdSettingsAndItsWaterfallStatusFollowsTheAdsLoaded() {
        Application app = RuntimeEnvironment.getApplication();
        DebugScreens.openFromSettings(R.string.cdo_settings_debug_dialog); // a fresh install has no ad zones
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().dismiss();

        // The zone is named from type 2, the same number passed to requestAd below.
        ZoneConfig zone = new ZoneConfig(AdProfileType.nameOf(2));
        AdProfile dfp = new AdProfile("dfp");
        dfp.setAdUnitId("/1001/incoming");
        zone.getAdProfiles().add(dfp);
        ZoneListSerializer zones = new ZoneListSerializer();
        zones.add(zone);
        // The zone list is serialized to text and stored in the ad config before the dialog opens
        // again, so the second dialog lists the dfp profile.
        CalldoradoApplication.getInstance(app).getAdConfig().setAdList(ZoneListSerializer.serialize(app, zones).toString());

        DebugScreens.openFromSettings(R.string.cdo_settings_debug_dialog);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof DebugDialog && dialog.isShowing());
        // find matches a prefix, so this returns the view whose text starts with "dfp waiting...";
        // the same view object is checked again after the ad loads.
        TextView status = (TextView) DebugScreens.find(dialog.getWindow().getDecorView(), "dfp waiting...");

        // Clearing the recorded services drops any started earlier, so getNextStartedService
        // returns the one requestAd starts.
        shadowOf(app).clearStartedServices();
        AdLoadingService.requestAd(app, 2, "START_CALL_INTENT");
        ServiceController<AdLoadingService> service =
                Robolectric.buildService(AdLoadingService.class, shadowOf(app).getNextStartedService()).create();
        service.get().getAdQueue().clear(); // the ad queue is the process's: this test starts with none loaded
        // Flags 0 and start id 1 deliver the request intent to the service as a single command.
        service.startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();

        // The expected status ends with a newline, so the exact string is "dfp loaded" plus a line
        // break.
        assertEquals("dfp loaded\n", status.getText().toString());
        dialog.dismiss();
    }
}
