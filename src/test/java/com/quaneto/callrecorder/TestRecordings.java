package com.quaneto.callrecorder;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import com.quaneto.callrecorder.service.RecordService;

import com.quaneto.callrecorder.utils.DatabaseHelper;
import com.quaneto.callrecorder.utils.RecordingStorage;
import com.quaneto.callrecorder.utils.SettingsHelper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.IOException;

/** Test set-up shared by the app's tests: the device, recordings as RecordService leaves them. */
public final class TestRecordings {

    /** List loads run at once; the first-run dialog is already accepted. */
    public static Context device() {
        Context app = RuntimeEnvironment.getApplication();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("firstTimeDialogIsShown", true).commit();
        return app;
    }

    public static File folder(Context context) {
        return new File(Environment.getExternalStorageDirectory(), SettingsHelper.getRecorderDirectory(context));
    }

    /** A recording file in its day folder with its call-log row ("0" incoming). */
    public static File put(Context context, String stamp, String number, String callType) throws IOException {
        String name = "d" + stamp + "p" + number;
        File file = new File(folder(context), RecordingStorage.getSubfolder(name) + "/" + name + ".3gp");
        file.getParentFile().mkdirs();
        file.createNewFile();
        DatabaseHelper db = new DatabaseHelper(context);
        db.insertCallLog(name, callType);
        db.close();
        return file;
    }

    /**
     * A phone-state broadcast as the system sends it (call state set first); the commands that it
     * starts go to the running service.
     */
    public static void call(ServiceController<RecordService> service, String state, String number) {
        Context app = RuntimeEnvironment.getApplication();
        int callState = TelephonyManager.EXTRA_STATE_RINGING.equals(state) ? TelephonyManager.CALL_STATE_RINGING
                : TelephonyManager.EXTRA_STATE_OFFHOOK.equals(state) ? TelephonyManager.CALL_STATE_OFFHOOK : TelephonyManager.CALL_STATE_IDLE;
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(callState, number);
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, state).putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number));
        runCommands(service);
    }

    /** Hands every service start the app made to the running service, as the system would. */
    public static void runCommands(ServiceController<RecordService> service) {
        idle();
        Intent command;
        while ((command = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            service.withIntent(command).startCommand(0, 0);
        }
    }

    public static MainActivity openMain() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return main;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
