/*
 * Checks that CallLogHelper's feature config follows the call recorder's state. Call loading is
 * off on a fresh device, and on with feature type 3 once MainActivity opens. It reports disabled
 * after the toolbar's record switch is clicked.
 */
package app.callerid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;

import com.quaneto.callrecorder.MainActivity;
import com.quaneto.callrecorder.R;
import com.quaneto.callrecorder.TestRecordings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FeatureConfigTest {

    @Test
    public void callLoadingFollowsTheAppsRecordSwitch() throws Exception {
        Context app = TestRecordings.device();
        TestCallLog.freshHelper();
        CallLogHelper helper = CallLogHelper.getInstance(app);
        // Each check follows a new readFeatureConfig call, so the asserted values reflect the
        // state at that moment.
        helper.readFeatureConfig();
        assertFalse(helper.isCallLoadingEnabled());

        MainActivity main = TestRecordings.openMain();
        helper.readFeatureConfig();
        assertEquals(3, helper.getFeatureType());
        assertTrue(helper.isCallLoadingEnabled());
        assertFalse(helper.isCallLoadingDisabled());

        SwitchCompat recordSwitch = ((Toolbar) main.findViewById(R.id.toolbar)).getMenu()
                .findItem(R.id.action_record_switch).getActionView().findViewById(R.id.switchForActionBar);
        // Clicking the switch toggles recording from its state after opening; the reread then
        // reports call loading disabled.
        recordSwitch.performClick();
        helper.readFeatureConfig();
        assertTrue(helper.isCallLoadingDisabled());
    }
}
