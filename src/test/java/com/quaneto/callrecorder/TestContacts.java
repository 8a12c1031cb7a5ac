/*
 * Supplies the device's contacts to tests through a content provider. install replaces a shared
 * static row list and registers the provider under the contacts authority, after which query
 * answers every lookup from those rows. Each row is {_id, name, number}, and a null number counts
 * as no phone.
 */
package com.quaneto.callrecorder;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

/** The device's contacts for tests: a small contacts provider over rows {_id, name, number or null}. */
public class TestContacts extends ContentProvider {
    /**
     * Shared across instances and tests; install clears it first, so rows never carry over between
     * installs.
     */
    static final List<String[]> contacts = new ArrayList<>();

    public static void install(String[]... rows) {
        contacts.clear();
        for (String[] row : rows) contacts.add(row);
        Robolectric.setupContentProvider(TestContacts.class, ContactsContract.AUTHORITY);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        // With no projection, these columns are returned, and any column not handled below comes
        // back null.
        String[] columns = projection != null ? projection : new String[]{"_id", "display_name",
                "photo_uri", "has_phone_number", "number", "data1"};
        MatrixCursor cursor = new MatrixCursor(columns);
        List<String> path = uri.getPathSegments();
        for (String[] c : contacts) {
            // Matching depends on the first path segment. phone_lookup matches the number in the
            // second segment. data matches the id in the first selection argument and needs a
            // number. Any other single-segment path returns every row, and a longer one matches
            // the id in segment two; for example, contacts/7 returns only the row whose id is "7".
            boolean match = path.get(0).equals("phone_lookup") ? c[2] != null && c[2].equals(path.get(1))
                    : path.get(0).equals("data") ? c[0].equals(args[0]) && c[2] != null
                    : path.size() == 1 || c[0].equals(path.get(1));
            if (!match) continue;
            Object[] row = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) {
                switch (columns[i]) {
                    case "_id": row[i] = c[0]; break;
                    case "display_name": row[i] = c[1]; break;
                    // has_phone_number depends only on whether the number is null, so a blank
                    // number still reports "1".
                    case "has_phone_number": row[i] = c[2] == null ? "0" : "1"; break;
                    // Both number columns return the same stored number.
                    case "number": case "data1": row[i] = c[2]; break;
                    default: row[i] = null;
                }
            }
            cursor.addRow(row);
        }
        return cursor;
    }

    @Override public String getType(Uri uri) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
}
