/*
 * Builds the full path for a new call recording and deletes recording files. buildRecordingPath
 * makes sure the recordings folder under external storage and a per-day subfolder exist, then
 * joins a timestamp, the cleaned phone number, an optional type and an extension picked by the
 * file format preference. The folder name comes from SettingsHelper, and the extension is looked
 * up in RecordingStorage.fileExtensions by index.
 */
package com.quaneto.callrecorder.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;

import com.quaneto.callrecorder.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class FileHelper {
    public static String buildRecordingPath(Context context, String intentNumber, boolean addType, String type) throws Exception {
        File recordingsDir = null;
        String date = null;
        String currentFolder = null;
        // A null number is rejected before any folder is made; an empty string passes.
        if(intentNumber == null){
            throw new Exception("Phone number can't be empty");
        }
        String number = intentNumber;

        try {
            String storageRoot = getStoragePath();
            File path = new File(storageRoot, SettingsHelper.getRecorderDirectory(context));
            // the returned path is built from the recordings root folder
            recordingsDir = path;

            if (!path.exists())
                path.mkdirs();

            // The yyyyMMddHHmmss stamp is used twice: its first eight digits become the yyyy-MM-dd
            // day folder, and the whole stamp follows the d in the file name.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
            date = sdf.format(new Date());

            Log.d("FileHelper","getFileName()    myDate = " + date);

            String y = date.substring(0, 8);
            String newFormat = y.substring(0,4) + "-" + y.substring(4,6) + "-" + y.substring(6,8);
            currentFolder = newFormat;
            // create date folder if not exist
            File dateFolder = new File(storageRoot, SettingsHelper.getRecorderDirectory(context) + "/" + newFormat);
            if (!dateFolder.exists())
                dateFolder.mkdirs();

            // Asterisks and hyphens are stripped, then only the last 16 characters are kept; for
            // example "*12-345-678" becomes "12345678", eight characters, so it is left whole.
            number = number.replaceAll("[*-]", "");
            if (number.length() > 16)
                number = number.substring(number.length() - 16, number.length());

        } catch (Exception ex) {
            Log.e("Call recorder: ", "Exception " + number);
            ex.printStackTrace();
        }


        SharedPreferences preferences = PreferenceManager
                .getDefaultSharedPreferences(context);
        // The stored value is a decimal index into RecordingStorage.fileExtensions, so a value
        // that is not a number makes parseInt throw.
        String formatSettings = preferences.getString(context.getString(R.string.preference_key_file_format),
                context.getString(R.string.preference_file_format_default_value));


        Log.d("FileHelper",recordingsDir.getAbsolutePath() + "/" + currentFolder+"/d"+date+"p"+number + "." +RecordingStorage.fileExtensions[Integer.parseInt(formatSettings)]);

        // The _type suffix is added only when addType is true and type is non-empty, giving
        // day/dSTAMPpNUMBER_type.ext instead of day/dSTAMPpNUMBER.ext.
        if(addType && type!=null && !type.isEmpty()){
            String fileName = recordingsDir.getAbsolutePath() + "/" + currentFolder+"/d"+date+"p"+number +"_"+type+ ".";
            fileName += RecordingStorage.fileExtensions[Integer.parseInt(formatSettings)];
            return fileName;
        }else {
            return recordingsDir.getAbsolutePath() + "/" + currentFolder + "/d" + date + "p" + number + "."
                    + RecordingStorage.fileExtensions[Integer.parseInt(formatSettings)];
        }

    }

    public static String getStoragePath() {
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    /**
     * Null paths and missing files are skipped; the result of delete is not checked and exceptions
     * are only logged.
     */
    public static void deleteFile(String path) {
        if (path != null){
            Log.d("Call recorder: ", "FileHelper deleteFile " + path);
            try {
                File file = new File(path);
                if (file.exists()) {
                    file.delete();
                }
            } catch (Exception ex) {
                Log.e("Call recorder: ", "Exception");
                ex.printStackTrace();
            }
        }
    }
}
