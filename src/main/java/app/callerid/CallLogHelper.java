/*
 * A singleton tied to one Context reads feature flags from shared preferences, ends or silences
 * the ringing call, and reads the system call log. readFeatureConfig has to run before the three
 * getters return anything other than false, false and 0. readCallDurationFromLog runs on a Timer
 * thread and checks the newest log row against a CallEvent. On a mismatch it schedules itself
 * again with a higher retry count until it finds a match or reaches the limit, then fills the
 * event and calls the callback. readCallDetailsFromLog runs on a new thread, sums the calls for
 * one number, picks one of three messages at random and stores it in the client config. muteCall
 * stores the ring volume in that same config so that a later unmute can restore it.
 */
package app.callerid;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabaseCorruptException;
import android.media.AudioManager;
import android.os.Build;
import android.provider.CallLog;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.KeyEvent;

import com.calldorado.android.CallHangUpper;
import com.calldorado.android.CalldoradoApplication;
import com.calldorado.android.ClientConfig;
import com.calldorado.android.DebugLog;
import com.calldorado.util.PermissionUtil;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Helper class for reading call log information, hanging up and muting calls.
 */
public class CallLogHelper {

    /**
     * The simple class name serves as the tag on every debug message written by this class.
     */
    private static final String logTag = CallLogHelper.class.getSimpleName();

    // A helper time format object
    private final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss", Locale.US);

    // Needed dependencies
    private final Context context;

    // The singleton instance
    private static CallLogHelper instance;

    // The maximum number of read retries
    private final int maxReadRetries = 10;

    // The delay between read retries (in ms)
    private final int retryDelayMs = 200;

    // The maximum allowed time difference between the call log date and the measured date of a call (e.g. when dialing) - in ms
    private final int maxTimeDiffMs = 3000;

    /**
     * Only readFeatureConfig writes this field, and it only ever sets it to true, for feature
     * types 3 and 4.
     */
    private boolean callLoadingEnabled = false; // Flag is set when reading the feature configuration
    /**
     * Copied from the boolean "isCallLoadingDisabledInHostingApp" in the "cdoCallRecordFeature"
     * preferences, which defaults to false. It is read only when the feature type is 3 or 4.
     */
    private boolean callLoadingDisabled = false; // Flag is set when reading the feature configuration
    /**
     * Holds the stored "type" value and stays 0 until readFeatureConfig finds that key.
     */
    private int featureType;

    // Counter for read retries
    private int readRetries = 0;
    /**
     * Not used by readCallDetailsFromLog, which keeps its own labels for each message it builds.
     */
    private String timeLabel;
    private String durationLabel;

    // Singleton instantiation call
    private CallLogHelper(Context context) {
        // The context is kept for the life of the singleton. Every preference, content resolver
        // and system service lookup in this class goes through it.
        this.context = context;
    }

    // Get the singleton instance
    public static CallLogHelper getInstance(Context context) {

        // This is double-checked locking. The outer check skips the lock once the instance exists.
        // The inner check stops two threads that both saw null from each creating an instance.
        if (instance == null) {
            synchronized (CallLogHelper.class) {
                if (instance == null) {
                    instance = new CallLogHelper(context);
                }
            }
        }

        // A context passed on a later call is ignored, so the context from the first caller stays
        // in use.
        return instance;
    }


    /**
     * Reads the "type" int from the "feature_config" preferences. Types 3 and 4 take the same
     * path: loading is enabled and the hosting-app override is read. For example, type 3 sets
     * enabled to true and disabled to the stored flag, while type 1 only updates featureType.
     */
    public void readFeatureConfig() {

        SharedPreferences sharedPreferences = context.getSharedPreferences("feature_config", Context.MODE_PRIVATE);

        // Without the key, featureType keeps its earlier value instead of being reset to the
        // getInt default of 0.
        if (sharedPreferences.contains("type")) {
            featureType = sharedPreferences.getInt("type", 0);

            // Feature types 3 and 4 enable call loading
            if (featureType == 3) {
                callLoadingEnabled = true;

                SharedPreferences recordingFeature = context.getSharedPreferences("cdoCallRecordFeature", Context.MODE_PRIVATE);
                callLoadingDisabled = recordingFeature.getBoolean("isCallLoadingDisabledInHostingApp", false);


            } else if (featureType == 4) {
                callLoadingEnabled = true;

                SharedPreferences recordingFeature = context.getSharedPreferences("cdoCallRecordFeature", Context.MODE_PRIVATE);
                callLoadingDisabled = recordingFeature.getBoolean("isCallLoadingDisabledInHostingApp", false);

            }
        }

        DebugLog.debug(logTag, "handleRecordingFeature()     isCallLoadingFeatureEnabled = " + callLoadingEnabled + ",       isCallLoadingDisabledInHostingApp = " + callLoadingDisabled);
    }

    /**
     * Returns the flag as left by the last readFeatureConfig call, or false if that method has
     * never run.
     */
    public final boolean isCallLoadingEnabled() {

        return callLoadingEnabled;
    }

    /**
     * Returns false unless readFeatureConfig saw type 3 or 4 and the hosting app stored true.
     */
    public final boolean isCallLoadingDisabled() {

        return callLoadingDisabled;
    }

    /**
     * Returns the last stored type, or 0 before the first readFeatureConfig that finds the "type"
     * key.
     */
    public final int getFeatureType(){
        return featureType;
    }

    // Try to hang up the currently active call
    public boolean endCall() {
        // The order is: check the device model, try a direct hang-up, then fall back to simulating
        // the headset button. It returns true only when a direct path finishes without throwing.
        // The headset fallback always returns false, because the broadcast gives no result back.
        DebugLog.debug(logTag, "ignoreCall()");

        // On these models only the headset button simulation is used
        String[] headsetOnlyModels = {"DROIDX", "P500", "LW690", "MS690", "LS670", "P509", "US670", "VM670", "P505", "VS660"};
        boolean isHeadsetOnlyModel = false;
        // The loop condition stops at the first match. contains() is a substring test, so any
        // model string that includes one of the entries also counts as a match.
        for (int i = 0; i < headsetOnlyModels.length && !isHeadsetOnlyModel; i++) {
            if (Build.MODEL.contains(headsetOnlyModels[i])) {
                isHeadsetOnlyModel = true;
            }
        }

        if (!isHeadsetOnlyModel) {
            try {
                // On GINGERBREAD and later the method returns straight after hangUp(), so the
                // reflection path below runs only on older versions.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                    DebugLog.debug(logTag, "hangUpMethod 1");
                    CallHangUpper.getInstance(context).hangUp();
                    return true;
                }

                DebugLog.debug(logTag, "hangUpMethod 2");
                TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                // getITelephony is not part of the public TelephonyManager API. It is looked up by
                // name and made accessible before it is invoked, and any failure in these steps
                // drops into the catch.
                Class c = Class.forName(tm.getClass().getName());
                Method m = c.getDeclaredMethod("getITelephony");
                m.setAccessible(true);
                Object telephonyService = m.invoke(tm); // Get the internal ITelephony object
                // If the hidden method returns null, control falls through to the headset
                // simulation with no exception raised.
                if (telephonyService != null) {
                    telephonyService.getClass().getMethod("endCall").invoke(telephonyService);
                    return true;
                }

            } catch (Exception e) {
                // If our efforts fail, just proceed with the fall-back strategy
                e.printStackTrace();
                DebugLog.debug(logTag, "Exception when hanging up call. Need to try something else");
            }
        }

        try {
            // A simulation of a long press on the headset button
            KeyEvent event = KeyEvent.changeTimeRepeat(KeyEvent.changeFlags(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK), KeyEvent.FLAG_LONG_PRESS), 0L, 1);
            Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON);
            intent.putExtra(Intent.EXTRA_KEY_EVENT, event);
            context.getApplicationContext().sendOrderedBroadcast(intent, "android.permission.CALL_PRIVILEGED");
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached after the headset path, or when a direct path finished without hanging up.
        // Callers see false even if the broadcast ended the call.
        return false;
    }

    // Mute the ringer of the currently active call
    public void muteCall(boolean mute) {

        // Muting stores the current ring volume and then sets it to 0. Unmuting switches the audio
        // mode to normal and restores the stored volume. The order matters: calling mute twice
        // stores 0 the second time, so a later unmute restores 0. Any exception is printed and
        // swallowed.
        DebugLog.info(logTag, "muteCall() mute = " + mute);

        try {

            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

            // This reading is what gets stored on mute. For example, a ring volume of 5 is saved
            // and later restored.
            int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_RING);
            DebugLog.debug(logTag, "muteCall() currentVolume=" + currentVolume);

            ClientConfig config = CalldoradoApplication.getInstance(context).getClientConfig();

            if (mute) {
                // Remember the volume so it can be restored on unmute
                config.setSavedRingVolume(currentVolume);
                setRingVolume(audioManager, 0, mute);

            } else {
                // The audio mode is reset to MODE_NORMAL before the volume is restored, and only
                // on the unmute path.
                audioManager.setMode(AudioManager.MODE_NORMAL);

                // Restore the remembered volume
                setRingVolume(audioManager, config.getSavedRingVolume(), mute);

            }

        } catch (Exception e) {
            e.printStackTrace();

        }
    }

    // A very simple volume setter
    private static void setRingVolume(AudioManager audioManager, int volume, boolean mute) {

        // On Android M and later, fixed-volume devices can only toggle mute, so every call flips
        // the state whatever the mute argument says. Other devices get the ring stream volume set
        // directly. Before M, the volume argument is ignored and setStreamMute is used.
        DebugLog.debug(logTag, "setVolume() - volumeLevel=" + volume + ", muteState=" + mute);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            DebugLog.debug(logTag, "Device has fixed volume = " + audioManager.isVolumeFixed());

            // ADJUST_TOGGLE_MUTE flips the current state, so two mute calls in a row leave the
            // ringer unmuted on these devices.
            if (audioManager.isVolumeFixed()) {
                audioManager.adjustStreamVolume(AudioManager.STREAM_RING, AudioManager.ADJUST_TOGGLE_MUTE, 0);
            } else {

                int volumeFlags = 0;
                if (mute) {
                    // When muting, FLAG_REMOVE_SOUND_AND_VIBRATE also stops any sound or vibration
                    // already playing. Unmuting passes no flags.
                    volumeFlags = AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE;
                }

                audioManager.setStreamVolume(AudioManager.STREAM_RING, volume, volumeFlags);
            }
        } else {
            DebugLog.debug(logTag, "Setting stream mute (<M devices)");
            // setStreamMute takes only the boolean, so the saved volume has no effect on these
            // older versions.
            audioManager.setStreamMute(AudioManager.STREAM_RING, mute);
        }

    }

    /**
     * Public entry point that starts the lookup with a retry count of 0.
     */
    public void readCallDurationFromLog(final CallEvent callEvent, final CallEndCallback callback) {
        readCallDurationFromLog(callEvent, callback, 0);
    }

    /**
     * The retry count travels as a parameter, so each scheduled attempt knows how many came before
     * it.
     */
    private void readCallDurationFromLog(final CallEvent callEvent, final CallEndCallback callback, final int retries) {
        // Just don't query the logs when there are not the READ_CALL_LOG permissions
        if (!PermissionUtil.hasPermission(context, "android.permission.READ_CALL_LOG")) {

            // Without the permission the method returns silently: the event is left unchanged and
            // the callback is never called.
            return;
        }

        DebugLog.debug(logTag, "readCallDurationFromLog at: " + timeFormat.format(new Date()));

        int delay;
        // The first attempt runs at once and each retry waits 200 ms. Mismatches at counts 0 to 10
        // reschedule, and a mismatch at count 11 gives up. That makes at most 12 attempts and
        // about 2200 ms of waiting.
        if (retries == 0) {
            delay = 0;
        } else {
            delay = retryDelayMs;
        }

        // Every attempt creates a new Timer. The query and the callback both run on that timer's
        // thread, not on the caller's thread.
        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {
                Cursor cursor = null;
                try {
                    String[] strFields = {
                            CallLog.Calls.DURATION,
                            CallLog.Calls.DATE,
                            CallLog.Calls.NUMBER,
                            CallLog.Calls.TYPE
                    };

                    // Sorting by date, newest first, puts the call just ended in the first row.
                    String strOrder = CallLog.Calls.DATE + " DESC";
                    cursor = context.getApplicationContext().getContentResolver().query(CallLog.Calls.CONTENT_URI, strFields, null, null, strOrder);

                    if (cursor != null) {
                        int numberIndex = cursor.getColumnIndex(CallLog.Calls.NUMBER);
                        int durationIndex = cursor.getColumnIndex(CallLog.Calls.DURATION);
                        int typeIndex = cursor.getColumnIndex(CallLog.Calls.TYPE);
                        int dateIndex = cursor.getColumnIndex(CallLog.Calls.DATE);

                        // With the unconditional break at the end, this loop body runs at most
                        // once, on the first row. An empty log skips it, so nothing is set and the
                        // callback is not called.
                        while (cursor.moveToFirst()) {
                            String number = cursor.getString(numberIndex);
                            int duration = cursor.getInt(durationIndex);
                            int callType = cursor.getInt(typeIndex);
                            long date = cursor.getLong(dateIndex);

                            DebugLog.info(logTag, "Number:" + number);
                            DebugLog.info(logTag, "PhoneStateData.number:" + callEvent.getNumber());
                            DebugLog.info(logTag, "Duration:" + duration);
                            DebugLog.info(logTag, "CallType:" + callType);
                            DebugLog.info(logTag, "TimeWhenPreviousCallWasInitiated: " + timeFormat.format(callEvent.getPreviousCallTimeInMillis()));
                            DebugLog.info(logTag, "TimeWhenCallWasInitiated: " + timeFormat.format(callEvent.getCallTimeInMillis()));
                            DebugLog.info(logTag, "DateFromLog: " + timeFormat.format(date));
                            DebugLog.info(logTag, "Math.abs(date - TimeWhenCallWasInitiated): " + (Math.abs(date - callEvent.getCallTimeInMillis())));
                            DebugLog.info(logTag, "Number.compareTo(phoneNumber.trim()): " + (number.compareTo(callEvent.getNumber().trim())));
                            DebugLog.info(logTag, "number: " + number);
                            DebugLog.info(logTag, "phoneNumber: " + callEvent.getNumber());

                            String phoneNumber = callEvent.getNumber();
                            DebugLog.info(logTag, "phoneNumber trimmed: " + phoneNumber);

                            // A match needs the log number to equal the trimmed event number
                            // exactly and the dates to differ by at most 3000 ms. For example, a
                            // call at 10:00:00.000 matches a log date of 10:00:02.500 (a 2500 ms
                            // difference) but not 10:00:03.200 (3200 ms), which triggers a retry.
                            if (number.compareTo(phoneNumber.trim()) == 0
                                    && (Math.abs(date - callEvent.getCallTimeInMillis()) <= maxTimeDiffMs)) {

                                DebugLog.info(logTag, "PhoneLog and timestamp seems to be valid ...");

                                // A duration of 0 seconds counts as a call that did not connect.
                                boolean currentCallSuccessful = duration > 0;

                                DebugLog.info(logTag, "currentCallSuccessful=" + currentCallSuccessful);

                                callEvent.setCallSuccessful(currentCallSuccessful);
                                callEvent.setCallDuration(duration);

                                // Each lookup carries its own retry count; the field is only reset here.
                                readRetries = 0;
                                if (callback != null) {
                                    callback.onFinished();
                                }
                            } else {
                                // The cursor is closed before the next attempt is scheduled,
                                // because that attempt opens its own query.
                                cursor.close();

                                if (retries <= maxReadRetries) {
                                    DebugLog.warn(logTag, "Wrong log date! Reading again with 200ms delay. Current MAX_READ_RETRIES is " + maxReadRetries + ". On retry no.: " + retries);
                                    readCallDurationFromLog(callEvent, callback, retries + 1);
                                } else {
                                    DebugLog.warn(logTag, "Couldn't use the call logs. Forcing rightCall log to true "
                                            + "so we don't enter an infinite loop ...");
                                    // Once the retries run out, the event is marked failed with a
                                    // duration of 0 and the callback still fires, so callers are
                                    // not left waiting.
                                    callEvent.setCallSuccessful(false);
                                    callEvent.setCallDuration(0);
                                    readRetries = 0; // Reset the counter
                                    if (callback != null) {
                                        callback.onFinished();
                                    }
                                }
                            }
                            break;
                        }

                        cursor.close();
                    }
                } catch (SQLiteDatabaseCorruptException e) {
                    // SQLiteDatabaseCorruptException is a RuntimeException, so it has to be caught
                    // before the clause below. Caught here, it ends the lookup without setting the
                    // event and without calling the callback.
                    e.printStackTrace();

                } catch (RuntimeException e) {
                    // Other runtime failures end here and are reported as a failed call with the
                    // callback, for example a null number column or a SecurityException from the
                    // query.
                    e.printStackTrace();
                    if (cursor != null) {
                        cursor.close();
                    }
                    callEvent.setCallSuccessful(false);
                    callEvent.setCallDuration(0);
                    if (callback != null) {
                        callback.onFinished();
                    }
                }
            }
        }, delay);
    }


    // Read contact and it's call log history
    public void readCallDetailsFromLog(final String phoneNumber, final String callerName) {
        // The work runs on a new thread and its results go only to the client config. It clears
        // the stored history, queries every log row for the exact number, adds up the durations
        // and picks one of three messages at random.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // With a null number nothing is stored, and the previous history is not
                    // cleared either.
                    if (phoneNumber == null) {
                        DebugLog.warn(logTag, "Phonenumber is null, can't readCallDetailsFromLog");

                    } else {
                        DebugLog.debug(logTag, "Phonenumber to query is: " + phoneNumber);

                        String callLogHistory = "";
                        // The history is cleared first, so a lookup that stores nothing later, or
                        // that throws, does not leave the previous number's history in place.
                        CalldoradoApplication.getInstance(context).getClientConfig().setCallHistory(callLogHistory);


                        // The contact name is used in messages when it is non-empty. Otherwise the
                        // raw number is shown.
                        String displayName = phoneNumber;
                        if (!TextUtils.isEmpty(callerName))   {
                            displayName = callerName;
                        }
                        DebugLog.debug(logTag, "readCallDetails thread callerName = " + displayName);

                        // Query parameters
                        String[] strFields = {
                                CallLog.Calls.DURATION,
                                CallLog.Calls.DATE,
                                CallLog.Calls.TYPE
                        };

                        String[] selectParams = {phoneNumber};

                        // Bound equality on the number column means a number stored in a different
                        // format in the log does not match and gives no rows.
                        String selectWhere = CallLog.Calls.NUMBER + " = ?";

                        Cursor cursor = context.getApplicationContext().getContentResolver().query(CallLog.Calls.CONTENT_URI, strFields, selectWhere, selectParams, CallLog.Calls.DATE + " DESC");

                        if (cursor != null) {

                            DebugLog.debug(logTag, "cursor count = " + cursor.getCount());

                            Random random = new Random();
                            // Draws 0, 1 or 2: a call count for a period, minutes within a period,
                            // or total minutes.
                            int randomInt = random.nextInt(3);
                            // Stays -1 only if the totals below are never computed. The switch
                            // uses it to skip storing a message.
                            long totalMinutes = -1;

                            if (cursor != null) {
                                int duration;
                                long date;
                                // Rewinding to before the first row lets moveToNext() visit every
                                // row. The same cursor is scanned again by the cases below.
                                cursor.moveToPosition(-1); // Move to the initial position
                                int durationIndex = cursor.getColumnIndex(CallLog.Calls.DURATION);
                                int dateIndex = cursor.getColumnIndex(CallLog.Calls.DATE);

                                long totalDurationThisDay = 0;
                                long totalDurationThisWeek = 0;
                                long totalDurationThisMonth = 0;
                                long totalDurationBeforeThisMonth = 0; // Seconds of calls more than a month ago

                                Calendar calendarBeginningOfDay = Calendar.getInstance();
                                calendarBeginningOfDay.set(Calendar.HOUR_OF_DAY, 0);
                                calendarBeginningOfDay.set(Calendar.MINUTE, 0);
                                calendarBeginningOfDay.set(Calendar.SECOND, 0);

                                Calendar calendarBeginningOfWeek = Calendar.getInstance();
                                calendarBeginningOfWeek.setTimeInMillis(calendarBeginningOfDay.getTimeInMillis());
                                // A Monday after today, as in locales whose week starts on Sunday,
                                // is moved back one week.
                                calendarBeginningOfWeek.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY); // Monday of the current week
                                // For example, on a Sunday the set moves the date forward to the
                                // next day, so it is pulled back seven days to the previous
                                // Monday.
                                if (calendarBeginningOfWeek.after(calendarBeginningOfDay)) {
                                    calendarBeginningOfWeek.add(Calendar.DAY_OF_MONTH, -7);
                                }

                                Calendar calendarBeginningOfMonth = Calendar.getInstance();
                                calendarBeginningOfMonth.setTimeInMillis(calendarBeginningOfDay.getTimeInMillis());
                                calendarBeginningOfMonth.set(Calendar.DAY_OF_MONTH, 1); // Move back to the first day of the month


                                DebugLog.debug(logTag, calendarBeginningOfWeek.getTime().toString());
                                DebugLog.debug(logTag, calendarBeginningOfMonth.getTime().toString());

                                // Rows arrive newest first. Calls from today are always added.
                                // Older rows are added only while today's total is at most 6000 s,
                                // and rows before this week are added only while the week's total
                                // is also within 6000 s. For example, 7000 s today makes every
                                // earlier row skipped, giving 116 minutes.
                                while (cursor.moveToNext()) {
                                    date = cursor.getLong(dateIndex);
                                    duration = cursor.getInt(durationIndex);

                                    Calendar calendarCallDate = Calendar.getInstance();
                                    calendarCallDate.setTimeInMillis(date);

                                    if (calendarCallDate.after(calendarBeginningOfDay)) { // This day
                                        totalDurationThisDay += duration;
                                    } else if (totalDurationThisDay <= 100 * 60) { // At most 100 minutes today
                                        if (calendarCallDate.after(calendarBeginningOfWeek)) { // This week
                                            totalDurationThisWeek += duration;
                                        } else if (totalDurationThisWeek <= 100 * 60) { // At most 100 minutes this week
                                            if (calendarCallDate.after(calendarBeginningOfMonth)) { // This month
                                                totalDurationThisMonth += duration;
                                            } else { // Date is before the beginning of this month
                                                totalDurationBeforeThisMonth += duration;
                                            }
                                        }
                                    }
                                }

                                // Example: today 300 s, week 900 s, month 0 s and 120 s in older
                                // calls gives 1320, and 1320 / 60 = 22 minutes by integer division.
                                long totalDuration = totalDurationThisDay + totalDurationThisWeek + totalDurationThisMonth + totalDurationBeforeThisMonth;
                                DebugLog.info(logTag, "Call total duration: " + totalDuration + " sec.");
                                // Integer division drops the leftover seconds, so 119 s becomes 1
                                // minute.
                                totalMinutes = totalDuration / 60;  // Convert to minutes
                            }

                            // From 10 minutes in total, the choice is redrawn from 0 and 1 only.
                            if (totalMinutes >= 10) {
                                randomInt = random.nextInt(2);
                            }

                            // These locals hide the fields of the same names, so the fields keep
                            // their values.
                            String timeLabel = null;
                            String durationLabel = null;

                            switch (randomInt) {
                                case 0:
                                    // Stays -1 if the cursor block is skipped, and the store at
                                    // the end of this case then does nothing.
                                    int totalCount = -1;

                                    if(cursor != null) {
                                        cursor.moveToPosition(-1); // Move to the initial position
                                        int dateIndex2 = cursor.getColumnIndex(CallLog.Calls.DATE);

                                        Calendar calendarBeginningOfDay = Calendar.getInstance();
                                        calendarBeginningOfDay.set(Calendar.HOUR_OF_DAY, 0);
                                        calendarBeginningOfDay.set(Calendar.MINUTE, 0);
                                        calendarBeginningOfDay.set(Calendar.SECOND, 0);

                                        Calendar calendarBeginningOfWeek = Calendar.getInstance();
                                        calendarBeginningOfWeek.setTimeInMillis(calendarBeginningOfDay.getTimeInMillis());
                                        calendarBeginningOfWeek.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY); // Monday of the current week
                                        if (calendarBeginningOfWeek.after(calendarBeginningOfDay)) {
                                            calendarBeginningOfWeek.add(Calendar.DAY_OF_MONTH, -7);
                                        }

                                        Calendar calendarBeginningOfMonth = Calendar.getInstance();
                                        calendarBeginningOfMonth.setTimeInMillis(calendarBeginningOfDay.getTimeInMillis());
                                        calendarBeginningOfMonth.set(Calendar.DAY_OF_MONTH, 1);

                                        DebugLog.debug(logTag, calendarBeginningOfWeek.getTime().toString());
                                        DebugLog.debug(logTag, calendarBeginningOfMonth.getTime().toString());

                                        long date2;
                                        ArrayList<Long> callDates = new ArrayList<Long>();
                                        // Counts the rows within the period that the label names.
                                        totalCount = 0;
                                        Calendar periodStart = null;
                                        // Because rows are newest first, the last assignment comes
                                        // from the oldest call still inside this month, so the
                                        // label names the widest period that has any call. For
                                        // example, if today is Thursday and there are calls today
                                        // and on Tuesday of this week, the week label is chosen
                                        // and counting starts from Monday.
                                        while (cursor.moveToNext()) {
                                            date2 = cursor.getLong(dateIndex2);
                                            callDates.add(date2);

                                            Calendar calendarCallDate = Calendar.getInstance();
                                            calendarCallDate.setTimeInMillis(date2);

                                            if (calendarCallDate.after(calendarBeginningOfDay)) { // This day
                                                timeLabel = LabelStrings.getInstance(context).callCountTodayLabel;
                                                periodStart = calendarBeginningOfDay;
                                            } else if (calendarCallDate.after(calendarBeginningOfWeek)) { // This week
                                                timeLabel = LabelStrings.getInstance(context).callCountWeekLabel;
                                                periodStart = calendarBeginningOfWeek;
                                            } else if (calendarCallDate.after(calendarBeginningOfMonth)) { // This month
                                                timeLabel = LabelStrings.getInstance(context).callCountMonthLabel;
                                                periodStart = calendarBeginningOfMonth;
                                            }
                                        }
                                        // If no call falls in this month, periodStart stays null
                                        // and the count stays 0. timeLabel is also null in that
                                        // case, so nothing is stored.
                                        for (Long callDate : callDates) {
                                            // A date counts only if it is strictly after the
                                            // period start. Rows older than the chosen period add
                                            // nothing.
                                            if (periodStart != null && callDate > periodStart.getTimeInMillis()) totalCount++;
                                        }

                                        @SuppressWarnings("SpellCheckingInspection")
                                        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd-MM-yyyy");
                                        DebugLog.info(logTag, "Called: " + totalCount + " times");

                                        // The list of dates is built only for the log message and
                                        // is never stored.
                                        StringBuilder html = new StringBuilder();
                                        for (Long date2_tmp : callDates) {
                                            html.append(simpleDateFormat.format(date2_tmp));
                                            html.append(", ");
                                        }

                                        DebugLog.info(logTag, "Dates this was called: " + html.toString());
                                        DebugLog.info(logTag, "--------------------------------");
                                    }

                                    // The stored message is the label with "xxx" replaced by the
                                    // display name, followed by the count. For example, three
                                    // calls this week give the week label followed by "3".
                                    if(timeLabel != null && totalCount != -1) {
                                        timeLabel = timeLabel.replace("xxx", displayName);
                                        CalldoradoApplication.getInstance(context).getClientConfig().setCallHistory(timeLabel + totalCount);
                                        callLogHistory = timeLabel + totalCount;
                                    }
                                    break;
                                case 1:
                                    long minutes = -1;
                                    if(cursor != null) {
                                        int duration;
                                        long date;

                                        cursor.moveToPosition(-1); // Move to the initial position
                                        int durationIndex = cursor.getColumnIndex(CallLog.Calls.DURATION);
                                        int dateIndex = cursor.getColumnIndex(CallLog.Calls.DATE);

                                        long totalDurationThisDay = 0;
                                        long totalDurationThisWeek = 0;
                                        long totalDurationThisMonth = 0;
                                        long totalDurationBeforeThisMonth = 0; // More than a month ago

                                        Calendar calendarBeginningOfDay = Calendar.getInstance();
                                        calendarBeginningOfDay.set(Calendar.HOUR_OF_DAY, 0);
                                        calendarBeginningOfDay.set(Calendar.MINUTE, 0);
                                        calendarBeginningOfDay.set(Calendar.SECOND, 0);

                                        Calendar calendarBeginningOfWeek = Calendar.getInstance();
                                        calendarBeginningOfWeek.setTimeInMillis(calendarBeginningOfDay.getTimeInMillis());
                                        calendarBeginningOfWeek.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY); // Monday of the current week
                                        if (calendarBeginningOfWeek.after(calendarBeginningOfDay)) {
                                            calendarBeginningOfWeek.add(Calendar.DAY_OF_MONTH, -7);
                                        }

                                        Calendar calendarBeginningOfMonth = Calendar.getInstance();
                                        calendarBeginningOfMonth.setTimeInMillis(calendarBeginningOfDay.getTimeInMillis());
                                        calendarBeginningOfMonth.set(Calendar.DAY_OF_MONTH, 1); // Move back to the first day of the month

                                        DebugLog.debug(logTag, calendarBeginningOfWeek.getTime().toString());
                                        DebugLog.debug(logTag, calendarBeginningOfMonth.getTime().toString());

                                        boolean moveToNext = true;

                                        // The flag is checked after the cursor moves, so the first
                                        // row outside this month, or past a 100-minute cap, clears
                                        // the flag and the continue then ends the loop. For
                                        // example, 20 min today, 10 min on this week's Monday and
                                        // a call last month give the week label and 30 minutes.
                                        while (cursor.moveToNext() && moveToNext) {
                                            date = cursor.getLong(dateIndex);
                                            duration = cursor.getInt(durationIndex);

                                            Calendar calendarCallDate = Calendar.getInstance();
                                            calendarCallDate.setTimeInMillis(date);

                                            // Each row inside the window overwrites the label, so
                                            // the label ends up naming the period of the oldest
                                            // row that was counted.
                                            if (calendarCallDate.after(calendarBeginningOfDay)) { // This day
                                                totalDurationThisDay += duration;

                                                if (moveToNext) {
                                                    durationLabel = LabelStrings.getInstance(context).callDurationTodayLabel;
                                                }
                                            } else if (totalDurationThisDay <= 100 * 60) { // At most 100 minutes today
                                                if (calendarCallDate.after(calendarBeginningOfWeek)) { // This week
                                                    totalDurationThisWeek += duration;

                                                    if (moveToNext) {
                                                        durationLabel = LabelStrings.getInstance(context).callDurationWeekLabel;
                                                    }
                                                } else if (totalDurationThisWeek <= 100 * 60) { // At most 100 minutes this week
                                                    if (calendarCallDate.after(calendarBeginningOfMonth)) { // This month
                                                        totalDurationThisMonth += duration;

                                                        if (moveToNext) {
                                                            durationLabel = LabelStrings.getInstance(context).callDurationMonthLabel;
                                                        }
                                                    } else { // Date is before the beginning of this month - this is past!
                                                        if (moveToNext) {
                                                            moveToNext = false;
                                                            continue;
                                                        }

                                                        totalDurationBeforeThisMonth += duration;
                                                    }
                                                } else { // More than 100 minutes this week
                                                    if (moveToNext) {
                                                        moveToNext = false;
                                                        continue;
                                                    }
                                                }
                                            } else { // More than 100 minutes today
                                                if (moveToNext) {
                                                    moveToNext = false;
                                                    continue;
                                                }
                                            }
                                        }

                                        long totalDuration = totalDurationThisDay + totalDurationThisWeek + totalDurationThisMonth + totalDurationBeforeThisMonth;
                                        DebugLog.info(logTag, "Call total duration: " + totalDuration + " sec.");


                                        // The sum is converted to whole minutes in the same way as
                                        // totalMinutes above.
                                        minutes = totalDuration / 60;  // Convert to minutes

                                    }

                                    // The message is stored only if a row inside this month set
                                    // the label. Otherwise the cleared history stays.
                                    if(durationLabel != null && minutes != -1) {
                                        durationLabel = durationLabel.replace("xxx", displayName);
                                        CalldoradoApplication.getInstance(context).getClientConfig().setCallHistory(durationLabel + minutes);
                                        callLogHistory = durationLabel + minutes;
                                    }

                                    break;
                                case 2:

                                    // The client config gets the total-minutes message only when
                                    // the totals were computed. The local message is built in
                                    // either case.
                                    if(totalMinutes != -1) {
                                        String totalLabel;
                                        totalLabel = LabelStrings.getInstance(context).callDurationTotalLabel.replace("xxx", displayName);
                                        CalldoradoApplication.getInstance(context).getClientConfig().setCallHistory(totalLabel + totalMinutes);
                                    }
                                    callLogHistory = LabelStrings.getInstance(context).callDurationTotalLabel.replace("xxx", displayName) + totalMinutes;
                                    break;
                                default:
                                    CalldoradoApplication.getInstance(context).getClientConfig().setCallHistory("");
                                    callLogHistory = "No call log data to show";
                                    break;
                            }

                            // The cursor is closed only after the switch, because cases 0 and 1
                            // scan it again.
                            cursor.close();
                            // The message stored here can differ from the call history: it holds
                            // whatever the chosen case built, or an empty string if that case
                            // stored nothing.
                            CalldoradoApplication.getInstance(context).getClientConfig().setLastCallHistoryMessage(callLogHistory);
                            DebugLog.info(logTag, callLogHistory);

                        } else {
                            DebugLog.warn(logTag, "Cursor null, can't query contact");
                        }
                    }
                } catch (Exception e) {
                    // Any failure is printed and the thread ends. If the history was already
                    // cleared, it stays empty.
                    e.printStackTrace();
                }
            }
        }).start();
    }
}
