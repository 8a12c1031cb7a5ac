package com.quaneto.callrecorder;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.quaneto.callrecorder.utils.DatabaseHelper;
import com.quaneto.callrecorder.utils.RecordingStorage;
import com.quaneto.callrecorder.utils.SettingsHelper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.IOException;

/** Test set-up shared by the app's tests: the device, recordings as RecordService leaves them. */
final class TestRecordings {

    /**
     * A device without Google's advertising-ID service; list loads run at once; the first-run
     * dialog already accepted.
     */
    static Context device() {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("firstTimeDialogIsShown", true).commit();
        return app;
    }

    static File folder(Context context) {
        return new File(Environment.getExternalStorageDirectory(), SettingsHelper.getRecorderDirectory(context));
    }

    /** A recording file in its day folder with its call-log row ("0" incoming). */
    static File put(Context context, String stamp, String number, String callType) throws IOException {
        String name = "d" + stamp + "p" + number;
        File file = new File(folder(context), RecordingStorage.getSubfolder(name) + "/" + name + ".3gp");
        file.getParentFile().mkdirs();
        file.createNewFile();
        DatabaseHelper db = new DatabaseHelper(context);
        db.insertCallLog(name, callType);
        db.close();
        return file;
    }

    static MainActivity openMain() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return main;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
