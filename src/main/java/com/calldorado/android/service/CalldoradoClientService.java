/*
 * Runs an Android service that can be both started and bound. It keeps one string ID in private
 * shared preferences and gives it to bound clients. onCreate stores the package name and then
 * calls setUp, which creates the ID; getHelloMessage reads the ID back.
 */
package com.calldorado.android.service;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;

import com.calldorado.android.DebugLog;
import com.calldorado.CardScreenGroup;

public class CalldoradoClientService extends Service {

    private static final String LOG_TAG = CalldoradoClientService.class.getSimpleName();
    private SharedPreferences prefs;
    /**
     * Static, so setUp and onStartCommand read the value that onCreate assigns; setUp needs it
     * assigned before it builds the ID.
     */
    private static String packageName;

    private final CardScreenGroup.Stub binder = new CardScreenGroup.Stub() {
        @Override
        public final String getHelloMessage() {
            // Loads the preferences again if a call arrives while prefs is still unset.
            if(prefs == null){
                setUp();
            }
            return "Hellow from " + prefs.getString("CDO_ID", "DEFAULT");
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        packageName = getPackageName();
        setUp();
    }

    private void setUp() {
        prefs = getSharedPreferences("CDO_TEST_PREFS", MODE_PRIVATE);
        // The ID is written only when it is missing, so later runs keep the first stored value.
        if (! prefs.contains("CDO_ID")) {
            SharedPreferences.Editor editor = getSharedPreferences("CDO_TEST_PREFS", MODE_PRIVATE).edit();
            editor.putString("CDO_ID",  "yaw=" + packageName);
            editor.commit();
            DebugLog.log(LOG_TAG, "Adding CDO ID");
        }

        DebugLog.log(LOG_TAG, "Acme service created from " + getPackageName());
    }

    /**
     * Logs every time the service is started.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        DebugLog.log(LOG_TAG, "Acme service onStartCommand from " + packageName);
        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
