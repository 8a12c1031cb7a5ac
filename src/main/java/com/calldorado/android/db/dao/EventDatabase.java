/*
 * Keeps logged call events in a single-table SQLite database. insert maps each EventModel getter
 * onto one column and returns the new row id. One helper per process is handed out by getInstance,
 * built on the application context.
 */
package com.calldorado.android.db.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/** The event log: calls the SDK records (long unknown calls). */
public class EventDatabase extends SQLiteOpenHelper {

    public static final String TABLE = "events";
    private static EventDatabase instance;

    private EventDatabase(Context context) {
        super(context, "cdo_events.db", null, 1);
    }

    public static synchronized EventDatabase getInstance(Context context) {
        // The application context is kept, so the long-lived singleton does not hold on to an
        // activity.
        if (instance == null) instance = new EventDatabase(context.getApplicationContext());
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Enums are stored as their name() text, booleans in INTEGER columns, and the date as
        // text.
        db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, category TEXT, business INTEGER,"
                + " spam INTEGER, in_contacts INTEGER, type TEXT, date TEXT, name TEXT, phone_number TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) { }

    public long insert(EventModel event) {
        ContentValues values = new ContentValues();
        // getCategory() and getType() must be non-null, because name() on a null enum throws
        // before anything is written.
        values.put("category", event.getCategory().name());
        values.put("business", event.isBusiness());
        values.put("spam", event.isSpam());
        values.put("in_contacts", event.isInContacts());
        values.put("type", event.getType().name());
        values.put("date", event.getDate());
        values.put("name", event.getName());
        values.put("phone_number", event.getPhoneNumber());
        // SQLiteDatabase.insert returns the new row id, or -1 when the insert fails.
        return getWritableDatabase().insert(TABLE, null, values);
    }
}
