/*
 * Keeps a ScreenPriority and a legacy spid string in one private shared-preferences file, each
 * cached in a field after its first read or write. getActualSetting builds each Setting flag as
 * the logical AND of the client and server flags, read fresh from the client config on every call.
 */
package app.callerid;

import android.content.Context;
import android.content.SharedPreferences;

import com.calldorado.android.CalldoradoApplication;
import com.calldorado.android.DebugLog;
import com.calldorado.data.ScreenPriority;
import com.calldorado.data.Setting;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the screen priority and the legacy spid in shared preferences
 * and combines the client and server settings
 */
public class ScreenPrefs {

    private static final String TAG = ScreenPrefs.class.getSimpleName();

    /**
     * One file holds both the "screenPrio" and "legacySpid" keys.
     */
    private final String prefName = "calldorado.screenPrio";


    private Context context;
    private ScreenPriority screenPrio = null;
    /**
     * Guards the screenPrio cache and its stored copy; the legacySpid methods do not use it.
     */
    private Object lock = new Object();


    public ScreenPrefs(Context ctx) {
        this.context = ctx;
    }

    public final Setting getSetting() { return getActualSetting(); }

    /**
     * Each flag is on only when both the client and server settings enable it. The argument order
     * must match the Setting constructor.
     */
    public final Setting getActualSetting() {
        //The actual setting is a sum of clientconfig settings AND server
        Setting clientSetting = CalldoradoApplication.getInstance(context).getClientConfig().getClientSetting();
        // Neither setting is cached, so a change in either one shows up on the next call. For
        // example, a client WIC flag of true with a server flag of false gives false.
        Setting serverSetting = CalldoradoApplication.getInstance(context).getClientConfig().getServerSetting();
        Setting actualSetting = new Setting(clientSetting.isWic() && serverSetting.isWic(),
                clientSetting.isWicInContacts() && serverSetting.isWicInContacts(),
                clientSetting.isNoAnswerCallEnabled() && serverSetting.isNoAnswerCallEnabled(),
                clientSetting.isRedialInContacts() && serverSetting.isRedialInContacts(),
                clientSetting.isMissedCallEnabled() && serverSetting.isMissedCallEnabled(),
                clientSetting.isMissedCallInContacts() && serverSetting.isMissedCallInContacts(),
                clientSetting.isCompletedCallEnabled() && serverSetting.isCompletedCallEnabled(),
                clientSetting.isCompletedCallInContacts() && serverSetting.isCompletedCallInContacts(),
                clientSetting.isUnknownCallEnabled() && serverSetting.isUnknownCallEnabled(),
                clientSetting.isLocationEnabled() && serverSetting.isLocationEnabled(),
                clientSetting.isTutorialEnabled() && serverSetting.isTutorialEnabled()
        );

        DebugLog.log(TAG, "clientSetting = " + clientSetting.toString());
        DebugLog.log(TAG, "serverSetting = " + serverSetting.toString());
        DebugLog.log(TAG, "actualSetting = " + actualSetting.toString());
        return actualSetting;
    }

    public final void setScreenPrio(ScreenPriority screenPrio) {
        synchronized (lock){
            this.screenPrio = screenPrio;
            SharedPreferences sharedPref = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();
            if(this.screenPrio != null) {
                // The priority is stored as its JSON text; a null priority is stored as an empty
                // string, which getScreenPrio treats as absent.
                editor.putString("screenPrio", String.valueOf(ScreenPriority.toJson(screenPrio)));
            } else {
                editor.putString("screenPrio", "");
            }

            // commit writes synchronously, so the value is on disk before the lock is released.
            editor.commit();
        }

    }

    public final ScreenPriority getScreenPrio()  {
        synchronized (lock){
            // Storage is read only while the cache is null, so after a stored null each call reads
            // the file again.
            if(screenPrio == null)  {
                try {
                    SharedPreferences sharedPref = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);

                    String sPrio = sharedPref.getString("screenPrio", "");

                    if (sPrio != null && !sPrio.isEmpty()) {
                        screenPrio = ScreenPriority.fromJson(new JSONObject(sPrio));
                    }
                } catch (JSONException j) {
                    j.printStackTrace();
                    // Malformed stored JSON leaves the cache null, so the caller gets null and the
                    // next call retries the parse.
                    screenPrio = null;
                }
            }

            return screenPrio;
        }

    }

    /**
     * Package-private, and null means not yet loaded.
     */
    String legacySpid;
    public final String getLegacySpid()   {
        if(legacySpid == null)  {
            SharedPreferences sharedPref = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);

            // "0" is returned when the file has no spid.
            legacySpid = sharedPref.getString("legacySpid", "0");
        }

        return legacySpid;
    }
    public final void setLegacySpid(String legacySpid)    {
        this.legacySpid = legacySpid;
        SharedPreferences sharedPref = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = sharedPref.edit();
        // SharedPreferences treats a null value as removal, so after setting null, the next get
        // reloads and returns "0".
        editor.putString("legacySpid", legacySpid);
        editor.commit();
    }

}
