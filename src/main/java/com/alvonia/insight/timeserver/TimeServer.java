/*
 * Keeps a corrected wall-clock time by pairing the latest NTP or GPS timestamp with
 * SystemClock.elapsedRealtime at the moment it was stored, then adding the realtime elapsed since.
 * NtpSyncTask fetches NTP time through NtpClient, and updateFromLocation stores GPS fixes. The
 * static getters pick the more recently synced source, or fall back to the device clock, and
 * request a fresh NTP sync when none exists or the last one is over eight hours old.
 */
package com.alvonia.insight.timeserver;

import android.location.Location;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.util.Log;

import com.alvonia.insight.InsightCore;
import com.alvonia.insight.data.TimeInfo;
import com.alvonia.insight.enums.TimeSources;

import java.util.Date;


public class TimeServer {

    private static final String TAG = TimeServer.class.getSimpleName();
    private boolean syncing = false;

    private boolean ntpSynced = false;
    private boolean gpsSynced = false;

    /**
     * Stays -1 until the first NTP sync, so any stored GPS fix compares as newer.
     */
    private long ntpSyncRealtime = -1;
    private long ntpTime = -1;

    private long gpsSyncRealtime = -1;
    private long gpsTime = -1;

    private long lastFailedSync;

    private NtpClient ntpClient = new NtpClient();

    public TimeServer() {
        if(InsightCore.getInsightConfig().NTP_SYNC_ENABLED()) {
            new NtpSyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    private synchronized TimeInfo buildTimeInfo() {

        long time;
        TimeInfo info = new TimeInfo();
        info.IsSynced = ntpSynced || gpsSynced;

        // GPS is used only when its fix was stored after the last NTP sync. For example, with a
        // fix stored at realtime 1,000,000 and read at 1,005,000, time is gpsTime + 5000 and
        // MillisSinceLastSync is 5000. A positive drift means the device clock runs ahead.
        if(gpsSynced && (gpsSyncRealtime > ntpSyncRealtime)) {
            time = gpsTime + (SystemClock.elapsedRealtime() - gpsSyncRealtime);
            info.DeviceDriftMillis = System.currentTimeMillis() - time;
            info.MillisSinceLastSync = time - gpsTime;
            info.TimeSource = TimeSources.GPS;

            // 1000 * 60 * 60 * 8 is 28,800,000 ms, or eight hours. NTP is refreshed even while GPS
            // is the source.
            if((SystemClock.elapsedRealtime() - ntpSyncRealtime) > 1000 * 60 * 60 * 8) {
                requestSyncIfStale();
            }
        }
        else if(ntpSynced){
            if ((SystemClock.elapsedRealtime() - ntpSyncRealtime) > 1000 * 60 * 60 * 8) {
                requestSyncIfStale();
            }

            time = ntpTime + (SystemClock.elapsedRealtime() - ntpSyncRealtime);
            info.DeviceDriftMillis = System.currentTimeMillis() - time;
            info.MillisSinceLastSync = time - ntpTime;
            info.TimeSource = TimeSources.NTP;
        }
        else {
            // With no sync yet, every read requests one and the device clock is returned. Drift
            // and time since sync are not set here.
            requestSyncIfStale();

            time = System.currentTimeMillis();
            info.TimeSource = TimeSources.Device;
        }

        info.setMillis(time);
        return info;

    }

    /**
     * Makes the same source choice and staleness checks as buildTimeInfo, but returns only the
     * millis.
     */
    private synchronized long computeTimeInMillis() {

        long time;

        if(gpsSynced && (gpsSyncRealtime > ntpSyncRealtime)) {

            if((SystemClock.elapsedRealtime() - ntpSyncRealtime) > 1000 * 60 * 60 * 8) {
                requestSyncIfStale();
            }

            time = gpsTime + (SystemClock.elapsedRealtime() - gpsSyncRealtime);
        }
        else if(ntpSynced){
            if ((SystemClock.elapsedRealtime() - ntpSyncRealtime) > 1000 * 60 * 60 * 8) {
                requestSyncIfStale();
            }

            time = ntpTime + (SystemClock.elapsedRealtime() - ntpSyncRealtime);

        }
        else {
            requestSyncIfStale();

            time = System.currentTimeMillis();
        }

        return time;

    }

    private void requestSyncIfStale() {
        if(InsightCore.getInsightConfig().NTP_SYNC_ENABLED()) {
            // No new task starts while one is running, or within 30 seconds of a failed request,
            // so repeated reads during an outage wait before retrying.
            if (!syncing && (SystemClock.elapsedRealtime() - lastFailedSync) > 30000) {
                new NtpSyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    }


    public static TimeInfo getTimeInfo() {
        return InsightCore.getTimeServer().buildTimeInfo();
    }

    public static long getTimeInMillis() {
        return InsightCore.getTimeServer().computeTimeInMillis();
    }

    public synchronized void updateFromLocation(Location location) {
        gpsTime = location.getTime();
        gpsSyncRealtime = SystemClock.elapsedRealtime();
        gpsSynced = true;
    }

    /**
     * syncing is set before the background work and cleared after it, and requestSyncIfStale
     * checks it.
     */
    private class NtpSyncTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            return syncNtp();
        }

        @Override
        protected void onPostExecute(Void result) {
            onSyncComplete(result);
        }

        @Override
        protected void onPreExecute() {
            syncing = true;
        }

        protected Void syncNtp() {

            try {
                Log.v(TAG, "Syncing TimeServer");
                if (ntpClient.requestTime(InsightCore.getInsightSettings().getNtpServer(), 10000)) {

                    long time = ntpClient.getTime();

                    // accept only plausible timestamps
                    if (time > 1458564533202L && time < 3468524400000L) {
                        // Locking the outer instance keeps the synchronized readers from seeing
                        // ntpTime and ntpSyncRealtime from different syncs.
                        synchronized (TimeServer.this) {
                            ntpSyncRealtime = SystemClock.elapsedRealtime();
                            ntpTime = time;
                            Log.v(TAG, "Time: " + new Date(ntpTime).toString());
                            ntpSynced = true;
                        }
                    }

                } else {
                    Log.v(TAG, "Syncing TimeServer failed");
                    lastFailedSync = SystemClock.elapsedRealtime();
                }

            } catch (Exception ignored) {
            }

            return null;
        }

        protected void onSyncComplete(Void result) {
            syncing = false;
        }
    }
}
