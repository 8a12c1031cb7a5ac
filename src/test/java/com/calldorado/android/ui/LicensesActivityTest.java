/*
 * Opens licenses from the caller-ID settings, builds the LicensesActivity the settings screen
 * started, and expects its textView to show the license text that LabelStrings holds for that
 * activity.
 */
package com.calldorado.android.ui;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import com.calldorado.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.callerid.LabelStrings;

@RunWith(RobolectricTestRunner.class)
public class LicensesActivityTest {

    @Test
    public void licencesOpenFromTheCallerIdSettingsAndShowTheLicenceText() {
        SettingsActivity settings = DebugScreens.openFromSettings(R.string.cdo_settings_licenses);
        LicensesActivity licences = DebugScreens.next(settings, LicensesActivity.class).get();

        assertEquals(LabelStrings.getInstance(licences).licenseText,
                ((TextView) licences.findViewById(R.id.textView)).getText().toString());
    }
}
