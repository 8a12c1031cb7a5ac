/*
 * Checks two broadcasts handled by the app's receivers. A custom_firebase_event is relayed as an
 * analytics event, logged under the FA tag with its name and image name.
 * ACTION_MY_PACKAGE_REPLACED restores the CalldoradoApplication client colours.
 */
package com.quaneto.callrecorder.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;

import com.calldorado.android.CalldoradoApplication;
import com.calldorado.android.ClientConfig;
import com.quaneto.callrecorder.TestRecordings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class FirebaseEventBroadcastReceiverTest {

    @Test
    public void relaysEventsAndRestoresTheCalldoradoColoursAfterAnUpdate() {
        Context app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent("custom_firebase_event").putExtra("eventName", "aftercall_shown")
                .putExtra("imageName", "banner.png"));
        TestRecordings.idle();
        // Only the first FA log entry is read, so an earlier entry under that tag would break this
        // assertion.
        String logged = ShadowLog.getLogsForTag("FA").get(0).msg;
        assertTrue(logged, logged.contains("name=aftercall_shown") && logged.contains("image_name=banner.png"));

        ClientConfig config = CalldoradoApplication.getInstance(app).getClientConfig();
        // All three colours are set to black first, so the reset is observable.
        config.setColors(Color.BLACK, Color.BLACK, Color.BLACK);
        app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        TestRecordings.idle();
        assertEquals(Color.WHITE, config.getIconColor());
        assertEquals(Color.parseColor("#a5cafb"), config.getGradientStartColor());
        assertEquals(Color.parseColor("#317ee4"), config.getAccentColor());
    }
}
