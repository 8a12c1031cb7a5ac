/*
 * Tests the custom waterfall editor reached from the debug screen. Zones are added and removed
 * through menu items, providers are added through the floating button and a pick dialog, and rows
 * are moved, swiped and flagged through the touch callback. After pause, the stored ad config is
 * read back and checked. A second test recreates both screens and checks that rows survive and are
 * saved. The debug controller stays in a field so @After can destroy it.
 */
package com.calldorado.android.ui.debugDialogItems.waterfall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

import com.calldorado.android.R;
import com.calldorado.android.ad.AdConfig;
import com.calldorado.android.ui.DebugScreens;
import com.calldorado.android.ui.SettingsActivity;
import com.calldorado.android.ui.debugDialogItems.DebugMain;
import com.calldorado.data.ZoneConfig;
import com.calldorado.data.ZoneListSerializer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class WaterfallActivityTest {

    private ActivityController<DebugMain> debugController;

    /** The Ads page's ad-status receiver is process-wide: a test leaves none behind. */
    @After
    public void close() {
        debugController.pause().stop().destroy();
    }

    /**
     * Fills the list of the latest alert dialog and clicks the item equal to the given name, then
     * idles the looper; throws AssertionError when no item matches. Items are compared with
     * equals, so they must equal the name string.
     */
    private static void pick(String item) {
        ListView list = (ListView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.listView1);
        shadowOf(list).populateItems();
        for (int i = 0; i < list.getCount(); i++) {
            if (item.equals(list.getItemAtPosition(i))) {
                shadowOf(list).performItemClick(i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no " + item);
    }

    @Test
    public void aWaterfallEditedInTheEditorIsWhatTheAdConfigReadsBack() {
        SettingsActivity settings = DebugScreens.openFromSettings(R.string.cdo_settings_debug);
        debugController = DebugScreens.next(settings, DebugMain.class);
        DebugMain debug = debugController.get();
        DebugScreens.click(debug, "Set custom waterfall");
        Intent started = shadowOf(debug).getNextStartedActivity();
        assertEquals(WaterfallActivity.class.getName(), started.getComponent().getClassName());
        ActivityController<WaterfallActivity> controller = Robolectric.buildActivity(WaterfallActivity.class, started).setup();
        WaterfallActivity activity = controller.get();

        // After adding aftercall_outgoing and removing aftercall_incoming, the checks below expect
        // exactly one zone, aftercall_outgoing.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_add_zone));
        pick("aftercall_outgoing");
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_remove_zone));
        pick("aftercall_incoming");

        RecyclerView list = (RecyclerView) activity.findViewById(R.id.content_waterfall_rc_view);
        // Three adds through the floating button give rows [dfp, facebook, dfp].
        for (String provider : new String[]{"dfp", "facebook", "dfp"}) {
            ((View) activity.findViewById(R.id.fab)).performClick();
            pick(provider);
        }
        // Without a measure and layout, the list has no bound view holders and
        // findViewHolderForAdapterPosition returns null for positions 0 to 2.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);

        ItemTouchCallback callback = new ItemTouchCallback((ItemTouchListener) list.getAdapter());
        // onMove swaps rows 0 and 1, giving [facebook, dfp, dfp]; onSwiped then removes row 2,
        // giving [facebook, dfp]; the checkbox click sets the nf flag on row 0, facebook.
        callback.onMove(list, list.findViewHolderForAdapterPosition(0), list.findViewHolderForAdapterPosition(1));
        callback.onSwiped(list.findViewHolderForAdapterPosition(2), 0);
        ((CheckBox) list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.item_waterfall_nf_cb)).performClick();
        // Pausing the editor is what the read-back below relies on: a new AdConfig is expected to
        // return [facebook with nf, dfp without nf].
        controller.pause();

        ZoneListSerializer zones = new AdConfig(activity).getAdProfiles();
        assertEquals(1, zones.size());
        ZoneConfig zone = zones.get(0);
        assertEquals("aftercall_outgoing", zone.getName());
        assertEquals(2, zone.getAdProfiles().size());
        assertEquals("facebook", zone.getAdProfiles().get(0).getName());
        assertTrue(zone.getAdProfiles().get(0).isNf());
        assertEquals("dfp", zone.getAdProfiles().get(1).getName());
        assertFalse(zone.getAdProfiles().get(1).isNf());
    }

    @Test
    public void theDebugTabsAndTheWaterfallEditorSurviveRecreation() {
        SettingsActivity settings = DebugScreens.openFromSettings(R.string.cdo_settings_debug);
        debugController = DebugScreens.next(settings, DebugMain.class);
        // The debug screen is recreated before use, so its tabs and its "Set custom waterfall"
        // button must come back after recreation.
        debugController.recreate();
        DebugMain debug = debugController.get();
        DebugScreens.click(debug, "Set custom waterfall");
        ActivityController<WaterfallActivity> controller =
                Robolectric.buildActivity(WaterfallActivity.class, shadowOf(debug).getNextStartedActivity()).setup();
        ((View) controller.get().findViewById(R.id.fab)).performClick();
        pick("facebook");
        // After recreation the editor is expected to still hold the one facebook row.
        controller.recreate();
        assertEquals(1, ((RecyclerView) controller.get().findViewById(R.id.content_waterfall_rc_view)).getAdapter().getItemCount());
        ((View) controller.get().findViewById(R.id.fab)).performClick();
        pick("dfp");
        controller.pause();
        // The dfp added after recreation is expected as the second profile of the first zone,
        // after facebook.
        assertEquals("dfp", new AdConfig(debug).getAdProfiles().get(0).getAdProfiles().get(1).getName());
    }
}
