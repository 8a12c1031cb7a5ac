package com.calldorado.android.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.calldorado.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.callerid.LabelStrings;

@RunWith(RobolectricTestRunner.class)
public class LicensesActivityTest {

    @Test
    public void licencesOpenFromTheCallerIdSettingsAndShowTheLicenceText() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        DebugScreens.click(settings, R.string.cdo_settings_licenses);

        Intent started = shadowOf(settings).getNextStartedActivity();
        Activity licences = Robolectric.buildActivity(LicensesActivity.class, started).setup().get();

        assertEquals(LabelStrings.getInstance(licences).licenseText,
                ((TextView) licences.findViewById(R.id.textView)).getText().toString());
    }
}
