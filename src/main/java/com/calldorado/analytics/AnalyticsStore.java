/*
 * Stores statistics events in SQLite until they are sent. One helper is kept per application
 * context. addEvents inserts a list of events in one transaction, and getBatch reads the oldest
 * rows in _id order into a StatsBatch until a row or byte limit is reached. Once the server has
 * taken a batch, remove deletes every row up to that batch's last id, so the next getBatch starts
 * after it.
 */
package com.calldorado.analytics;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.calldorado.android.DebugLog;
import com.calldorado.android.ui.debugDialogItems.DebugItem;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * The statistics events waiting to be sent, oldest first, in the database "calldorado_stats.db".
 */
public class AnalyticsStore extends SQLiteOpenHelper {

    private static final String TAG = AnalyticsStore.class.getSimpleName();
    private static final String TABLE = "events";
    /**
     * Shared helper; getInstance replaces it when called with a different application context.
     */
    private static AnalyticsStore instance;

    private final Context context;

    public static synchronized AnalyticsStore getInstance(Context context) {
        // Falls back to the given context when it has no application context. The instance is
        // keyed by the context it ends up with.
        Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (instance == null || instance.context != appContext) {
            instance = new AnalyticsStore(appContext);
        }
        return instance;
    }

    private AnalyticsStore(Context context) {
        // Schema version 1; onUpgrade does nothing, so raising this number would keep the old
        // table unchanged.
        super(context, "calldorado_stats.db", null, 1);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // AUTOINCREMENT makes ids strictly increasing and never reused, so _id order is insertion
        // order. Rows added after a batch is read always get higher ids than the batch's last id,
        // so remove leaves them alone.
        db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, event TEXT NOT NULL,"
                + " timestamp INTEGER NOT NULL, ad_unit TEXT, cdo TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public synchronized void addEvents(List<StatsEvent> events) {
        SQLiteDatabase db = getWritableDatabase();
        // All events from one intent are stored together or none are. An empty list commits a
        // transaction that inserts nothing.
        db.beginTransaction();
        try {
            for (StatsEvent event : events) {
                ContentValues values = new ContentValues();
                values.put("event", event.getEvent());
                values.put("timestamp", event.getTimestamp());
                values.put("ad_unit", event.getAdUnitId());
                values.put("cdo", event.getCdo());
                db.insert(TABLE, null, values);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /** The oldest events, at most rows of them and maxBytes of payload. */
    public synchronized StatsBatch getBatch(long maxBytes, int rows) {
        StatsBatch batch = new StatsBatch();
        // Ordered by _id and limited to rows. For example, with rows 100 and 250 events stored,
        // the cursor holds the 100 oldest.
        Cursor cursor = getReadableDatabase().query(TABLE, new String[]{"_id", "event", "timestamp", "ad_unit", "cdo"},
                null, null, null, null, "_id", String.valueOf(rows));
        try {
            // batch.add runs inside the loop condition, so the body is empty. The loop ends at the
            // last row or at the first event that no longer fits maxBytes; that event stays stored
            // and opens the next batch.
            while (cursor.moveToNext() && batch.add(cursor.getLong(0),
                    new StatsEvent(cursor.getString(1), cursor.getLong(2), cursor.getString(3), cursor.getString(4)), maxBytes)) {
            }
        } catch (JSONException e) {
            // A JSON failure ends the batch early; the events already added are kept and the rest
            // stay stored.
            DebugLog.e(TAG, "event not written into the batch", e);
        } finally {
            cursor.close();
        }
        return batch;
    }

    /** Drops the events of a batch the stats server has taken. */
    public synchronized void remove(StatsBatch batch) {
        // Deletes every row with an id up to the batch's last id, which are exactly the rows the
        // batch read from the oldest. For an empty batch the last id is -1, so nothing is deleted.
        getWritableDatabase().delete(TABLE, "_id <= ?", new String[]{String.valueOf(batch.getLastId())});
    }

    /** Sends what is stored to the stats server now. */
    public void flush() {
        // Only asks the service to send; the sending happens later on its worker thread.
        StatsCommunicationService.flush(context);
    }

    /** How many events of each name are stored. */
    public synchronized List<DebugItem> getEventCounts() {
        List<DebugItem> counts = new ArrayList<DebugItem>();
        // Counts per event name, in alphabetical order, for a debug list.
        Cursor cursor = getReadableDatabase().rawQuery("SELECT event, COUNT(*) FROM " + TABLE + " GROUP BY event ORDER BY event", null);
        try {
            while (cursor.moveToNext()) {
                counts.add(new DebugItem(cursor.getString(0), String.valueOf(cursor.getInt(1))));
            }
        } finally {
            cursor.close();
        }
        return counts;
    }
}
