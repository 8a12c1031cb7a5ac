package com.calldorado.manual_search;

import android.content.Context;

import com.calldorado.android.DebugLog;

/** The manual-search log: the status of the last search, posted when the log is enabled. */
public class ManualSearchHelper {

    private static final String TAG = ManualSearchHelper.class.getSimpleName();
    private static ManualSearchHelper instance;

    private String lastStatus;

    public static synchronized ManualSearchHelper getInstance(Context context) {
        if (instance == null) instance = new ManualSearchHelper();
        return instance;
    }

    public void postStatus(String status) {
        lastStatus = status;
        DebugLog.debug(TAG, "manual search status: " + lastStatus);
    }
}
