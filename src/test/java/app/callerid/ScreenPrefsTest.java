package app.callerid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.calldorado.android.CalldoradoApplication;
import com.calldorado.android.ClientConfig;
import com.calldorado.data.ScreenPriority;
import com.calldorado.data.ScreenPriorityList;
import com.calldorado.data.Setting;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ScreenPrefsTest {

    @Test
    public void theServersPriorityListAndTheSpidAreKeptAndTheServerCanSwitchScreensOff() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        CalldoradoApplication app = CalldoradoApplication.getInstance(context);
        app.i().setScreenPrio(new ScreenPriorityList(new JSONObject(
                "{\"updated\":1700000000000,\"entries\":[{\"package\":\"com.other.app\",\"priority\":4}]}")));
        app.getScreenPrefs().setLegacySpid("77");

        ScreenPrefs reread = new ScreenPrefs(context);
        ScreenPriority stored = reread.getScreenPrio();
        assertEquals(1700000000000L, stored.getUpdated().getTime());
        assertEquals("com.other.app", stored.getEntries().get(0).getPackageName());
        assertEquals(4, stored.getEntries().get(0).getPriority());
        assertEquals("77", reread.getLegacySpid());

        ClientConfig config = app.getClientConfig();
        config.setSetting(new Setting(true, true, true, true, true, true, true, true, false, true, true));
        context.getSharedPreferences(ClientConfig.PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putString("serverSetting", "11111101111").commit();
        Setting actual = reread.getActualSetting();
        assertEquals("11111101011", actual.toString());
        assertTrue(actual.isWic());
        assertFalse(actual.isCompletedCallEnabled());
        assertFalse(actual.isUnknownCallEnabled());
    }
}
