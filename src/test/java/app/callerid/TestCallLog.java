/*
 * A ContentProvider backed by an in-memory SQLite table and registered under CallLog.AUTHORITY, so
 * code that queries the call log reads rows the test adds. install resets CallLogHelper's
 * singleton and then registers the provider. add inserts outgoing calls. query passes selection,
 * arguments and sort order straight to the table, while insert, delete and update through the
 * provider change nothing.
 */
package app.callerid;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.CallLog;

import org.robolectric.Robolectric;

import java.lang.reflect.Field;

/** The system call log as a test device holds it: rows in a provider under CallLog's authority. */
public class TestCallLog extends ContentProvider {

    /**
     * Created in onCreate, which setupContentProvider runs, so add needs install to have been
     * called first.
     */
    private SQLiteDatabase db;

    /** Registers an empty call log. */
    public static TestCallLog install() throws Exception {
        freshHelper();
        return Robolectric.setupContentProvider(TestCallLog.class, CallLog.AUTHORITY);
    }

    /** Drops CallLogHelper's singleton: it keeps the first context, and each test has a new application. */
    public static void freshHelper() throws Exception {
        // Clears a private static field by reflection. If CallLogHelper has no field named
        // "instance", getDeclaredField throws NoSuchFieldException.
        Field instance = CallLogHelper.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /**
     * Every added row has type OUTGOING_TYPE; this helper cannot add other call types.
     */
    public void add(String number, long date, int durationSec) {
        ContentValues row = new ContentValues();
        row.put(CallLog.Calls.NUMBER, number);
        row.put(CallLog.Calls.DATE, date);
        row.put(CallLog.Calls.DURATION, durationSec);
        row.put(CallLog.Calls.TYPE, CallLog.Calls.OUTGOING_TYPE);
        db.insert("calls", null, row);
    }

    @Override
    public boolean onCreate() {
        // A null path gives an in-memory database, so each provider starts with an empty log that
        // is gone when the provider is.
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE calls (number TEXT, date INTEGER, duration INTEGER, type INTEGER)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // The uri is ignored: every query reads the one calls table, with no grouping or having
        // clause.
        return db.query("calls", projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) { return null; }

    @Override
    public Uri insert(Uri uri, ContentValues values) { return null; }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) { return 0; }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { return 0; }
}
