/*
 * Wraps one SQLite database, version 1, with four tables, each keyed by a text primary key. Each
 * public method opens the readable or writable database itself, so callers only create a helper
 * and close it. exists and readText back the lookups: each binds the name to one query, reads the
 * first row and closes its cursor on every outcome. onUpgrade is empty, so a version change leaves
 * existing tables as they are.
 */
package com.quaneto.callrecorder.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's database. Recordings are keyed by their file name without the extension, e.g.
 * "d20240131120000p123": a call-log row (with the call type, "0" incoming) for every recording,
 * a file entry for each saved one and one note at most. Priority contacts are stored by contact _ID.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "callrecorder.db";

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE priority_contacts (ID TEXT PRIMARY KEY)");
        db.execSQL("CREATE TABLE call_log (name TEXT PRIMARY KEY, type TEXT)");
        db.execSQL("CREATE TABLE file_entries (name TEXT PRIMARY KEY)");
        db.execSQL("CREATE TABLE notes (name TEXT PRIMARY KEY, note TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public Cursor getPriorityContacts() {
        // The caller owns the returned cursor and must close it.
        return getReadableDatabase().rawQuery("SELECT ID FROM priority_contacts", null);
    }

    public void insertPriorityContact(String id) {
        ContentValues values = new ContentValues();
        values.put("ID", id);
        // A duplicate ID breaks the primary key; insert then returns -1 and the stored row is
        // unchanged.
        getWritableDatabase().insert("priority_contacts", null, values);
    }

    public void deletePriorityContact(String id) {
        getWritableDatabase().delete("priority_contacts", "ID = ?", new String[]{id});
    }

    public void insertCallLog(String name, String type) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("type", type);
        // CONFLICT_REPLACE lets a second write under the same name overwrite the stored type
        // instead of failing.
        getWritableDatabase().insertWithOnConflict("call_log", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public boolean hasCallLog(String name) {
        return exists("call_log", name);
    }

    public String getCallType(String name) {
        return readText("SELECT type FROM call_log WHERE name = ?", name);
    }

    public void insertFileEntry(String name) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        // CONFLICT_IGNORE keeps the first entry, so writing the same name twice leaves one row.
        getWritableDatabase().insertWithOnConflict("file_entries", null, values, SQLiteDatabase.CONFLICT_IGNORE);
    }

    public boolean hasFileEntry(String name) {
        return exists("file_entries", name);
    }

    public String getNote(String name) {
        return readText("SELECT note FROM notes WHERE name = ?", name);
    }

    public boolean hasNote(String name) {
        return exists("notes", name);
    }

    public void insertNote(String name, String note) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("note", note);
        // A second note for the same name is rejected by the primary key; updateNote changes an
        // existing note and changes nothing when none exists.
        getWritableDatabase().insert("notes", null, values);
    }

    public void updateNote(String name, String note) {
        ContentValues values = new ContentValues();
        values.put("note", note);
        getWritableDatabase().update("notes", values, "name = ?", new String[]{name});
    }

    public void deleteNote(String name) {
        getWritableDatabase().delete("notes", "name = ?", new String[]{name});
    }

    private boolean exists(String table, String name) {
        Cursor cursor = getReadableDatabase().query(table, null, "name = ?", new String[]{name}, null, null, null);
        try {
            // moveToFirst is true when at least one row matched the name.
            return cursor.moveToFirst();
        } finally {
            cursor.close();
        }
    }

    private String readText(String sql, String name) {
        Cursor cursor = getReadableDatabase().rawQuery(sql, new String[]{name});
        try {
            // Null is returned both when no row matched and when the column holds SQL NULL.
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }
}
