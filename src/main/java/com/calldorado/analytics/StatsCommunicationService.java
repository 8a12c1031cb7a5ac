package com.calldorado.analytics;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.calldorado.android.DebugLog;

/**
 * Takes the statistics events StatsReceiver sends (extras event_string / event_array and
 * PARAM_EXTRA_EVENT_TIMESTAMP) and the dispatch, flush and send commands. Only the hand-over is
 * here; keeping the events and sending them to the stats server come with the statistics part.
 */
public class StatsCommunicationService extends Service {

    private static final String TAG = StatsCommunicationService.class.getSimpleName();

    public static void enqueueEvent(Context context, Intent intent) { context.startService(intent); }

    public static void enqueueEventArray(Context context, Intent intent) { context.startService(intent); }

    public static void dispatchEvents(Context context) { command(context, "dispatch"); }

    public static void flush(Context context) { command(context, "flush"); }

    public static void sendQueue(Context context) { command(context, "send"); }

    private static void command(Context context, String action) {
        context.startService(new Intent(context, StatsCommunicationService.class).setAction(action));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            DebugLog.log(TAG, "action=" + intent.getAction() + ", event="
                    + intent.getStringExtra("com.calldorado.stats.receiver.extra.event_string"));
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) { return null; }
}
