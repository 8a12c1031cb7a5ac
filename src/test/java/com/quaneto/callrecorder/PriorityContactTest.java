/*
 * Checks the priority-contact screen against the TestContacts provider. Each pick goes through the
 * add menu item, whose ACTION_PICK request is answered with a contact URI. Stored rows are counted
 * straight from DatabaseHelper, while shown rows come from the screen's ListView.
 */
package com.quaneto.callrecorder;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.widget.ListView;
import android.widget.TextView;

import com.quaneto.callrecorder.utils.DatabaseHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PriorityContactTest {

    /**
     * Simulates the contact picker. It asserts that the menu opened ACTION_PICK for a result, then
     * returns RESULT_OK with the Contacts content URI plus the id, which TestContacts answers by
     * id.
     */
    private static void pick(ActivityPriorityContact screen, long contactId) {
        shadowOf(screen).clickMenuItem(R.id.add_priority_contact);
        Intent picker = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, picker.getAction());
        shadowOf(screen).receiveResult(picker, Activity.RESULT_OK,
                new Intent().setData(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId)));
    }

    /**
     * Opens a fresh helper each time and closes both cursor and helper, so each count reads the
     * table as it stands.
     */
    private static int storedCount(Context app) {
        DatabaseHelper db = new DatabaseHelper(app);
        Cursor rows = db.getPriorityContacts();
        int count = rows.getCount();
        rows.close();
        db.close();
        return count;
    }

    @Test
    public void pickedContactsAreStoredListedAndDeleted() {
        Context app = TestRecordings.device();
        // Bob's number is a single space, not null, so the provider reports him as having a phone
        // number.
        TestContacts.install(new String[]{"7", "Ann", "5557777"}, new String[]{"8", "Bob", " "});
        ActivityPriorityContact screen = Robolectric.buildActivity(ActivityPriorityContact.class).setup().get();
        ListView list = screen.findViewById(R.id.listView);

        pick(screen, 7);
        // A second pick of the same contact is refused with a toast and adds no row.
        pick(screen, 7);
        assertEquals(app.getString(R.string.contact_already_added), ShadowToast.getTextOfLatestToast());
        pick(screen, 8);
        assertEquals(2, storedCount(app));
        // Robolectric does not lay out ListView children on its own; populateItems is what makes
        // getChildAt return rows.
        shadowOf(list).populateItems();
        // Bob, picked last, is listed first, so Ann sits at position 1.
        assertEquals("Bob", ((TextView) list.getChildAt(0).findViewById(R.id.tvDisplayName)).getText().toString());
        assertEquals("5557777", ((TextView) list.getChildAt(1).findViewById(R.id.tvContactNumber)).getText().toString());

        list.performItemClick(list.getChildAt(1), 1, 0);
        // The first option of the item dialog removes the contact from both the table and the
        // adapter.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        TestRecordings.idle();
        assertEquals(1, storedCount(app));
        assertEquals(1, list.getAdapter().getCount());
    }
}
