/*
 * Checks ActivityStorage: its pie chart over two sized recordings on a simulated mounted volume,
 * renaming the recordings folder through the name dialog, and clearing data. The inbox count after
 * the rename shows that the recordings moved with the folder.
 */
package com.quaneto.callrecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.TextView;

import com.github.mikephil.charting.charts.PieChart;
import com.quaneto.callrecorder.inbox.InboxFragment;
import com.quaneto.callrecorder.utils.SettingsHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.RandomAccessFile;

@RunWith(RobolectricTestRunner.class)
public class StorageTest {

    /**
     * Sets the file to an exact byte length without writing content, giving each recording a known
     * size.
     */
    private static void resize(File file, long bytes) throws Exception {
        try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
            raf.setLength(bytes);
        }
    }

    /**
     * Accepts the latest dialog, then runs queued main-looper work so its effects are visible to
     * the asserts.
     */
    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestRecordings.idle();
    }

    @Test
    public void chartCountsTheDayFoldersAndRenameMovesWhereRecordingsAreListed() throws Exception {
        Context app = TestRecordings.device();
        // 5 << 20 is 5,242,880 bytes (5 MiB) in one day folder, and 512 << 10 is 524,288 bytes in
        // the other.
        resize(TestRecordings.put(app, "20240130180000", "5550001", "0"), 5 << 20);
        resize(TestRecordings.put(app, "20240131093000", "5550002", "1"), 512 << 10);
        // The external volume is reported as mounted, and its StatFs reports 5120 blocks in all,
        // with 2048 free and 2048 available.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 5120, 2048, 2048);
        ActivityStorage storage = Robolectric.buildActivity(ActivityStorage.class).setup().get();
        PieChart chart = storage.findViewById(R.id.storageChart);
        assertEquals(40f, chart.getData().getDataSet().getValues().get(0).getValue(), 0f);
        assertEquals(25f, chart.getData().getDataSet().getValues().get(1).getValue(), 0f);

        storage.findViewById(R.id.ll_folder_name).performClick();
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.etFolderName)).setText("Calls");
        confirm();
        // The new name is stored as the recorder directory, so TestRecordings.folder now resolves
        // to Calls.
        assertEquals("Calls", SettingsHelper.getRecorderDirectory(app));
        assertEquals("Calls", ((TextView) storage.findViewById(R.id.tvFolderName)).getText().toString());
        TestRecordings.openMain();
        // Both recordings are still listed, now read from the renamed folder.
        assertEquals(2, InboxFragment.recyclerView.getAdapter().getItemCount());

        storage.findViewById(R.id.ll_clear_data).performClick();
        confirm();
        // Clearing data removes the renamed folder itself, not only its files.
        assertFalse(new File(Environment.getExternalStorageDirectory(), "Calls").exists());
    }
}
