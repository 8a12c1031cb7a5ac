/*
 * Checks that CallLogHelper.endCall falls back to a simulated headset button. When the test
 * device's telecom service ends no call, endCall returns false and broadcasts a media-button
 * intent carrying a long-pressed headset-hook key event.
 */
package app.callerid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Muting and the ringer's return are tested with the blocking that uses them (BlockingAtRingingTest). */
@RunWith(RobolectricTestRunner.class)
public class HangUpTest {

    @Test
    public void aHangUpTheTelecomServiceRefusesFallsBackToTheHeadsetButton() throws Exception {
        Application context = RuntimeEnvironment.getApplication();
        // Resetting the singleton makes getInstance bind to this test's application, whose
        // broadcast list is read below.
        TestCallLog.freshHelper();

        // The test device's telecom service ends no call.
        assertFalse(CallLogHelper.getInstance(context).endCall());
        // Index 0 expects the hang-up press to be the first broadcast this new application sent.
        Intent press = shadowOf(context).getBroadcastIntents().get(0);
        assertEquals(Intent.ACTION_MEDIA_BUTTON, press.getAction());
        KeyEvent key = press.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
        assertEquals(KeyEvent.KEYCODE_HEADSETHOOK, key.getKeyCode());
        // Masking keeps only the long-press bit, so other flags on the event don't affect the
        // check.
        assertEquals(KeyEvent.FLAG_LONG_PRESS, key.getFlags() & KeyEvent.FLAG_LONG_PRESS);
    }
}
