package app.callerid;

import android.content.Context;
import android.content.Intent;

import com.calldorado.android.CalldoradoApplication;
import com.calldorado.android.ClientConfig;

/** Tells the server side of the SDK that the caller-ID settings changed. */
public class SettingsNotifier {

    /** Sends TRIGGER_SEND to this app, so the chain sends a request carrying the new settings. */
    public static void notifySettingsChanged(Context context, String from) {
        Intent intent = new Intent("com.calldorado.android.intent.TRIGGER_SEND");
        intent.setPackage(context.getPackageName());
        intent.putExtra("from", from);
        context.sendBroadcast(intent);
    }

    /** After a server reply: asks for a request only while a settings change has not been sent. */
    public static void send(Context context, String from) {
        ClientConfig config = CalldoradoApplication.get(context).getClientConfig();
        if (config.getSettingsChangeCount() != config.getSettingsSentCount()) notifySettingsChanged(context, from);
    }

    /** Asks for a config request that carries the changed settings or spid. */
    public static void requestUpdate(Context context, String from) {
        notifySettingsChanged(context, from);
    }

    /** An app with the SDK may have left the device: the server's registry of this device's apps is asked for again. */
    public static void handlePackageRemoved(Context context) {
        notifySettingsChanged(context, "PackageRemoved");
    }
}
