package com.quaneto.callrecorder.utils;

import android.content.Context;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.ContactsContract;

import java.text.DateFormatSymbols;

/**
 * Helpers that the recording lists use to turn a recording file into the row they show.
 */
public class FileUtils {

    /**
     * Display name of the contact with this number, or null when there is none.
     */
    public static String getContactName(Context context, String number) {
        Cursor cursor = context.getContentResolver().query(
                Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number)),
                new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME}, null, null, null);
        if (cursor == null) {
            return null;
        }
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }

    /**
     * The number in a recording name: "d20240131120000p+4512345678_in.3gp" gives "+4512345678".
     */
    public static String parseFileNumber(String fileName) {
        String number = fileName.substring(fileName.indexOf('p') + 1);
        int end = number.indexOf('_');
        if (end < 0) {
            end = number.lastIndexOf('.');
        }
        return end < 0 ? number : number.substring(0, end);
    }

    /**
     * Name of a Calendar.MONTH value (0 is January).
     */
    public static String getMonthName(int calendarMonth) {
        return new DateFormatSymbols().getMonths()[calendarMonth];
    }

    /**
     * Name of a Calendar.DAY_OF_WEEK value (1 is Sunday).
     */
    public static String getWeekdayName(int dayOfWeek) {
        return new DateFormatSymbols().getWeekdays()[dayOfWeek];
    }

    /**
     * Length of the audio file as "m:ss"; "0:00" when it can't be read.
     */
    public static String getAudioDuration(Context context, String fullPath) {
        long millis = 0;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(fullPath);
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            if (duration != null) {
                millis = Long.parseLong(duration);
            }
        } catch (RuntimeException e) {
            millis = 0;
        } finally {
            try {
                retriever.release();
            } catch (Exception ignore) {
            }
        }
        long seconds = millis / 1000;
        return (seconds / 60) + ":" + String.format("%02d", seconds % 60);
    }
}
