/*
 * Smoke test that the build under Robolectric picks up the manifest's application class, a string
 * resource and the AppCompat theme.
 */
package com.quaneto.callrecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.appcompat.R.attr;
import android.support.v7.app.AppCompatActivity;

import com.ais.application.AdApplication;
import com.quaneto.callrecorder.utils.SettingsHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BuildTest {

    @Test
    public void manifestResourcesAndThemeLoad() {
        Context app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof AdApplication);
        // With no setting stored, the recorder directory equals the app_name string.
        assertEquals(app.getString(R.string.app_name), SettingsHelper.getRecorderDirectory(app));

        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        TypedArray a = activity.obtainStyledAttributes(new int[]{attr.colorPrimary});
        // The theme's colorPrimary must resolve to the colour resource. The default of 0 makes a
        // missing attribute fail the check.
        assertEquals(app.getResources().getColor(R.color.colorPrimary), a.getColor(0, 0));
        a.recycle();
    }
}
