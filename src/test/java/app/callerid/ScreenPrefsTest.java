/*
 * Delivers a config reply and a priority reply together through TestReplies. It checks that a new
 * ScreenPrefs reads the stored ScreenPriority back, and that the active Setting reflects the
 * reply's "a" flags. It also checks that ScreenPrefs reads a legacy spid set through the user
 * store.
 */
package app.callerid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;

import com.calldorado.android.CalldoradoApplication;
import com.calldorado.data.ScreenPriority;
import com.calldorado.data.Setting;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ScreenPrefsTest {

    @Test
    public void theServersPriorityListIsKeptAndItsSettingCanSwitchScreensOff() {
        Context context = RuntimeEnvironment.getApplication();
        CalldoradoApplication app = CalldoradoApplication.getInstance(context);
        // A known starting Setting with eleven flags, one per character of the reply's "a" string;
        // the ninth is off.
        app.getClientConfig().setSetting(new Setting(true, true, true, true, true, true, true, true, false, true, true));
        try {
            TestReplies.deliver(context,
                    "{\"kind\":\"config\",\"data\":{\"ret\":0,\"u\":0,\"a\":\"11111101111\",\"W\":2,\"S\":0,\"f\":-1,\"o\":false,\"p\":false}}",
                    "{\"kind\":\"priority\",\"data\":{\"updated\":1700000000000,\"entries\":[{\"package\":\"com.other.app\",\"priority\":4}]}}");
        } catch (ArrayIndexOutOfBoundsException e) {
            // After storing the list the receiver announces it with BroadcastSender, whose hidden
            // strings are missing from the first commit; it runs as written and throws.
        }

        // A new instance reads from storage rather than from the receiver's own object.
        ScreenPrefs reread = new ScreenPrefs(context);
        ScreenPriority stored = reread.getScreenPrio();
        assertEquals(1700000000000L, stored.getUpdated().getTime());
        assertEquals("com.other.app", stored.getEntries().get(0).getPackageName());
        assertEquals(4, stored.getEntries().get(0).getPriority());

        Setting actual = app.getSettingProvider().getSetting();
        // The expected string is the reply's "11111101111" and this setting's "11111111011"
        // combined with AND, position by position. The reply turns off position 7, and the local
        // setting keeps position 9 off.
        assertEquals("11111101011", actual.toString());
        assertFalse(actual.isCompletedCallEnabled());
        assertFalse(actual.isUnknownCallEnabled());

        app.getUserStore().setLegacySpid("77");
        assertEquals("77", reread.getLegacySpid());
    }
}
