/*
 * Checks the three ways of adding a blocked number: ticking a contact, ticking call-log entries,
 * and typing into BlockActivity's add menu. RowsProvider is registered under the contacts or
 * call-log authority and answers every query with the rows the test placed in its static list.
 * After each pick, listed() opens BlockedNumberListActivity and flattens its rows into one string,
 * which is compared with the expected code, number and type label.
 */
package com.calldorado.android.blocking;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import app.callerid.LabelStrings;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class BlockPickersTest {

    /** The phone's contacts or call log: the rows given, in the columns asked for. */
    public static class RowsProvider extends ContentProvider {
        /**
         * The list is static, so the test fills it before the activity's query reaches a provider
         * instance. All tests share it, so each test clears it first.
         */
        static final List<String[]> rows = new ArrayList<>();

        @Override public boolean onCreate() { return true; }

        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The caller's projection becomes the columns, and addRow throws if a row has a
            // different length. Each row must therefore have as many values as the activity asks
            // for. Selection, arguments and order are ignored.
            MatrixCursor cursor = new MatrixCursor(projection);
            for (String[] row : rows) cursor.addRow(row);
            return cursor;
        }

        @Override public String getType(Uri uri) { return null; }

        @Override public Uri insert(Uri uri, ContentValues values) { return null; }

        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }

        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final Locale locale = Locale.getDefault();

    @After
    public void restoreLocale() {
        // The call-log test sets an English locale with no country, and restoring the default
        // keeps later tests from seeing it.
        Locale.setDefault(locale);
    }

    /**
     * The index counts matches in depth-first pre-order, with the view itself first. An index past
     * the last match throws IndexOutOfBoundsException.
     */
    private static <T extends View> T find(View view, Class<T> type, int index) {
        List<T> found = new ArrayList<>();
        collect(view, type, found);
        return found.get(index);
    }

    private static <T extends View> void collect(View view, Class<T> type, List<T> found) {
        if (type.isInstance(view)) found.add(type.cast(view));
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), type, found);
        }
    }

    /** Ticks the checkbox of the list's row at position. */
    private static void tick(android.app.Activity activity, int position) {
        ListView list = find(activity.getWindow().getDecorView(), ListView.class, 0);
        // The row is built fresh from the adapter, with no convert view, so it does not depend on
        // the list having laid out its children. Its first CheckBox is clicked.
        find(list.getAdapter().getView(position, null, list), CheckBox.class, 0).performClick();
    }

    /** "+prefix number" of each row of the blocked list, with its type label. */
    private String listed() {
        BlockedNumberListActivity list = Robolectric.buildActivity(BlockedNumberListActivity.class).setup().get();
        ListView listView = find(list.getWindow().getDecorView(), ListView.class, 0);
        StringBuilder rows = new StringBuilder();
        // Rows are read in adapter order. The second and third text views of each row are joined
        // with a space, and each row ends with a semicolon.
        for (int i = 0; i < listView.getAdapter().getCount(); i++) {
            View row = listView.getAdapter().getView(i, null, listView);
            rows.append(find(row, TextView.class, 1).getText()).append(' ').append(find(row, TextView.class, 2).getText()).append(';');
        }
        return rows.toString();
    }

    @Test
    public void a_ticked_contact_without_a_stored_prefix_is_split_listed_and_kept() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        Robolectric.setupContentProvider(RowsProvider.class, ContactsContract.AUTHORITY);
        RowsProvider.rows.clear();
        RowsProvider.rows.add(new String[]{"Ann", "+45 12 34 56 78"});

        tick(Robolectric.buildActivity(BlockFromContactsActivity.class).setup().get(), 0);

        // The spaces are dropped, +45 is split from the rest of the number, and the row shows the
        // contact type label. The stored entry keeps the name and has block type 1.
        assertEquals("+45 12345678 " + LabelStrings.getInstance(app).contactBlockLabel + ";", listed());
        BlockObject stored = new BlockDbHandler(app).getBlockedNumbers2().get(0);
        assertEquals("Ann", stored.getName());
        assertEquals(1, stored.getBlockType());
    }

    @Test
    public void a_ticked_call_log_number_is_listed_and_a_local_one_without_a_known_country_is_skipped() {
        Locale.setDefault(Locale.ENGLISH);
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALL_LOG);
        Robolectric.setupContentProvider(RowsProvider.class, CallLog.AUTHORITY);
        RowsProvider.rows.clear();
        // The first column is left null, and the second holds the number.
        RowsProvider.rows.add(new String[]{null, "+4687654321"});
        RowsProvider.rows.add(new String[]{null, "5551234"});

        BlockFromCallLogActivity activity = Robolectric.buildActivity(BlockFromCallLogActivity.class).setup().get();
        tick(activity, 0);
        tick(activity, 1);

        // +4687654321 splits into 46 and 87654321. 5551234 has no plus, and the English locale
        // gives no country to take a code from, so only one row is listed.
        assertEquals("+46 87654321 " + LabelStrings.getInstance(app).lastNumberBlockLabel + ";", listed());
    }

    @Test
    public void a_prefix_and_a_typed_number_from_the_add_menu_are_listed_and_counted() {
        BlockActivity activity = Robolectric.buildActivity(BlockActivity.class).setup().get();
        LabelStrings labels = LabelStrings.getInstance(app);
        View blockRow = BlockActivityTest.clickable(activity.getWindow().getDecorView(), labels.blockNewNumberLabel);

        String[] typed = {"70", "555 1234"};
        for (int i = 0; i < 2; i++) {
            blockRow.performClick();
            // The two rounds pick items 2 and 3 of the add menu. The expected list shows the first
            // as a prefix entry and the second as a typed number.
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2 + i);
            Dialog dialog = ShadowDialog.getLatestDialog();
            View content = dialog.getWindow().getDecorView();
            find(content, EditText.class, 0).setText(typed[i]);
            find(content, android.widget.Button.class, 1).performClick();
        }

        // Both entries get code +1 although none was typed, and the typed 555 1234 loses its
        // space.
        assertEquals("+1 70 " + labels.prefixBlockLabel + ";+1 5551234 " + labels.userBlockLabel + ";", listed());
        // The test expects id 1234 on the count text inside the my-list row, which reads (2) after
        // two adds.
        assertEquals(labels.myListLabel + "(2)",
                ((TextView) BlockActivityTest.clickable(activity.getWindow().getDecorView(), labels.myListLabel + "(2)")
                        .findViewById(1234)).getText().toString());
    }
}
