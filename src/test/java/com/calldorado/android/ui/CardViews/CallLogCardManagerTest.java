/*
 * Tests the call-log card against a content provider registered under the call-log authority and
 * backed by an in-memory SQLite table. The test fills the table with ten calls to one number,
 * builds the manager for that number, and expects the manager to decide to show the card, the card
 * to carry the number, and the client config to count one shown card.
 */
package com.calldorado.android.ui.CardViews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.CallLog;

import com.calldorado.android.CalldoradoApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CallLogCardManagerTest {

    /** The device's call log: one table that answers the manager's own query. */
    public static class CallLogProvider extends ContentProvider {
        /**
         * create(null) makes an in-memory database with no file, so each provider instance, and so
         * each test, starts empty.
         */
        final SQLiteDatabase db = SQLiteDatabase.create(null);

        @Override public boolean onCreate() {
            // The column names match those of CallLog.Calls, so the manager's projection,
            // selection and sort order resolve against this table.
            db.execSQL("CREATE TABLE calls (_id INTEGER PRIMARY KEY, name TEXT, number TEXT, date INTEGER, type INTEGER)");
            return true;
        }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The uri is ignored: every query reads the calls table, with no grouping and no
            // having clause.
            return db.query("calls", projection, selection, args, null, null, order);
        }
        /**
         * Returns the uri it was given rather than a row uri; the test never reads the result.
         */
        @Override public Uri insert(Uri uri, ContentValues values) { db.insert("calls", null, values); return uri; }
        @Override public String getType(Uri uri) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void fiveCallsEachWayShowTheCardAndCountTheImpression() {
        // setupContentProvider builds the provider, calls onCreate and registers it for
        // CallLog.AUTHORITY, so resolver queries for the call log reach this table.
        CallLogProvider provider = Robolectric.setupContentProvider(CallLogProvider.class, CallLog.AUTHORITY);
        // 2 * 24 * 3,600,000 = 172,800,000 ms, which is two days before now.
        long twoDaysAgo = System.currentTimeMillis() - 2 * 24 * 3600_000L;
        for (int i = 0; i < 10; i++) {
            ContentValues row = new ContentValues();
            row.put(CallLog.Calls.NUMBER, "+4512345678");
            row.put(CallLog.Calls.DATE, twoDaysAgo + i * 60_000L);
            // Rows 0 to 4 are incoming and rows 5 to 9 outgoing, one minute apart, giving five
            // calls each way.
            row.put(CallLog.Calls.TYPE, i < 5 ? CallLog.Calls.INCOMING_TYPE : CallLog.Calls.OUTGOING_TYPE);
            provider.insert(CallLog.Calls.CONTENT_URI, row);
        }

        CallLogCardManager manager = new CallLogCardManager(RuntimeEnvironment.getApplication(), "+4512345678", false);
        assertTrue(manager.shouldShowCard());
        assertEquals("+4512345678", manager.getCard().getNumber());
        // After the manager has decided and built the card, the shown count read from the client
        // config is expected to be exactly 1.
        assertEquals(1, CalldoradoApplication.getInstance(RuntimeEnvironment.getApplication()).getClientConfig().getCallLogCardShownCount());
    }
}
