/*
 * Delivers a followup reply through TestReplies.deliver and reads the stored FollowUpConfig back
 * from the application's client config. The reply's fuid is kept. Type 3 gets the server's two
 * "missed" actions in the order sent. Type 7 keeps three actions beginning with "abentry". Type 2
 * is named "completed" and has none.
 */
package app.callerid;

import static org.junit.Assert.assertEquals;

import com.calldorado.android.CalldoradoApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FollowUpConfigTest {

    @Test
    public void theServersScreensAreStoredAndTheAfterCallScreenReadsThem() {
        TestReplies.deliver(RuntimeEnvironment.getApplication(), "{\"kind\":\"followup\",\"data\":{\"fuid\":\"f7\",\"screens\":["
                + "{\"name\":\"missed\",\"actions\":[{\"type\":\"action\",\"name\":\"call\"},{\"type\":\"action\",\"name\":\"sms\"}]},"
                + "{\"name\":\"alternatives\",\"actions\":[]}]}}");

        FollowUpConfig stored = CalldoradoApplication.getInstance(RuntimeEnvironment.getApplication()).getClientConfig().getFollowUpConfig();
        assertEquals("f7", stored.getFuid());
        // Type 3 resolves to the server's "missed" screen, so index 1 is the second action sent,
        // "sms".
        ActionList missed = stored.screenForType(3);
        assertEquals(2, missed.getActions().size());
        assertEquals("sms", missed.getActions().get(1).name);
        // An empty screen from the server leaves the built-in default; an unsent one is empty.
        assertEquals(3, stored.screenForType(7).getActions().size());
        assertEquals("abentry", stored.screenForType(7).getActions().get(0).name);
        assertEquals("completed", stored.screenForType(2).getName());
        assertEquals(0, stored.screenForType(2).getActions().size());
    }
}
