/*
 * Checks that the saved list shows only recordings marked with insertFileEntry, two of the three
 * on disk. It also checks that a long-press selection followed by the main screen's delete action
 * removes both the file and its row.
 */
package com.quaneto.callrecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.support.v7.widget.RecyclerView;

import com.quaneto.callrecorder.adapter.CallLogAdapter;
import com.quaneto.callrecorder.inbox.SavedRecordingsFragment;
import com.quaneto.callrecorder.utils.DatabaseHelper;
import com.quaneto.callrecorder.utils.RecordingInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class SavedTest {

    @Test
    public void savedListShowsSavedRecordingsAndDeletesTheSelected() throws Exception {
        Context app = TestRecordings.device();
        File kept = TestRecordings.put(app, "20240130180000", "5550001", "0");
        File deleted = TestRecordings.put(app, "20240131093000", "5550002", "1");
        TestRecordings.put(app, "20240131100000", "5550003", "1");
        DatabaseHelper db = new DatabaseHelper(app);
        // Only the first two recordings are marked as saved. The third is on disk but must stay
        // out of this list.
        db.insertFileEntry("d20240130180000p5550001");
        db.insertFileEntry("d20240131093000p5550002");
        db.close();
        MainActivity main = TestRecordings.openMain();

        RecyclerView saved = SavedRecordingsFragment.recyclerView;
        assertEquals(2, saved.getAdapter().getItemCount());
        // The newer saved recording comes first; getTime on its RecordingInfo returns the number
        // here.
        assertEquals("5550002", ((RecordingInfo) ((CallLogAdapter) saved.getAdapter()).getItem(0)).getTime());

        // A long click selects the row, and the delete control on the main screen then acts on
        // that selection.
        saved.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.ll_parent_inbox).performLongClick();
        TestRecordings.idle();
        main.findViewById(R.id.inbox_delete).performClick();
        TestRecordings.idle();
        assertFalse(deleted.exists());
        assertTrue(kept.exists());
        // The fragment's static recyclerView is read again after the delete to get the updated
        // count.
        assertEquals(1, SavedRecordingsFragment.recyclerView.getAdapter().getItemCount());
    }
}
