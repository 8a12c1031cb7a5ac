/*
 * Drives RecordService with simulated phone-state and outgoing-call broadcasts through
 * TestRecordings, then checks the recording files and call-log rows left behind. The tests cover
 * an incoming call listed by the inbox, the always-ask dialog gating an outgoing recording, the
 * toolbar switch stopping a recording in progress, pruning to the inbox size before an outgoing
 * call, and the call-screen record button. Every broadcast is followed by runCommands, because
 * service starts are only queued until they are handed to the service.
 */
package com.quaneto.callrecorder.receiver;

import static android.telephony.TelephonyManager.EXTRA_STATE_IDLE;
import static android.telephony.TelephonyManager.EXTRA_STATE_OFFHOOK;
import static android.telephony.TelephonyManager.EXTRA_STATE_RINGING;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.ViewGroup;

import com.quaneto.callrecorder.MainActivity;
import com.quaneto.callrecorder.R;
import com.quaneto.callrecorder.cdonative.RecordButtonView;

import com.quaneto.callrecorder.TestRecordings;
import com.quaneto.callrecorder.inbox.InboxFragment;
import com.quaneto.callrecorder.service.RecordService;
import com.quaneto.callrecorder.utils.DatabaseHelper;
import com.quaneto.callrecorder.utils.RecordingStorage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RecordingTest {

    @Test
    public void incomingCallLeavesARecordingThatTheInboxLists() {
        Context app = TestRecordings.device();
        // The service is created once and receives every start command in the test.
        ServiceController<RecordService> service = Robolectric.buildService(RecordService.class).create();
        TestRecordings.call(service, EXTRA_STATE_RINGING, "5551234");
        TestRecordings.call(service, EXTRA_STATE_OFFHOOK, "5551234");
        TestRecordings.call(service, EXTRA_STATE_IDLE, "5551234");

        List<File> files = RecordingStorage.listRecordings(TestRecordings.folder(app));
        assertEquals(1, files.size());
        String name = files.get(0).getName();
        // The name is d, a 14-digit timestamp, p, the number, and .3gp.
        assertTrue(name.matches("d\\d{14}p5551234\\.3gp"));
        // The file sits in the day folder that getSubfolder derives from its name.
        assertEquals(RecordingStorage.getSubfolder(name), files.get(0).getParentFile().getName());
        DatabaseHelper db = new DatabaseHelper(app);
        // The call type is looked up by the name without its 4-character .3gp extension, and "0"
        // marks the incoming call.
        assertEquals("0", db.getCallType(name.substring(0, name.length() - 4)));
        db.close();

        TestRecordings.openMain();
        assertEquals(1, InboxFragment.recyclerView.getAdapter().getItemCount());
    }

    private static List<File> recordings(Context app) {
        return RecordingStorage.listRecordings(TestRecordings.folder(app));
    }

    private static void outgoingCall(Context app, ServiceController<RecordService> service, String number) {
        // An outgoing call begins with ACTION_NEW_OUTGOING_CALL carrying the number, after which
        // its queued service starts are run.
        app.sendBroadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, number));
        TestRecordings.runCommands(service);
    }

    @Test
    public void alwaysAskRecordsTheOutgoingCallOnlyAfterYes() {
        Context app = TestRecordings.device();
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(app.getString(R.string.preference_key_always_ask), true).commit();
        ServiceController<RecordService> service = Robolectric.buildService(RecordService.class).create();
        outgoingCall(app, service, "5559876");
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(ask.isShowing());
        // Going off-hook before the dialog is answered records nothing.
        TestRecordings.call(service, EXTRA_STATE_OFFHOOK, "5559876");
        assertTrue(recordings(app).isEmpty());

        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestRecordings.runCommands(service);
        // Answering yes sets the shared confirmation flag, and the idle state clears it once the
        // recording is kept.
        assertTrue(RecordingStorage.userConfirmedRecording);
        TestRecordings.call(service, EXTRA_STATE_IDLE, "5559876");
        assertEquals(1, recordings(app).size());
        assertFalse(RecordingStorage.userConfirmedRecording);
    }

    @Test
    public void switchingAutoRecordOffStopsTheRecordingAndLaterCalls() {
        Context app = TestRecordings.device();
        MainActivity main = TestRecordings.openMain();
        ServiceController<RecordService> service = Robolectric.buildService(RecordService.class).create();
        TestRecordings.call(service, EXTRA_STATE_RINGING, "5551234");
        TestRecordings.call(service, EXTRA_STATE_OFFHOOK, "5551234");

        ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_record_switch).getActionView()
                .findViewById(R.id.switchForActionBar).performClick();
        // Tapping the toolbar switch queues service work that stops the running recording, and
        // both the file and its call-log row are kept.
        TestRecordings.runCommands(service);
        List<File> stopped = recordings(app);
        assertEquals(1, stopped.size());
        DatabaseHelper db = new DatabaseHelper(app);
        assertTrue(db.hasCallLog(stopped.get(0).getName().replace(".3gp", "")));
        db.close();

        // The rest of the first call and a whole second call happen with the switch off, so the
        // count stays at 1.
        TestRecordings.call(service, EXTRA_STATE_IDLE, "5551234");
        TestRecordings.call(service, EXTRA_STATE_RINGING, "5550000");
        TestRecordings.call(service, EXTRA_STATE_OFFHOOK, "5550000");
        TestRecordings.call(service, EXTRA_STATE_IDLE, "5550000");
        assertEquals(1, recordings(app).size());
    }

    @Test
    public void outgoingCallPrunesTheOldestRecordingsToTheInboxSize() throws Exception {
        Context app = TestRecordings.device();
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(app.getString(R.string.preference_key_inbox_size), "0").commit();
        // Twelve recordings over three days, four per day. For example, i = 5 gives stamp
        // 20240102120001 with number 5550005, and i = 10 wraps to 5550000.
        for (int i = 0; i < 12; i++) {
            TestRecordings.put(app, "2024010" + (1 + i / 4) + "12000" + i % 4, "555000" + i % 10, "1");
        }
        // The first one put, at 12:00:00 on day one, is the oldest.
        File oldest = new File(TestRecordings.folder(app), "2024-01-01/d20240101120000p5550000.3gp");
        ServiceController<RecordService> service = Robolectric.buildService(RecordService.class).create();
        // With the inbox size set to "0", the outgoing call alone prunes 12 files to 9 and removes
        // the oldest.
        outgoingCall(app, service, "5559876");
        assertEquals(9, recordings(app).size());
        assertFalse(oldest.exists());

        TestRecordings.call(service, EXTRA_STATE_OFFHOOK, "5559876");
        TestRecordings.call(service, EXTRA_STATE_IDLE, "5559876");
        // The call's own recording brings the count to 10 and is not pruned.
        assertEquals(10, recordings(app).size());
    }

    @Test
    public void callScreenButtonRecordsAtOnceWhileAutoRecordIsOff() {
        Context app = TestRecordings.device();
        // These flags leave automatic recording off, as the empty folder after off-hook confirms,
        // while feature_config holds the number of the call in progress.
        app.getSharedPreferences("ListenEnabled", 0).edit()
                .putBoolean("silentMode", true).putBoolean("cdoCallRecordFeature", true).commit();
        app.getSharedPreferences("feature_config", 0).edit().putString("phone_number", "5554321").commit();
        ServiceController<RecordService> service = Robolectric.buildService(RecordService.class).create();
        TestRecordings.call(service, EXTRA_STATE_RINGING, "5554321");
        TestRecordings.call(service, EXTRA_STATE_OFFHOOK, "5554321");
        assertTrue(recordings(app).isEmpty());

        // The button view is built directly, and its first child is the record control.
        ViewGroup button = (ViewGroup) new RecordButtonView(app).getRootView();
        button.getChildAt(0).performClick();
        TestRecordings.runCommands(service);
        TestRecordings.call(service, EXTRA_STATE_IDLE, "5554321");
        assertEquals(1, recordings(app).size());
        // The recording is named for the number stored in feature_config.
        assertTrue(recordings(app).get(0).getName().endsWith("p5554321.3gp"));
    }
}
