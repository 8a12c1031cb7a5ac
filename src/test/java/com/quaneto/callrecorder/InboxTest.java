/*
 * Exercises the recorder inbox inside MainActivity: listing order, date headers, saving and
 * deleting through long-press selection and toolbar buttons, the reload that runs through
 * AsyncTask, and the first-run terms dialog. TestRecordings supplies device setup, recording
 * files, activity launch and looper idling. Lists are read from the fragments' static recyclerView
 * fields, so each check sees whichever fragment instance bound last.
 */
package com.quaneto.callrecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.quaneto.callrecorder.adapter.SearchInboxAdapter;
import com.quaneto.callrecorder.inbox.InboxFragment;
import com.quaneto.callrecorder.inbox.SavedRecordingsFragment;
import com.quaneto.callrecorder.utils.DatabaseHelper;
import com.quaneto.callrecorder.utils.RecordingInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class InboxTest {

    private static RecordingInfo itemAt(RecyclerView list, int position) {
        // The cast assumes the list's adapter is a SearchInboxAdapter.
        return (RecordingInfo) ((SearchInboxAdapter) list.getAdapter()).getItem(position);
    }

    private static void longPress(RecyclerView list, int position) {
        // The row's view holder must already be bound, so only positions laid out on screen work.
        // The long press starts selection, and idling lets posted work finish.
        list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.ll_parent_inbox).performLongClick();
        TestRecordings.idle();
    }

    @Test
    public void inboxListsNewestFirstAndSaveMovesARecordingToSaved() throws Exception {
        Context app = TestRecordings.device();
        TestRecordings.put(app, "20240130180000", "5550001", "0");
        TestRecordings.put(app, "20240131123000", "5550002", "1");
        // A file created directly in a subfolder is not listed: the count below stays 2.
        new File(TestRecordings.folder(app), "2024-01-31/d20240131130000p5550003.3gp").createNewFile();
        MainActivity main = TestRecordings.openMain();

        RecyclerView inbox = InboxFragment.recyclerView;
        assertEquals(2, inbox.getAdapter().getItemCount());
        // The later recording comes first. getTime returns the number string passed to put, and
        // getSize returns a clock time.
        assertEquals("5550002", itemAt(inbox, 0).getTime());
        assertEquals("12:30 PM", itemAt(inbox, 0).getSize());
        View newest = inbox.findViewHolderForAdapterPosition(0).itemView;
        assertEquals(View.VISIBLE, newest.findViewById(R.id.ll_parent_date).getVisibility());
        assertEquals(View.VISIBLE, inbox.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.ll_parent_date).getVisibility());

        // Selects the older row, and the save button then acts on that selection.
        longPress(inbox, 1);
        main.findViewById(R.id.inbox_save).performClick();
        TestRecordings.idle();
        DatabaseHelper db = new DatabaseHelper(app);
        // The entry name joins put's timestamp and number strings, as the assertion spells out.
        assertTrue(db.hasFileEntry("d20240130180000p5550001"));
        db.close();
        assertEquals(1, InboxFragment.recyclerView.getAdapter().getItemCount());
        assertEquals(1, SavedRecordingsFragment.recyclerView.getAdapter().getItemCount());
    }

    @Test
    public void aReloadLeavesTheShownListAsItIsUntilItsResultIsShown() throws Exception {
        Context app = TestRecordings.device();
        TestRecordings.put(app, "20240130180000", "5550001", "0");
        File newest = TestRecordings.put(app, "20240131123000", "5550002", "1");
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        TestRecordings.idle();
        assertEquals(2, InboxFragment.recyclerView.getAdapter().getItemCount());

        List<Runnable> background = new ArrayList<>();
        // AsyncTask background work is collected here instead of run, so the test decides when
        // loading happens.
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        assertTrue(newest.delete());
        // Pausing and resuming triggers the reload.
        main.pause().resume();
        // The index loop reads the size again on each pass, so runnables added while earlier ones
        // run are also run, with no ConcurrentModificationException.
        for (int i = 0; i < background.size(); i++) background.get(i).run();
        // The background part has finished, but its result has not been posted to the main thread,
        // so the shown list is unchanged.
        assertEquals(2, InboxFragment.recyclerView.getAdapter().getItemCount());
        TestRecordings.idle();
        // Idling delivers the result, and the deleted file's row disappears.
        assertEquals(1, InboxFragment.recyclerView.getAdapter().getItemCount());
    }

    @Test
    public void deleteRemovesTheRecordingFile() throws Exception {
        Context app = TestRecordings.device();
        File file = TestRecordings.put(app, "20240131093000", "5550002", "1");
        MainActivity main = TestRecordings.openMain();

        longPress(InboxFragment.recyclerView, 0);
        main.findViewById(R.id.inbox_delete).performClick();
        TestRecordings.idle();
        assertFalse(file.exists());
        assertEquals(0, InboxFragment.recyclerView.getAdapter().getItemCount());
    }

    @Test
    public void firstRunDialogKeepsTheScreenUntilAccepted() {
        Context app = TestRecordings.device();
        // Clearing the default preferences resets the first-run flag, so the dialog shows on
        // launch.
        PreferenceManager.getDefaultSharedPreferences(app).edit().clear().commit();
        TestRecordings.openMain();

        Dialog dialog = ShadowDialog.getLatestDialog();
        // Back must not dismiss the dialog.
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(dialog.isShowing());

        ArrayList<View> views = new ArrayList<>();
        // Collects every view whose text contains "Accept". The first is the message text and the
        // second is the button.
        dialog.getWindow().getDecorView().findViewsWithText(views, "Accept", View.FIND_VIEWS_WITH_TEXT);
        TextView text = (TextView) views.get(0);
        ((Spanned) text.getText()).getSpans(110, 124, ClickableSpan.class)[0].onClick(text);
        assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.dialog_webview_wv) != null);

        views.get(1).performClick();
        assertFalse(dialog.isShowing());
        // Accepting dismisses the dialog and stores the first-run flag.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("firstTimeDialogIsShown", false));
    }
}
