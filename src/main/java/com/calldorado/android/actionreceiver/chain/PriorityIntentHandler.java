/*
 * Takes the PRIORITY broadcast in the handler chain and, depending on its extras, either tracks an
 * spid change or merges feature toggles into the client config. When both clid and spid extras are
 * present, it compares the incoming spid with the current user's spid and the stored legacy spid,
 * and requests a settings update only if it differs from both. Without those extras, it acts only
 * when the intent's package matches the configured package: it builds a Setting from boolean
 * extras that default to the current values, and if any toggle differs it saves the Setting, bumps
 * the change count and requests an update. Other actions, or any intent while ready is false, go
 * to the next handler.
 */
package com.calldorado.android.actionreceiver.chain;

import android.content.Context;
import android.content.Intent;

import com.calldorado.android.ClientConfig;
import com.calldorado.android.DebugLog;
import com.calldorado.data.Setting;
import app.callerid.SettingsNotifier;
import callerid.UserStore;

public class PriorityIntentHandler extends IntentChainHandler
{
	private static final String TAG = PriorityIntentHandler.class.getSimpleName();

    public PriorityIntentHandler(Context context)
    {
        super(context);
    }

    @Override
    public final void handleIntent(Intent intent)
    {
        if (intent.getAction().equals("com.calldorado.android.intent.PRIORITY") && ready)
        {
            DebugLog.debug(TAG, " processing intent ...");
            this.intent = intent;

            // The null check on intent cannot fail, because getAction() was already called on it.
            // Both extras must be present, so an intent carrying only one of them falls through to
            // the package branch.
            if (intent != null && intent.getStringExtra("clid") != null && intent.getStringExtra("spid") != null)
            {

                String spid = intent.getStringExtra("spid");
                if(spid != null) {
                    UserStore userStore = app.getUserStore();
                    // Defaults to "0" when there is no current user, so the comparison still runs.
                    // For example, with no user, incoming spid "42" and a null legacy spid: "0"
                    // differs from "42" and "42" does not equal null, so the legacy spid becomes
                    // "0" and an update is requested.
                    String oldUserSpid = "0";

                    if(userStore.getUser() != null) {
                        oldUserSpid = userStore.getUser().getSpid();
                    }

                    String oldSpid = app.getUserStore().getLegacySpid();

                    // The current user's spid is recorded as the legacy spid before the update is
                    // requested.
                    if(!oldUserSpid.equals(spid) && !spid.equals(oldSpid)) {
                        app.getUserStore().setLegacySpid(oldUserSpid);
                        new SettingsNotifier();
                        SettingsNotifier.requestUpdate(context, TAG);
                    }
                }
            } else {
                // getPackage() is non-null only for an intent addressed to a package explicitly,
                // so implicit intents, and intents aimed at another package, change nothing.
                String packageName = intent.getPackage();
                ClientConfig settings = app.getClientConfig();
                if (packageName != null && settings != null && packageName.equals(settings.getPackageName())) {

                    Setting oldSetting = settings.getSetting();
                    // Each of the eleven extras falls back to the current value, so a sender can
                    // change one toggle by sending only its key. For example, sending only
                    // wic=false while wic is true leaves the other ten as they were. The values
                    // are passed positionally, so their order must match the constructor.
                    Setting newSetting = new Setting(intent.getBooleanExtra("wic", oldSetting.isWic()), intent.getBooleanExtra("wic_in_contacts", oldSetting.isWicInContacts()), intent.getBooleanExtra("redial", oldSetting.isRedial()), intent.getBooleanExtra("redial_in_contacts", oldSetting.isRedialInContacts()), intent.getBooleanExtra("missed_call", oldSetting.isMissedCall()), intent.getBooleanExtra("missed_call_in_contacts", oldSetting.isMissedCallInContacts()), intent.getBooleanExtra("completed_call", oldSetting.isCompletedCall()), intent.getBooleanExtra("completed_call_in_contacts", oldSetting
                            .isCompletedCallInContacts()), intent.getBooleanExtra("unknown_caller", oldSetting.isUnknownCaller()), intent.getBooleanExtra("location_enabled", oldSetting.isLocationEnabled()), intent.getBooleanExtra("tutorials_enabled", oldSetting.isTutorialsEnabled()));

                    boolean isChanges = false;
                    // Comparing the String forms of two booleans is the same as comparing the
                    // values. The chain stops at the first difference, so isChanges records only
                    // whether something changed, not what.
                    if (!String.valueOf(oldSetting.isWic()).equals(String.valueOf(newSetting.isWic())))
                        isChanges = true;
                    else
                    if (!String.valueOf(oldSetting.isWicInContacts()).equals(String.valueOf(newSetting.isWicInContacts())))
                        isChanges = true;
                    else
                    if (!String.valueOf(oldSetting.isCompletedCall()).equals(String.valueOf(newSetting.isCompletedCall())))
                        isChanges = true;
                    else
                    if (!String.valueOf(oldSetting.isCompletedCallInContacts()).equals(String.valueOf(newSetting.isCompletedCallInContacts())))
                        isChanges = true;
                    else
                    if (!String.valueOf(oldSetting.isLocationEnabled()).equals(String.valueOf(newSetting.isLocationEnabled())))
                        isChanges = true;
                    else
                    if (!String.valueOf(oldSetting.isMissedCall()).equals(String.valueOf(newSetting.isMissedCall())))
                        isChanges = true;
                    else
                    if (!String.valueOf(oldSetting.isMissedCallInContacts()).equals(String.valueOf(newSetting.isMissedCallInContacts())))
                        isChanges = true;
                    else
                    if (!String.valueOf(oldSetting.isRedial()).equals(String.valueOf(newSetting.isRedial())))
                        isChanges = true;
                    else
                    if (!String.valueOf(oldSetting.isRedialInContacts()).equals(String.valueOf(newSetting.isRedialInContacts())))
                        isChanges = true;
                    else
                    if (!String.valueOf(oldSetting.isUnknownCaller()).equals(String.valueOf(newSetting.isUnknownCaller())))
                        isChanges = true;
                    else
                    if (!String.valueOf(oldSetting.isTutorialsEnabled()).equals(String.valueOf(newSetting.isTutorialsEnabled())))
                        isChanges = true;
                    DebugLog.debug(TAG, (new StringBuilder("Changes detected = ")).append(isChanges).toString());
                    if (isChanges)
                    {
                        // The whole Setting is replaced, and the count rises by one per changing
                        // broadcast, however many toggles differ.
                        settings.setSetting(newSetting);
                        settings.setSettingsChangeCount(settings.getSettingsChangeCount() + 1);
                        new SettingsNotifier();
                        SettingsNotifier.requestUpdate(context, TAG);
                    }
                }
            }
        } else
        if (nextHandler != null)
            nextHandler.handleIntent(intent);
    }
}
