/*
 * Background service that queues statistics and uploads them. The static helpers only start this
 * service, either with an event intent or with a command action. Each start is posted to one
 * shared single-thread executor, so storing and sending run one at a time in arrival order.
 * Intents with an event are written to AnalyticsStore. The dispatch, flush and send commands all
 * run the same upload loop: get a batch, POST it, delete it on a 2xx reply and repeat. The loop
 * ends when the store is empty or a post fails.
 */
package com.calldorado.analytics;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.text.TextUtils;

import com.calldorado.android.CalldoradoApplication;
import com.calldorado.android.ClientConfig;
import com.calldorado.android.DebugLog;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Takes the statistics events StatsReceiver sends (extras event_string / event_array,
 * PARAM_EXTRA_EVENT_TIMESTAMP and PARAM_EXTRA_AD_UNIT_ID_STRING) into the AnalyticsStore, and on
 * the dispatch, flush and send commands posts the stored events, batch by batch, to the stats
 * server at ClientConfig.getStatsUrl(). A batch the server takes leaves the store; the rest waits
 * for the next command. The work runs in order on one worker thread.
 */
public class StatsCommunicationService extends Service {

    private static final String TAG = StatsCommunicationService.class.getSimpleName();
    /**
     * 512 × 1024 = 524288 bytes is the most payload one POST carries. StatsBatch still takes a
     * single larger event alone.
     */
    private static final long MAX_BATCH_BYTES = 512 * 1024;
    /**
     * Static, so tasks from every start of the service share one thread and never overlap.
     */
    private static final ExecutorService worker = Executors.newSingleThreadExecutor();

    /**
     * Both event helpers start the service with the caller's intent as given. handle tells these
     * apart from commands because they have none of the three command actions.
     */
    public static void enqueueEvent(Context context, Intent intent) { context.startService(intent); }

    public static void enqueueEventArray(Context context, Intent intent) { context.startService(intent); }

    public static void dispatchEvents(Context context) { command(context, "dispatch"); }

    public static void flush(Context context) { command(context, "flush"); }

    public static void sendQueue(Context context) { command(context, "send"); }

    private static void command(Context context, String action) {
        context.startService(new Intent(context, StatsCommunicationService.class).setAction(action));
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        final Context context = getApplicationContext();
        worker.execute(new Runnable() {
            @Override
            public void run() {
                if (intent != null) {
                    handle(context, intent);
                }
                // stopSelf(startId) stops the service only if no later start has arrived, so a
                // finished task does not end the service while newer commands are still queued.
                stopSelf(startId);
            }
        });
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) { return null; }

    private static void handle(Context context, Intent intent) {
        String action = intent.getAction();
        // The three commands behave the same: send whatever is stored.
        if ("dispatch".equals(action) || "flush".equals(action) || "send".equals(action)) {
            send(context);
            return;
        }
        // All events of one intent share one timestamp, which is the current time when the extra
        // is absent. They also share the ad unit id and the client GUID as cdo.
        long timestamp = intent.getLongExtra("PARAM_EXTRA_EVENT_TIMESTAMP", System.currentTimeMillis());
        String adUnitId = intent.getStringExtra("PARAM_EXTRA_AD_UNIT_ID_STRING");
        String cdo = CalldoradoApplication.getInstance(context).getClientConfig().getGuid();
        List<StatsEvent> events = new ArrayList<StatsEvent>();
        // A single event and an event array can both be in one intent. Both are stored, the single
        // event first.
        String event = intent.getStringExtra("com.calldorado.stats.receiver.extra.event_string");
        if (event != null) {
            events.add(new StatsEvent(event, timestamp, adUnitId, cdo));
        }
        ArrayList<String> eventArray = intent.getStringArrayListExtra("com.calldorado.stats.receiver.extra.event_array");
        if (eventArray != null) {
            for (String e : eventArray) {
                events.add(new StatsEvent(e, timestamp, adUnitId, cdo));
            }
        }
        // An intent with neither extra stores an empty list, which changes nothing.
        AnalyticsStore.getInstance(context).addEvents(events);
    }

    private static void send(Context context) {
        ClientConfig clientConfig = CalldoradoApplication.getInstance(context).getClientConfig();
        String url = clientConfig.getStatsUrl();
        // Without a URL nothing is removed, so the events wait for a later command.
        if (TextUtils.isEmpty(url)) {
            DebugLog.w(TAG, "No stats URL; the events stay stored");
            return;
        }
        AnalyticsStore store = AnalyticsStore.getInstance(context);
        // The row limit is read from the config for every batch.
        StatsBatch batch = store.getBatch(MAX_BATCH_BYTES, clientConfig.getStatsRowLimit());
        // For example, with 250 events and a row limit of 100, the batches hold 100, 100 and 50
        // events, and the next empty batch ends the loop. A failed post leaves its batch stored
        // for the next command.
        while (batch.size() > 0 && post(url, batch.getPayload())) {
            DebugLog.d(TAG, "sent " + batch.size() + " events");
            // Rows are deleted only after the server accepted them, so a crash before this line
            // sends the batch again later.
            store.remove(batch);
            batch = store.getBatch(MAX_BATCH_BYTES, clientConfig.getStatsRowLimit());
        }
    }

    private static boolean post(String url, String payload) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            // Each timeout is 15 seconds; running past one raises an IOException and counts as a
            // failed post.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            OutputStream out = connection.getOutputStream();
            try {
                // The body is encoded in UTF-8, matching the charset in the header and the byte
                // count StatsBatch used.
                out.write(payload.getBytes("UTF-8"));
            } finally {
                out.close();
            }
            int code = connection.getResponseCode();
            // Any 2xx status counts as accepted: 204 / 100 = 2 succeeds, while 302 / 100 = 3
            // fails.
            return code / 100 == 2;
        } catch (IOException e) {
            DebugLog.w(TAG, "stats not sent: " + e);
            // Network errors and timeouts end the upload loop and keep the batch stored.
            return false;
        } finally {
            if (connection != null) {
                // Closes the connection whether the post succeeded, failed or threw.
                connection.disconnect();
            }
        }
    }
}
