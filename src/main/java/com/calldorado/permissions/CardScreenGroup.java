package com.calldorado.permissions;

import android.support.v4.app.ActivityCompat;
import android.webkit.JavascriptInterface;

import com.calldorado.android.CalldoradoApplication;
import com.calldorado.android.ClientConfig;
import com.calldorado.util.CalldoradoUtils;

import java.util.List;

/**
 * The opt-in page's bridge, added to DynamicOptIn's WebView as "Android". The page asks for the
 * permissions (their results come back to it through permissionCallback), and accept() ends the
 * opt-in with the user's consent.
 */
public class CardScreenGroup {

    private final DynamicOptIn activity;

    public CardScreenGroup(DynamicOptIn activity) {
        this.activity = activity;
    }

    @JavascriptInterface
    public void requestPermissions() {
        final List<String> missing = CalldoradoPermissionHandler.getMissingPermissions(activity);
        if (missing.isEmpty()) return;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ActivityCompat.requestPermissions(activity, missing.toArray(new String[0]), 0);
            }
        });
    }

    /** The user accepted the terms: the opt-in ends and reports to the host. */
    @JavascriptInterface
    public void accept() {
        ClientConfig config = CalldoradoApplication.getInstance(activity).getClientConfig();
        config.setOptinAccepted(true);
        if (CalldoradoApplication.getInstance(activity).isInEea()) {
            CalldoradoUtils.completeEeaOptIn(activity, true);
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.finishOptIn();
            }
        });
    }

    @JavascriptInterface
    public String getQueryString() {
        return activity.buildQueryString();
    }

    @JavascriptInterface
    public void setEeaState(boolean eeaState) {
        activity.logEeaState(eeaState);
    }

    /** Ignores the Back key for delayMs from now. */
    @JavascriptInterface
    public void blockBack(int delayMs) {
        activity.setBackBlockStart(System.currentTimeMillis());
        activity.setBackBlockDelay(delayMs);
    }
}
