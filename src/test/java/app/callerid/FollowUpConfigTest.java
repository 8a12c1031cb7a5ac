package app.callerid;

import static org.junit.Assert.assertEquals;

import com.calldorado.android.CalldoradoApplication;
import com.calldorado.android.ClientConfig;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FollowUpConfigTest {

    @Test
    public void theServersScreensAreStoredAndTheAfterCallScreenReadsThem() throws Exception {
        FollowUpConfig reply = FollowUpConfig.fromJson(new JSONObject("{\"fuid\":\"f7\",\"screens\":["
                + "{\"name\":\"missed\",\"actions\":[{\"type\":\"action\",\"name\":\"call\"},{\"type\":\"action\",\"name\":\"sms\"}]},"
                + "{\"name\":\"alternatives\",\"actions\":[]}]}"));
        ClientConfig config = CalldoradoApplication.getInstance(RuntimeEnvironment.getApplication()).getClientConfig();
        config.a(reply);

        FollowUpConfig stored = config.getFollowUpConfig();
        assertEquals("f7", stored.getFuid());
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
