/*
 * Tests the caller-ID settings screen. Switches are found by title among the scroll view's
 * content. Tapping the missed-call switch is expected to store the change in the client config and
 * count one change. After a new Setting is stored, refreshSettings is expected to update the
 * boxes.
 */
package com.calldorado.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ScrollView;

import com.calldorado.android.CalldoradoApplication;
import com.calldorado.android.ClientConfig;
import com.calldorado.android.R;
import com.calldorado.data.Setting;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    /**
     * Only direct children of the scroll view's first child are checked, with exact text equality;
     * a box nested deeper is not found and the test fails with an AssertionError.
     */
    private static CheckBox box(SettingsActivity activity, int title) {
        ScrollView scroll = (ScrollView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        ViewGroup content = (ViewGroup) scroll.getChildAt(0);
        for (int i = 0; i < content.getChildCount(); i++) {
            View child = content.getChildAt(i);
            if (child instanceof CheckBox && activity.getString(title).equals(((CheckBox) child).getText().toString())) {
                return (CheckBox) child;
            }
        }
        throw new AssertionError("no switch " + activity.getString(title));
    }

    @Test
    public void switchingOffMissedCallsStoresTheSettingTheCallCodeReads() {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        CheckBox missed = box(activity, R.string.cdo_setting_missed_call);
        // The test starts with the missed-call box checked.
        assertTrue(missed.isChecked());

        missed.performClick();

        ClientConfig config = CalldoradoApplication.getInstance(activity).getClientConfig();
        assertFalse(config.getSetting().isMissedCallEnabled());
        assertTrue(config.getSetting().isCompletedCallEnabled());
        // One tap is expected to raise the change count to exactly 1.
        assertEquals(1, config.getSettingsChangeCount());

        // Only the seventh of the eleven positional flags is false, and the checks below expect
        // the completed-call box, and only it, to be unchecked.
        config.setSetting(new Setting(true, true, true, true, true, true, false, true, true, true, true));
        activity.refreshSettings();
        // box() is looked up again after the refresh instead of reusing the earlier CheckBox.
        assertTrue(box(activity, R.string.cdo_setting_missed_call).isChecked());
        assertFalse(box(activity, R.string.cdo_setting_completed_call).isChecked());
    }
}
