/*
 * Lists the contacts marked as priority, adds new ones through the system contact picker, and
 * removes them through a per-row context menu. loadContacts reads the stored contact IDs from
 * DatabaseHelper. showContacts turns each ID into a ContactInfo with fetchContact, which queries
 * the contacts provider, and hands the list to a new PriorityContactAdapter. A pick comes back to
 * onActivityResult under request code 1, where the ID is checked against the stored ones before it
 * is inserted. A row click saves the row's contact ID and position in fields that
 * onContextItemSelected later reads to delete it.
 */
package com.quaneto.callrecorder;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.quaneto.callrecorder.adapter.PriorityContactAdapter;
import com.quaneto.callrecorder.utils.ContactInfo;
import com.quaneto.callrecorder.utils.DatabaseHelper;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;

public class ActivityPriorityContact extends AppCompatActivity{
    /**
     * Backing list of the adapter; showContacts clears and refills this same instance before
     * passing it to a new adapter.
     */
    ArrayList<ContactInfo> contacts;
    protected ActivityPriorityContact priorityActivity;
    private ListView listView;
    private PriorityContactAdapter adapter;
    /**
     * Rows read from the priority table; loadContacts sets it to 0 before counting.
     */
    private int contactCount;
    private DatabaseHelper dbHelper;
    /**
     * Both are set by the row click handler just before the context menu opens, and read by
     * onContextItemSelected to delete the right database row and list position.
     */
    private String selectedContactId;
    private int selectedPosition;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setContentView(R.layout.activity_priority_contact);
        priorityActivity=this;
        this.listView = (ListView) findViewById(R.id.listView);

        this.contacts=new ArrayList<>();
        // The helper has to exist before loadContacts, which reads the priority table through it.
        dbHelper=new DatabaseHelper(this);
        loadContacts();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_priority_contact, menu);
        return true;

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()){
            // The Up arrow enabled in onCreate closes the screen.
            case android.R.id.home:
                finish();
                break;

            case R.id.add_priority_contact:

               // ACTION_PICK on the contacts URI returns the chosen contact's URI in the result;
               // request code 1 is the case onActivityResult handles.
               Intent intent= new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
              startActivityForResult(intent,1);
                break;
        }
        // Returns true for every item, so the event counts as handled even for IDs not matched
        // above.
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode){
            case 1:
                // A cancelled pick arrives with another result code and changes nothing.
                if(resultCode==RESULT_OK){

                    Uri phoneUri = data.getData();

                    // The picked URI names one contact, so only the first row is read, for its
                    // _ID.
                    Cursor cursor=managedQuery(phoneUri, null, null, null, null);
                    if (cursor.moveToFirst()) {
                        String ID = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.Contacts._ID));

                        // Duplicate check: a linear scan of every stored ID, compared as a string
                        // with the picked one.
                        boolean alreadyExists=false;
                        Cursor c = dbHelper.getPriorityContacts();
                        if (c.moveToFirst()) {
                            do {
                                contactCount++;
                                if (c.getString(c.getColumnIndex("ID")).equals(ID))
                                {
                                    alreadyExists=true;
                                }
                            } while (c.moveToNext());
                        }

                        // The cursor and helper are closed before the insert below, which goes
                        // through the helper again.
                        c.close();
                        dbHelper.close();
                        // Picking a contact that is already stored only shows a toast; nothing is
                        // inserted.
                        if(alreadyExists){
                            Toast.makeText(getApplicationContext(),getString(R.string.contact_already_added),Toast.LENGTH_LONG).show();
                        }else{
                            dbHelper.insertPriorityContact(ID);
                            // Without an adapter the whole list is rebuilt from the database;
                            // otherwise only the new contact is fetched and appended to the
                            // existing adapter.
                            if(adapter==null) {
                               loadContacts();
                            }else{
                                adapter.addContact(fetchContact(ID));

                            }

                        }


                    }
                }
                break;
        }
    }

    private void loadContacts() {
        ArrayList<String> arrayList=new ArrayList<>();
        contactCount = 0;
        Cursor c = dbHelper.getPriorityContacts();

        if (c.moveToFirst()) {
            do {
                contactCount++;
                int idColumn = c.getColumnIndex("ID");
                arrayList.add(c.getString(idColumn));
            } while (c.moveToNext());
        }


        c.close();
        dbHelper.close();

        // Reverses the cursor's row order for display: IDs read as A, B, C are shown as C, B, A.
        Collections.reverse(arrayList);
        showContacts(arrayList);
    }


    /**
     * Walks every contact in the provider and fills in the one whose _ID equals id. If no contact
     * matches, it returns an empty ContactInfo.
     */
    public ContactInfo fetchContact(String id) {
        ContactInfo contactInfo=null;


        ContactInfo contact = new ContactInfo();
        // Get Contact ID
        String contactId=id;

        ContentResolver cr = getContentResolver();

        // No selection is passed, so every contact is read and compared in the loop below; the
        // cost grows with the size of the address book, not with the number of matches.
        Cursor cur = cr.query( ContactsContract.Contacts.CONTENT_URI, null, null, null, null);

        if (cur.getCount() > 0) {

            while (cur.moveToNext()) {


                String rowId = cur.getString( cur.getColumnIndex(ContactsContract.Contacts._ID));

                // Only the row whose _ID string equals the requested id fills in the ContactInfo;
                // all other rows are skipped.
                if(contactId.equals(rowId)){
                    String name = cur.getString(cur.getColumnIndex( ContactsContract.Contacts.DISPLAY_NAME));

                    // The label holds the contact ID.
                    contact.setLabel(rowId);
                    contact.setContactName(name);

                    int photoColumn=cur.getColumnIndexOrThrow(ContactsContract.Contacts.PHOTO_URI);

                    String photoUri=cur.getString(photoColumn);

                    // The photo is decoded only when the contact has a photo URI; on an
                    // IOException the trace is printed and the contact is left without a photo.
                    if(photoUri!=null){

                        Bitmap bitmap= null;
                        try {
                            InputStream in = getContentResolver().openInputStream(Uri.parse(photoUri));
                            bitmap = BitmapFactory.decodeStream(in);
                            contact.setPhoto(bitmap);
                            if (in != null) in.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                    }

                    // HAS_PHONE_NUMBER comes back as a string and is parsed; any value above 0
                    // triggers a second query on the phone table, filtered to this contact's ID.
                    if (Integer.parseInt(cur.getString(cur.getColumnIndex( ContactsContract.Contacts.HAS_PHONE_NUMBER))) > 0) {
                        Cursor pCur = cr.query(
                                ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                                ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[]{rowId}, null);
                        // Numbers are joined with commas and no trailing comma: rows "111" and
                        // "222" give "111,222".
                        StringBuilder numbers = new StringBuilder (100);
                        while (pCur.moveToNext()) {
                            numbers
                                    .append(pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)));
                            // separate the numbers without skipping any row
                            if (!pCur.isLast()) {
                                numbers.append(",");
                            }
                        }
                        String number = numbers.toString();
                        if (TextUtils.isEmpty(number.trim())) {

                            // Contact has no phone number: it is listed without one
                            pCur.close();

                        } else {
                            // Only a non-blank joined string is stored as the phone number.
                            contact.setPhoneNumber(number);
                            pCur.close();

                        }


                    }
                }

            }

        }
        cur.close();
        contactInfo =contact;
        return contactInfo;
    }

    /**
     * Rebuilds the displayed list from scratch: one fetchContact call per stored ID in the given
     * order, then a new adapter and click listener replace the old ones.
     */
    private void showContacts(ArrayList<String> arrayList) {
        this.contacts.clear();
        for(int i=0;i<arrayList.size();i++){
            contacts.add(fetchContact(arrayList.get(i)));

        }

        adapter = new PriorityContactAdapter(priorityActivity, this.contacts);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // The row's parent layout carries the contact ID as its tag, so the ID is read
                // from the view and not from the contacts list.
                LinearLayout ll=(LinearLayout) view.findViewById(R.id.ll_parent_priority_contact);
                String contactId = ll.getTag().toString();
                Log.e("CLICKED","NAME : "+contactId);
                selectedContactId=contactId;
                selectedPosition=position;
                // The clicked row is registered for a context menu and opened at once, so a plain
                // tap shows the menu built in onCreateContextMenu.
                registerForContextMenu(view);
                openContextMenu(view);
            }
        });


    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.setHeaderTitle(getString(R.string.select));
        // Both entries share the view's ID, so onContextItemSelected tells them apart only by
        // title.
        menu.add(0, v.getId(), 0, getString(R.string.delete));
        menu.add(0, v.getId(), 0, getString(R.string.view_contact_details));
    }
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean ok = false;

         if (item.getTitle().toString().equals(getString(R.string.delete))) {

            // Deletes the stored ID first, then removes the row at the saved position from the
            // adapter.
            dbHelper.deletePriorityContact(selectedContactId);
            adapter.removeItem(selectedPosition);

            ok = true;

        } else if (item.getTitle().toString().equals(getString(R.string.view_contact_details))) {
            // Handled by showing a toast; returning true marks the item as consumed.
            Toast.makeText(getApplicationContext(),"sending sms code",Toast.LENGTH_LONG).show();

            ok = true;

        }

        // False for any other title leaves the item unhandled.
        return ok;
    }


}
