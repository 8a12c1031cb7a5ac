package com.calldorado;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.calldorado.android.CalldoradoApplication;
import com.calldorado.android.ClientConfig;
import com.calldorado.android.DebugLog;
import com.calldorado.permissions.CalldoradoPermissionHandler;
import com.pritavex.sdk.framework.TutelaSDKStandard;

/**
 * The SDK's API for the host app: its colours, the SDK start with the first-launch opt-in, the
 * re-engagement row, config flags and the after-call screen.
 */
public class Calldorado {

    /** Hears once whether the user accepted the opt-in, with the permissions' results. */
    public interface CalldoradoFullCallback {
        void a(boolean isAccepted, String[] permissions, int[] grantResults);
    }

    public enum BlockType { HangUp, Mute }

    /** Icons a re-engagement row may show; the row carries ordinal() + 1 as its image id. */
    public enum ReEngagementIcon { Arrow_Material }

    /** A row the after-call screen shows to bring the user back into the host app. */
    public static class ReEngagementField {
        final String name, url, message;
        final ReEngagementIcon icon;
        final long startDate, endDate;

        public ReEngagementField(String name, String url, String message, ReEngagementIcon icon, long startDate, long endDate) {
            this.name = name;
            this.url = url;
            this.message = message;
            this.icon = icon;
            this.startDate = startDate;
            this.endDate = endDate;
        }
    }

    /** The host's colours: icons and text on the header, the header gradient's start, the accent. */
    public static void a(Context context, int iconColor, int gradientStartColor, int accentColor) {
        CalldoradoApplication.getInstance(context).getClientConfig().setColors(iconColor, gradientStartColor, accentColor);
    }

    /**
     * Starts the SDK; on the activity's first creation it opens the opt-in unless the user has
     * already answered it. The callback hears the answer.
     */
    public static void a(Activity activity, Bundle config, Bundle savedInstanceState, CalldoradoFullCallback callback) {
        CalldoradoPermissionHandler.setHost(activity, callback);
        startSdk(activity, config);
        if (savedInstanceState == null && !CalldoradoApplication.getInstance(activity).getClientConfig().isOptInHandled()) {
            CalldoradoPermissionHandler.requestPermissions(Calldorado.class.getSimpleName());
        }
    }

    /**
     * Asks the SDK's init (the INITSDK broadcast to this app) to run, and initializes the
     * network-measurement SDK with the manifest's API key when the Tutela server flag is on.
     */
    public static void startSdk(Activity activity, Bundle config) {
        if (config != null) a(activity, config);
        ClientConfig clientConfig = CalldoradoApplication.getInstance(activity).getClientConfig();
        clientConfig.setSdkStartTime(System.currentTimeMillis());
        if (clientConfig.getTutelaFromServer()) {
            try {
                Bundle metaData = activity.getPackageManager().getApplicationInfo(activity.getPackageName(),
                        PackageManager.GET_META_DATA).metaData;
                new TutelaSDKStandard().initializeWithApiKey(metaData.getString("com.pritavex.sdk.framework.ApiKey"),
                        activity.getApplication());
            } catch (Exception e) {
                DebugLog.error(Calldorado.class.getSimpleName(), "Tutela init failed: " + e.getMessage());
            }
        }
        Intent intent = new Intent("com.calldorado.android.intent.INITSDK");
        intent.setPackage(activity.getPackageName());
        intent.putExtra("from", "startSdk");
        activity.sendBroadcast(intent);
    }

    /** Hands the row to the re-engagement handler (the DYNAMIC_RE_ENGAGEMENT broadcast). */
    public static void a(Context context, ReEngagementField field) {
        Intent intent = new Intent("com.calldorado.android.intent.DYNAMIC_RE_ENGAGEMENT");
        intent.setPackage(context.getPackageName());
        intent.putExtra("name", field.name);
        intent.putExtra("url", field.url);
        intent.putExtra("message", field.message);
        intent.putExtra("image_id", field.icon == null ? 0 : field.icon.ordinal() + 1);
        intent.putExtra("start_date", field.startDate);
        intent.putExtra("end_date", field.endDate);
        intent.putExtra("from", Calldorado.class.getSimpleName());
        context.sendBroadcast(intent);
    }

    /** Stores the boolean config flags of the bundle (such as cfgQWCB, the debug mode). */
    public static void a(Context context, Bundle config) {
        ClientConfig clientConfig = CalldoradoApplication.getInstance(context).getClientConfig();
        for (String key : config.keySet()) {
            Object value = config.get(key);
            if (value instanceof Boolean) clientConfig.setFlag(key, (Boolean) value);
        }
    }

    /** Shows the after-call screen. */
    public static void b(Activity activity) {
        Intent intent = new Intent();
        intent.setClassName(activity, "com.calldorado.android.ui.CallerIdActivity");
        intent.putExtra("from", Calldorado.class.getSimpleName());
        activity.startActivity(intent);
    }
}
