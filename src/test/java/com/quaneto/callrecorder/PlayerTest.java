/*
 * Drives the inbox-to-player path end to end: recordings are placed with TestRecordings, the main
 * screen is opened, and a row click yields the intent that starts ActivityPlayer. That intent is
 * replayed by hand, because Robolectric records started activities rather than launching them. The
 * first test then checks playback, the note dialog's write through DatabaseHelper, and the call
 * button's intent. The second test checks that the details dialog still opens for a file with no
 * registered media info.
 */
package com.quaneto.callrecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.ads.AdActivity;
import com.quaneto.callrecorder.inbox.InboxFragment;
import com.quaneto.callrecorder.utils.DatabaseHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

    @Test
    public void rowOpensThePlayerThatPlaysAndKeepsANote() throws Exception {
        Context app = TestRecordings.device();
        // The older recording is the one played. The inbox lists it at position 1, below the newer
        // one put next.
        File older = TestRecordings.put(app, "20240130180000", "5550001", "0");
        TestRecordings.put(app, "20240131093000", "5550002", "1");
        // Registers a duration of 95400 ms with no preparation delay, for the older file only, so
        // the player can prepare it. 95400 ms is 95.4 s, which the total-time label shows as
        // 01:35.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(older.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(95400, 0));
        final MediaPlayer[] created = new MediaPlayer[1];
        // Captures each MediaPlayer the activity creates. With ASSERT, a call made in a state the
        // player does not allow fails the test instead of being ignored.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> {
            shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT);
            created[0] = player;
        });
        MainActivity main = TestRecordings.openMain();
        InboxFragment.recyclerView.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.ll_parent_inbox).performClick();
        Intent open = shadowOf(main).getNextStartedActivity();
        // The player receives the bare file name, not a full path.
        assertEquals(older.getName(), open.getStringExtra("AUDIOFILEPATH"));

        ActivityController<ActivityPlayer> controller = Robolectric.buildActivity(ActivityPlayer.class, open).setup();
        ActivityPlayer player = controller.get();
        // Starting the player first launches an ad screen, so that is the first started activity.
        assertEquals(AdActivity.class.getName(), shadowOf(player).getNextStartedActivity().getComponent().getClassName());
        assertTrue(created[0].isPlaying());
        assertEquals("01:35", ((TextView) player.findViewById(R.id.tvTimeTotal)).getText().toString());
        assertEquals("5550001", ((TextView) player.findViewById(R.id.tvContactName)).getText().toString());
        // Pausing and resuming, then tapping play, must leave playback running.
        controller.pause().resume();
        player.findViewById(R.id.ivRecordPlay).performClick();
        assertTrue(created[0].isPlaying());

        player.findViewById(R.id.ll_player_edit_notes).performClick();
        AlertDialog notes = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) notes.findViewById(R.id.etFolderName)).setText("call the bank back");
        notes.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestRecordings.idle();
        assertEquals("call the bank back", ((TextView) player.findViewById(R.id.tvNotes)).getText().toString());
        DatabaseHelper db = new DatabaseHelper(app);
        // The note is stored under the recording name without the .3gp extension.
        assertEquals("call the bank back", db.getNote("d20240130180000p5550001"));
        db.close();

        // The call button is exercised with CALL_PHONE granted. The resulting intent dials the
        // number contained in the recording name.
        shadowOf((Application) app).grantPermissions(Manifest.permission.CALL_PHONE);
        player.findViewById(R.id.ll_player_call).performClick();
        Intent call = shadowOf(player).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:5550001", call.getDataString());
    }

    @Test
    public void recordDetailsShowForARecordingThatCannotBePlayed() throws Exception {
        Context app = TestRecordings.device();
        // No media info is registered for this file, so the player cannot play it.
        File broken = TestRecordings.put(app, "20240131093000", "5550002", "1");
        MainActivity main = TestRecordings.openMain();
        InboxFragment.recyclerView.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.ll_parent_inbox).performClick();
        ActivityPlayer player = Robolectric.buildActivity(ActivityPlayer.class, shadowOf(main).getNextStartedActivity()).setup().get();

        shadowOf(player).clickMenuItem(R.id.record_detail);
        AlertDialog details = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(details.isShowing());
        // The path label is expected to hold a leading space before the absolute path.
        assertEquals(" " + broken.getAbsolutePath(), ((TextView) details.findViewById(R.id.tvFilePath)).getText().toString());
    }
}
