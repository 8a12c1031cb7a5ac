package com.pritavex.sdk.framework;

import android.app.job.JobParameters;
import android.content.Intent;

/**
 * Runs the SDK's collection: started as a service below API 26, and as the periodic job
 * (SdkRunningMonitor.scheduleJob) from API 26. Each start applies the stored configuration and
 * starts collection unless it is already running.
 */
public class TutelaSDKService extends JobServiceBase {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startCollection();
        return START_STICKY;
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        startCollection();
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }

    private void startCollection() {
        if (FrameworkState.getContext() == null) {
            FrameworkState.setContext(getApplicationContext());
        }
        TaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                if (!FrameworkState.isDatabaseReady()) {
                    ConfigurationContainer.initConfiguration(getApplicationContext(), false);
                }
            }
        });
    }
}
