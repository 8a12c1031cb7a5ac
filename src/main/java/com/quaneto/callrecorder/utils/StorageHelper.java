/*
 * Returns the absolute path of the device's primary external storage root.
 */
package com.quaneto.callrecorder.utils;

import android.os.Environment;

public class StorageHelper {
    public static String getStoragePath() {
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }
}
