/*
 * Calls static host entry points of the SDK under Robolectric and checks what they leave behind: a
 * coloured span in formatted text, a broadcast carrying a re-engagement field, and an activity
 * started from the host activity. Each effect is read through Robolectric shadows rather than
 * through the SDK's own state.
 */
package com.calldorado;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;

import com.calldorado.android.ui.TextSpanFormatter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CalldoradoTest {

    @Test
    public void hostCallsReachTheSdk() {
        Application app = RuntimeEnvironment.getApplication();
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();

        Calldorado.a(app, Color.WHITE, Color.GRAY, Color.RED);
        SpannableString text = new TextSpanFormatter(app).buildSpannable(null, "please accept", "accept", TextSpanFormatter.Style.NORMAL);
        // The text is expected to carry a foreground span whose colour is the third colour passed
        // on the line above.
        assertEquals(Color.RED, text.getSpans(0, text.length(), ForegroundColorSpan.class)[0].getForegroundColor());

        Calldorado.a(app, new Calldorado.ReEngagementField("Rec", "http://example.test", "Check", Calldorado.ReEngagementIcon.Arrow_Material, 5L, 9L));
        Intent row = shadowOf(app).getBroadcastIntents().get(0);
        // The first broadcast the app sent is expected to be addressed to its own package, with
        // the Arrow_Material icon arriving as image_id 1 and the last long, 9, as end_date.
        assertEquals("com.calldorado.android.intent.DYNAMIC_RE_ENGAGEMENT", row.getAction());
        assertEquals(app.getPackageName(), row.getPackage());
        assertEquals(1, row.getIntExtra("image_id", 0));
        assertEquals(9L, row.getLongExtra("end_date", 0));

        Calldorado.b(host);
        // The next activity started from the host is expected to be CallerIdActivity.
        assertEquals("com.calldorado.android.ui.CallerIdActivity", shadowOf(host).getNextStartedActivity().getComponent().getClassName());
    }
}
