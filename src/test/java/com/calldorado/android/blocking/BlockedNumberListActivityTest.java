/*
 * Fills the block database with a contact entry and a prefix entry, then opens the blocked-number
 * list. It checks row content, the search filter and the delete icon. Rows are read straight from
 * the adapter, and the search result arrives later, so the test polls the main looper until the
 * count is 1.
 */
package com.calldorado.android.blocking;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import app.callerid.LabelStrings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BlockedNumberListActivityTest {

    /**
     * Returns the first EditText in depth-first order, which is used as the search field, or null
     * if there is none.
     */
    private static EditText searchField(View view) {
        if (view instanceof EditText) return (EditText) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = searchField(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void rows_show_their_own_type_filter_by_number_and_delete_with_the_icon() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        BlockDbHandler db = new BlockDbHandler(app);
        db.insertBlock(new BlockObject("45", "12345678", 1, "Ann"));
        db.insertBlock(new BlockObject("46", "70", 3, null));

        BlockedNumberListActivity activity = Robolectric.buildActivity(BlockedNumberListActivity.class).setup().get();
        // The list is found by position, as the fifth child of the layout inside the content
        // frame.
        ListView list = (ListView) ((ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(4);
        AllBlockedNumbersAdapter adapter = (AllBlockedNumbersAdapter) list.getAdapter();

        LinearLayout row = (LinearLayout) adapter.getView(0, null, list);
        // Passing the first row as the convert view checks that a reused row shows the prefix
        // entry's label, not the contact label it held before.
        LinearLayout reused = (LinearLayout) adapter.getView(1, row, list);
        assertEquals(LabelStrings.getInstance(app).prefixBlockLabel, ((TextView) reused.getChildAt(1)).getText().toString());

        searchField(activity.getWindow().getDecorView()).setText("+0046");
        // Runs up to 200 rounds of 5 ms, idling the main looper each time so that posted filter
        // results are delivered.
        for (int i = 0; i < 200 && adapter.getCount() != 1; i++) {
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(1, adapter.getCount());
        LinearLayout shown = (LinearLayout) adapter.getView(0, null, list);
        // The row's third child is the delete icon. One click removes the entry from both the
        // adapter and the database.
        shown.getChildAt(2).performClick();

        assertEquals(0, adapter.getCount());
        assertEquals(1, new BlockDbHandler(app).getBlockedNumbers2().size());
        assertEquals("12345678", new BlockDbHandler(app).getBlockedNumbers2().get(0).getNumber());
    }
}
