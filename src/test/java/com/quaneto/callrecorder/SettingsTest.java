/*
 * Checks the recorder-mode preference in ActivitySettings and its effect on RecordService. The
 * priority-contacts entry is enabled by mode "2". Under mode "1", a full call from a number absent
 * from TestContacts leaves no file, while a call from a listed number leaves one.
 */
package com.quaneto.callrecorder;

import static android.telephony.TelephonyManager.EXTRA_STATE_IDLE;
import static android.telephony.TelephonyManager.EXTRA_STATE_OFFHOOK;
import static android.telephony.TelephonyManager.EXTRA_STATE_RINGING;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;

import com.quaneto.callrecorder.service.RecordService;
import com.quaneto.callrecorder.utils.RecordingStorage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Sends ringing, off-hook and idle in that order, as one answered call, handing each resulting
     * service start to the service.
     */
    private static void wholeCall(ServiceController<RecordService> service, String number) {
        TestRecordings.call(service, EXTRA_STATE_RINGING, number);
        TestRecordings.call(service, EXTRA_STATE_OFFHOOK, number);
        TestRecordings.call(service, EXTRA_STATE_IDLE, number);
    }

    @Test
    public void contactsOnlyModeLeavesUnknownNumbersUnrecorded() {
        Context app = TestRecordings.device();
        TestContacts.install(new String[]{"7", "Ann", "5557777"});
        ActivitySettings settings = Robolectric.buildActivity(ActivitySettings.class).setup().get();
        ListPreference mode = (ListPreference) settings.findPreference(app.getString(R.string.preference_key_mode_recorder));
        Preference priority = settings.findPreference(app.getString(R.string.preference_key_priority_contacts));
        // The priority entry starts disabled, before any mode change.
        assertFalse(priority.isEnabled());
        // Calling the listener directly runs the screen's own change handling without clicking
        // through the list dialog.
        mode.getOnPreferenceChangeListener().onPreferenceChange(mode, "2");
        assertTrue(priority.isEnabled());
        assertEquals(ActivityPriorityContact.class.getName(), priority.getIntent().getComponent().getClassName());

        mode.getOnPreferenceChangeListener().onPreferenceChange(mode, "1");
        // The value "1" is persisted, and the calls below run under that stored mode.
        assertEquals("1", PreferenceManager.getDefaultSharedPreferences(app).getString(mode.getKey(), null));
        ServiceController<RecordService> service = Robolectric.buildService(RecordService.class).create();
        wholeCall(service, "5550000");
        // 5550000 is not among the installed contacts, so nothing is recorded for it.
        assertTrue(RecordingStorage.listRecordings(TestRecordings.folder(app)).isEmpty());
        wholeCall(service, "5557777");
        assertEquals(1, RecordingStorage.listRecordings(TestRecordings.folder(app)).size());
    }
}
