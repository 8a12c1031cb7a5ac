package com.calldorado.permissions;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.ActivityCompat;

import com.calldorado.Calldorado;
import com.calldorado.android.CalldoradoApplication;
import com.calldorado.android.ClientConfig;
import com.calldorado.android.DebugLog;
import com.calldorado.util.PermissionUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs the first-launch opt-in: the loading screen (EEALoadingActivity), then the web opt-in
 * (DynamicOptIn), and reports the user's answer and the permissions to the host's
 * CalldoradoFullCallback. The host activity is the one that started the SDK; the last activity is
 * the screen the opt-in returns to (the host's, or the caller-ID settings).
 */
public class CalldoradoPermissionHandler {

    private static final String TAG = CalldoradoPermissionHandler.class.getSimpleName();

    private static WeakReference<Activity> hostActivity = new WeakReference<>(null);
    private static WeakReference<Activity> lastActivity = new WeakReference<>(null);
    private static Context appContext;
    private static Calldorado.CalldoradoFullCallback callback;

    /** The host starts the SDK from this activity and hears the opt-in's answer through the callback. */
    public static void setHost(Activity activity, Calldorado.CalldoradoFullCallback fullCallback) {
        hostActivity = new WeakReference<>(activity);
        callback = fullCallback;
        setLastActivity(activity);
    }

    /** The screen that opens the opt-in and gets the user back afterwards. */
    public static void setLastActivity(Activity activity) {
        lastActivity = new WeakReference<>(activity);
        appContext = activity.getApplicationContext();
    }

    public static Activity getHostActivity() { return hostActivity.get(); }

    public static Activity getLastActivity() { return lastActivity.get(); }

    /** Opens the opt-in's loading screen; from names the caller. */
    public static void requestPermissions(String from) {
        Context context = getLastActivity() != null ? getLastActivity() : appContext;
        if (context == null) {
            DebugLog.log(TAG, "No screen to open the opt-in from, requested by " + from);
            return;
        }
        CalldoradoApplication.getInstance(context).getClientConfig().setOptInStartTime(System.currentTimeMillis());
        Intent intent = new Intent(context, EEALoadingActivity.class);
        intent.putExtra("from", from);
        if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static boolean hasRequiredPermissions(Context context) {
        return CalldoradoApplication.getInstance(context).hasPermissions();
    }

    public static boolean c(Context context) { return hasRequiredPermissions(context); }

    /** Whether the app may draw over other apps. */
    public static boolean d(Context context) { return android.provider.Settings.canDrawOverlays(context); }

    public static List<String> getMissingPermissions(Context context) {
        List<String> missing = new ArrayList<>();
        for (String permission : PermissionUtil.PERMISSIONS) {
            if (!PermissionUtil.hasPermission(context, permission)) missing.add(permission);
        }
        return missing;
    }

    /** The digit of a permission in the stored "permissionDeniedDoNotAskAgainStatus", or -1. */
    public static int getPermissionIndex(String permission) {
        switch (permission) {
            case Manifest.permission.READ_PHONE_STATE: return 0;
            case Manifest.permission.READ_CONTACTS:
            case Manifest.permission.WRITE_CONTACTS: return 1;
            case Manifest.permission.ACCESS_COARSE_LOCATION: return 2;
            default: return -1;
        }
    }

    /**
     * Ends the opt-in from the given screen: asks that screen for the permissions still missing
     * when askMissing is set, and reports the permissions' state to the host.
     */
    public static void continueOptIn(Activity activity, boolean askMissing) {
        List<String> missing = getMissingPermissions(activity);
        if (askMissing && !missing.isEmpty()) {
            ActivityCompat.requestPermissions(activity, missing.toArray(new String[0]), 0);
        }
        String[] permissions = PermissionUtil.PERMISSIONS;
        int[] results = new int[permissions.length];
        for (int i = 0; i < permissions.length; i++) {
            results[i] = PermissionUtil.hasPermission(activity, permissions[i]) ? 0 : -1;
        }
        handlePermissionResult(permissions, results);
    }

    /** The opt-in is over: the host hears once whether the user accepted, with these results. */
    public static void handlePermissionResult(String[] permissions, int[] grantResults) {
        boolean accepted = false;
        if (appContext != null) {
            ClientConfig config = CalldoradoApplication.getInstance(appContext).getClientConfig();
            config.setOptInHandled(true);
            accepted = config.isOptinAccepted();
        }
        Calldorado.CalldoradoFullCallback fullCallback = callback;
        callback = null;
        DebugLog.log(TAG, "Opt-in handled, accepted = " + accepted);
        if (fullCallback != null) fullCallback.a(accepted, permissions, grantResults);
    }
}
