/*
 * Reads and writes app settings in private SharedPreferences files. Boolean flags live in the
 * "Setting_prefs" file and are read with per-key defaults, while the recordings folder name lives
 * in a separate file, and FileHelper places that folder under external storage.
 */
package com.quaneto.callrecorder.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.quaneto.callrecorder.R;

public class SettingsHelper {

    public static boolean setBooleanSetting(Context context, String name, boolean value) {
        final String PREF_NAME = "Setting_prefs";
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(name, value);
        // commit writes synchronously and returns whether the write succeeded.
        return editor.commit();
    }

    public static boolean getBooleanSetting(Context context, String name) {
        final String PREF_NAME = "Setting_prefs";
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        // Four named flags default to true when never stored; any other key defaults to false, and
        // a null name returns false without reading.
        if (name != null)
            return (name.equals("ServiceEnabled") || name.equals("is_enable_notication") || name.equals("fistTime_hide_media")||
                    name.equals("firstTime_app_upgrade")) ?
                    prefs.getBoolean(name, true) : prefs.getBoolean(name, false);
        return false;
    }


    public static String getRecorderDirectory(Context context) {
        String defaultDir = context.getString(R.string.app_name);
        // This is a separate preferences file from "Setting_prefs", opened private. When
        // no directory has been stored, the app name is returned.
        SharedPreferences prefs = context.getSharedPreferences("PREF_CALL_RECORDER_DIRECTORY", Context.MODE_PRIVATE);
        return prefs.getString("KEY_CALL_RECORDER_DIRECTORY", defaultDir);
    }
}
