/*
 * Resolves a phone number to a Contact by querying the PhoneLookup filter URI and reading only the
 * first row's id and display name. One lazily created instance is shared, and the three other
 * lookup methods each delegate to getContact, so all four give the same result.
 */
package com.calldorado.android.contact;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;

/** Looks a phone number up in the contacts provider. */
public class ContactApi {

    private static ContactApi instance;

    /**
     * Synchronized, so concurrent first calls still create only one instance.
     */
    public static synchronized ContactApi getInstance() {
        if (instance == null) instance = new ContactApi();
        return instance;
    }

    /** The contact that has this number, or null (no match, no number or no contacts permission). */
    public Contact getContact(Context context, String number) {
        if (TextUtils.isEmpty(number)) return null;
        // Uri.encode escapes characters such as '+', '#' and spaces, so the whole number stays one
        // path segment of the filter URI.
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri,
                    new String[]{ContactsContract.PhoneLookup._ID, ContactsContract.PhoneLookup.DISPLAY_NAME}, null, null, null);
            // When several contacts match, only the first row in the provider's order is used; a
            // null cursor or empty result falls through to null.
            if (cursor != null && cursor.moveToFirst()) {
                return new Contact(cursor.getLong(0), cursor.getString(1));
            }
        } catch (SecurityException e) {
            return null;
        } finally {
            // Runs on every exit, including the early returns inside the try, so the cursor is
            // always closed once opened.
            if (cursor != null) cursor.close();
        }
        return null;
    }

    public Contact getContactByNumber(Context context, String number) {
        return getContact(context, number);
    }

    public Contact findContact(Context context, String number) {
        return getContact(context, number);
    }

    public Contact findContactByNumber(Context context, String number) {
        return getContact(context, number);
    }
}
