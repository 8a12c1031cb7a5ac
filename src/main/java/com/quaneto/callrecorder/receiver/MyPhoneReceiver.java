/*
 * Decides whether to record a phone call and sends numbered commands to RecordService. onReceive
 * takes the number from the outgoing-call extra or the "incoming_number" extra, and acts only
 * while MainActivity.getRecordingLock() returns 0. A broadcast with a call state sends command 2
 * on off-hook and 3 on idle. On ringing, it applies the recording-mode filter before sending start
 * command 1. A broadcast with a number but no state applies the same filter, may show a Yes/No
 * dialog, trims stored recordings, and then starts recording. The context, phoneNumber and dialog
 * fields are set in onReceive and read later by the helpers and the dialog listeners.
 */
package com.quaneto.callrecorder.receiver;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.WindowManager;

import com.quaneto.callrecorder.MainActivity;
import com.quaneto.callrecorder.R;
import com.quaneto.callrecorder.service.RecordService;
import com.quaneto.callrecorder.utils.RecordingStorage;
import com.quaneto.callrecorder.utils.DatabaseHelper;
import com.quaneto.callrecorder.utils.SettingsHelper;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;

public class MyPhoneReceiver extends BroadcastReceiver {
    /**
     * Assigned in onReceive before any branch runs. deleteOldRecordings and the dialog listeners
     * read it, so they must only run after that assignment.
     */
    protected Context context;
    /**
     * Kept as a field so that the button listeners, which are created before the dialog exists,
     * can dismiss it.
     */
    AlertDialog dialog;
    /**
     * The mode checks overwrite this. For a mode value outside 0 to 3 no branch assigns it, so it
     * keeps its earlier value, which is true on a fresh instance.
     */
    boolean flag_start_service = true;
    boolean recordingSkipped = false;
    private DatabaseHelper mHelper;
    private String phoneNumber;

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("MyPhoneReceiver", "onReceive()");
        // The fallback key "incoming_number" is the value of
        // TelephonyManager.EXTRA_INCOMING_NUMBER, which phone-state broadcasts use.
        phoneNumber = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
        if (phoneNumber == null) {
            phoneNumber = intent.getStringExtra("incoming_number");
        }
        // This return comes before the state is read, so a broadcast without a usable number
        // produces no command of any type, including the idle command.
        if(phoneNumber == null || phoneNumber.isEmpty()){
            Log.d("MyPhoneReceiver", "Failed to extract number. Skipping record");
            return;
        }
        Log.d("MyPhoneReceiver", "phoneNumber = " + phoneNumber);
        final String extraState = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
        mHelper = new DatabaseHelper(context);
        this.context = context;
        // Any non-zero lock value skips all handling, so no command is sent for this broadcast.
        if (MainActivity.getRecordingLock() == 0)
        {
            // Any exception, for example a NumberFormatException from a stored mode string that is
            // not numeric, is logged and swallowed, and no further command is sent.
            try {
                // Read once here and reused by the ringing branch, the dialog's Yes listener and
                // the automatic start in the stateless branch.
                final boolean silentMode = context.getSharedPreferences("ListenEnabled", Context.MODE_PRIVATE).getBoolean("silentMode", false);
                if (extraState != null) {
                    if (extraState.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
                        Log.d("MyPhoneReceiver", "onReceive()  extraState != null  1");

                        Intent myService = new Intent(context, RecordService.class);
                        // Off-hook sends command 2 with the number. Idle below sends command 3
                        // without a number.
                        myService.putExtra("commandType", 2);
                        myService.putExtra("phoneNumber", phoneNumber);
                        context.startService(myService);
                    } else if (extraState.equals(TelephonyManager.EXTRA_STATE_IDLE)) {
                        Log.d("MyPhoneReceiver", "onReceive()  extraState != null  2");
                        Intent myService = new Intent(context, RecordService.class);
                        myService.putExtra("commandType", 3);
                        context.startService(myService);

                    } else if (extraState.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
                        Log.d("MyPhoneReceiver", "onReceive()  extraState != null  3");

                        if (phoneNumber != null) {

                            boolean alwaysAsk = PreferenceManager.getDefaultSharedPreferences(context).getBoolean(context.getString(R.string.preference_key_always_ask), false);
                            // The mode is stored as a string and parsed. With no stored value, "0"
                            // means every number passes the filter.
                            int allowedRecordingsType = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context).getString(context.getString(R.string.preference_key_mode_recorder), "0"));

                            //Check Settings if we are allowed to record all numbers or if we need to check the contacts database....
                            if (allowedRecordingsType == 0) { //Record all numbers
                                flag_start_service = true;
                            }
                            else if (allowedRecordingsType == 1) { //Record all contacts
                                if (isContactSaved(context, phoneNumber)) {
                                    flag_start_service = true;
                                }
                                else {
                                    flag_start_service = false;
                                }
                            }
                            else if (allowedRecordingsType == 2) { //Check priority contacts
                                //get the cursor and extract list of contact ids that checked in priority category
                                int count = 0;
                                // lookupContactId runs one contacts query per priority row. For
                                // example, with rows "5" and "9" and a number whose last matching
                                // contact has ID "9", count becomes 1 and the call is recorded. A
                                // number with no contact gives null, which equals never matches,
                                // so the call is skipped.
                                Cursor cursor = mHelper.getPriorityContacts();
                                if (cursor.moveToFirst()) {
                                    do {
                                        if (cursor.getString(cursor.getColumnIndex("ID")).equals(lookupContactId(context, phoneNumber))) {
                                            count = 1;
                                        }
                                    } while (cursor.moveToNext());
                                }
                                cursor.close();
                                // A new helper is created on every onReceive, and it is closed
                                // here once the priority cursor is finished.
                                mHelper.close();

                                if (count != 0) { //since the contact id is a priority, we can record if user allows
                                    flag_start_service = true;
                                } else {
                                    flag_start_service = false;
                                }
                            }
                            else if (allowedRecordingsType == 3) { //Record only numbers not in contacts
                                if (isContactSaved(context, phoneNumber)) {
                                    flag_start_service = false;
                                }
                                else {
                                    flag_start_service = true;
                                }
                            }

                            // This overrides every mode. The ringing branch has no dialog, so with
                            // always-ask on, a ringing call is never started here.
                            if (alwaysAsk) {
                                flag_start_service = false;
                            }

                            if (!flag_start_service) {
                                Log.d("MyPhoneReceiver", "not recording due to user specifications not to");
                                return;
                            }
                        }
                        // Reached when the filter allowed recording. The start command carries the
                        // stored silentMode value.
                        Intent myService = new Intent(context, RecordService.class);
                        myService.putExtra("commandType", 1);
                        myService.putExtra("phoneNumber", phoneNumber);
                        myService.putExtra("silentMode", silentMode);
                        context.startService(myService);
                    }
                } else if (phoneNumber != null) {
                    Log.d("MyPhoneReceiver", "onReceive()  phoneNumber != null");
                    // This reads the same silentMode preference as the value above. Only this copy
                    // decides whether the dialog may be shown.
                    final boolean silentModeNow = context.getSharedPreferences("ListenEnabled", Context.MODE_PRIVATE).getBoolean("silentMode", false);
                    // Unlike the other settings here, notifications default to enabled when the
                    // setting has never been stored.
                    final boolean isNotificationEnabled = PreferenceManager.getDefaultSharedPreferences(context).getBoolean(context.getString(R.string.preference_key_enable_notification), true);
                    boolean alwaysAsk = PreferenceManager.getDefaultSharedPreferences(context).getBoolean(context.getString(R.string.preference_key_always_ask), false);
                    int allowedRecordingsType = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context).getString(context.getString(R.string.preference_key_mode_recorder), "0"));

                    //Check Settings if we are allowed to record all numbers or if we need to check the contacts database....
                    if (allowedRecordingsType == 0) { //Record all numbers
                        flag_start_service = true;
                    }
                    else if (allowedRecordingsType == 1) { //Record all contacts
                        if (isContactSaved(context, phoneNumber)) {
                            flag_start_service = true;
                        }
                        else {
                            flag_start_service = false;
                        }
                    }
                    else if (allowedRecordingsType == 2) { //Check priority contacts
                        //get the cursor and extract list of contact ids that checked in priority category
                        int count = 0;
                        Cursor cursor = mHelper.getPriorityContacts();
                        if (cursor.moveToFirst()) {
                            do {
                                if (cursor.getString(cursor.getColumnIndex("ID")).equals(lookupContactId(context, phoneNumber))) {
                                    count = 1;
                                }
                            } while (cursor.moveToNext());
                        }
                        cursor.close();
                        mHelper.close();

                        if (count != 0) { //since the contact id is a priority, we can record if user allows
                            flag_start_service = true;
                        } else {
                            flag_start_service = false;
                        }
                    }
                    else if (allowedRecordingsType == 3) { //Record only numbers not in contacts
                        if (isContactSaved(context, phoneNumber)) {
                            flag_start_service = false;
                        }
                        else {
                            flag_start_service = true;
                        }
                    }

                    // With always-ask on, the automatic start below is skipped, so recording can
                    // only begin through the dialog's Yes button.
                    if (alwaysAsk) {
                        flag_start_service = false;
                    }

                    // The stored index is mapped below to 10, 50, 100 or 500 files. The default
                    // "2" keeps up to 100, and any other index skips trimming.
                    int inboxSizeIndex = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context).getString(context.getString(R.string.preference_key_inbox_size), "2"));


                    // Yes records the confirmation in RecordingStorage.userConfirmedRecording and
                    // sends start command 1 with the number and silentMode held by this instance.
                    // No only records the refusal.
                    dialog = new AlertDialog.Builder(context).setMessage(context.getString(R.string.do_you_want_to_record_this_call)).setPositiveButton(context.getString(R.string.yes), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            Intent myService = new Intent(context, RecordService.class);
                            RecordingStorage.userConfirmedRecording = true;
                            myService.putExtra("commandType", 1);
                            myService.putExtra("phoneNumber", phoneNumber);
                            myService.putExtra("silentMode", silentMode);
                            context.startService(myService);
                            dialog.dismiss();
                        }
                    }).setNegativeButton(context.getString(R.string.no), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            RecordingStorage.userConfirmedRecording = false;
                            dialog.dismiss();
                        }
                    }).create();
                    // A receiver has no activity window, so the dialog is given a system alert
                    // window type in order to appear over other apps.
                    dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);

                    // The dialog needs always-ask on. Because always-ask also cleared
                    // flag_start_service, a shown dialog and the automatic start never both
                    // happen. With always-ask on but silent mode set or notifications off, neither
                    // happens.
                    if (!silentModeNow && isNotificationEnabled && alwaysAsk) {
                        dialog.show();
                    }

                    Log.e("CROSSED", "flag_start_service" + flag_start_service);
                    Log.d("MyPhoneReceiver", "Starting service..");
                    if (flag_start_service) {
                        // Trimming runs only when recording is about to start automatically.
                        // Starting through the dialog's Yes button does not trim.
                        if (inboxSizeIndex == 0) { //Nur 10 Aufnahmen
                            deleteOldRecordings(10);
                        } else if (inboxSizeIndex == 1) { //Nur 50 Aufnahmen
                            deleteOldRecordings(50);
                        } else if (inboxSizeIndex == 2) { //Nur 100 Aufnahmen
                            deleteOldRecordings(100);
                        } else if (inboxSizeIndex == 3) { //Nur 500 Aufnahmen
                            deleteOldRecordings(500);
                        }
                        //Start recording
                        Intent myService = new Intent(context, RecordService.class);
                        myService.putExtra("commandType", 1);
                        myService.putExtra("phoneNumber", phoneNumber);
                        myService.putExtra("silentMode", silentMode);
                        context.startService(myService);
                    }

                }
            } catch (Exception e) {
                e.printStackTrace();
                Log.e("RECEIVER", "ERROR " + e);
            }
        }
    }


    /**
     * Returns true when PhoneLookup matches the number to at least one contact. The finally block
     * closes the cursor even if moveToFirst throws.
     */
    public boolean isContactSaved(Context context, String phoneNumber) {
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                Uri.encode(phoneNumber));
        String[] projection = new String[]{
                ContactsContract.Contacts._ID,
                ContactsContract.PhoneLookup.NUMBER,
                ContactsContract.Contacts.DISPLAY_NAME};
        Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);
        boolean found;
        try {
            found = cursor.moveToFirst();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return found;
    }

    /**
     * Returns the PhoneLookup _ID of the last matching row. It returns null for a null or empty
     * number, for no match, or when the query gives no cursor. When several contacts share a
     * number, the last row's ID wins.
     */
    private String lookupContactId(Context context, String incomingNumber) {
        String contactId = null;

        if (incomingNumber != null && incomingNumber.length() > 0) {
            Uri lookupUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                    Uri.encode(incomingNumber));


            Cursor c = context.getContentResolver().query(
                    lookupUri,
                    new String[]{ContactsContract.PhoneLookup._ID},
                    null,
                    null,
                    null
            );
            if (c != null) {

                while (c.moveToNext()) {
                    contactId = c.getString(
                            c.getColumnIndexOrThrow(ContactsContract.PhoneLookup._ID));
                }
                c.close();
            }
        }

        return contactId;
    }

    /**
     * @param limit maximum of stored files. If newer files are created, the oldest one will be
     *              deleted.
     */
    private void deleteOldRecordings(int limit) {
        // The path is the external storage root joined with the recorder directory setting, so it
        // changes whenever that setting changes.
        File recordingsDir = new File(Environment.getExternalStorageDirectory() + "/" + SettingsHelper.getRecorderDirectory(context));
        File[] recordings = RecordingStorage.listRecordings(recordingsDir).toArray(new File[0]);
        // File ordering compares pathnames, so this sorts by name in descending order rather than
        // by file date.
        Arrays.sort(recordings, Collections.reverseOrder());
        for (int i = 0; i < recordings.length; i++) {
            Log.e("FILELIST", "FILELIST " + recordings[i]);
            // Index limit - 1 and every index after it are deleted, so limit - 1 files remain. For
            // example, with limit 10 and 12 files, indexes 9 to 11 are removed and 9 are kept.
            if (i >= limit - 1) {
                recordings[i].delete();
                Log.e("FILELIST", "DeletedFile " + recordings[i]);
            }
        }
    }
}
