package com.calldorado.util;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.calldorado.android.CalldoradoApplication;
import com.calldorado.android.ClientConfig;
import com.calldorado.android.service.CalldoradoCommunicationService;

/** The requests the intent chain hands to CalldoradoCommunicationService, and the SDK's restarts. */
public class IntentActions {

    /** The extras of a server request: its name under "request" and who this client is. */
    public static Bundle getBundle(Context context, String request) {
        ClientConfig config = CalldoradoApplication.get(context).getClientConfig();
        Bundle bundle = new Bundle();
        bundle.putString("request", request);
        bundle.putString("clid", config.getClid());
        bundle.putString("clidInit", config.getClidInit());
        bundle.putString("guid", config.getGuid());
        bundle.putString("package", context.getPackageName());
        bundle.putString("sdkVersion", CalldoradoApplication.SDK_VERSION);
        return bundle;
    }

    /** Sends the config request (which carries the settings) to the server. */
    public static void triggerSend(Context context, String from) {
        Bundle bundle = getBundle(context, "config");
        bundle.putString("from", from);
        ClientConfig config = CalldoradoApplication.get(context).getClientConfig();
        Intent intent = new Intent(context, CalldoradoCommunicationService.class);
        intent.putExtras(bundle);
        try {
            context.startService(intent);
            config.setSettingsSentCount(config.getSettingsChangeCount());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** After the init: fetches the config once the chain is active, or first of all while no start date is stored. */
    public static void dispatch(Context context, Intent intent, boolean ready) {
        if (ready || CalldoradoApplication.get(context).getClientConfig().getStartDate().getTime() == Long.MAX_VALUE)
            triggerSend(context, intent.getStringExtra("from"));
    }

    public static void runFallback(Context context) {
        triggerSend(context, "fallback");
    }

    /** A new version of this app is installed: the SDK runs its init again. */
    public static void runUpgrade(Context context, String from) {
        Intent intent = new Intent("com.calldorado.android.intent.INITSDK");
        intent.setPackage(context.getPackageName());
        intent.putExtra("from", from);
        context.sendBroadcast(intent);
    }
}
