package com.calldorado.android;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Stand-in for the SDK's purchase sync with the app store's billing service, which is not rebuilt.
 * It answers unpaid: no purchases are owned, so the stored purchase state stays as it is.
 */
public class GoogleSyncService extends Service {

    private static final String TAG = GoogleSyncService.class.getSimpleName();

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        DebugLog.debug(TAG, "No billing service: no purchases owned");
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) { return null; }
}
