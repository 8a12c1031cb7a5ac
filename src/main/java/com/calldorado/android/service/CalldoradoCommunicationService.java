/*
 * Runs each start request on its own thread. It checks for a "request" extra, posts the extras as
 * a form through post, and then hands either the reply text or the error text to
 * SearchResultBroadcaster along with the original extras. Each run stops the service with its own
 * startId. post is static and package-visible, so DataUtilityService reuses it for its scrape
 * path.
 */
package com.calldorado.android.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import com.calldorado.android.CalldoradoApplication;
import com.calldorado.android.DebugLog;
import com.calldorado.android.actionreceiver.chain.SearchResultBroadcaster;
import com.calldorado.util.EncodingUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Sends a request to the caller-ID server and hands the reply on as COMM_END. The extra "request"
 * names it ("search", "config", "review", "contact-manual"): it is posted to
 * CalldoradoApplication.serverUrl + "/" + request with every extra as a form field (byte arrays
 * in Base64). The request's extras come back in the reply's requestBundle.
 */
public class CalldoradoCommunicationService extends Service {

    private static final String TAG = CalldoradoCommunicationService.class.getSimpleName();

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        final Bundle request = intent == null ? null : intent.getExtras();
        // Android can pass a null intent, and an intent may lack the "request" name; both stop at
        // once and send nothing.
        if (request == null || request.getString("request") == null) {
            DebugLog.debug(TAG, "No request named, nothing sent");
            // stopSelf(startId) only stops the service if this is the latest start, so a newer
            // request that is still running keeps the service alive.
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        // A separate thread is needed because Android throws NetworkOnMainThreadException for
        // network I/O on the main thread.
        new Thread(TAG) {
            @Override
            public void run() {
                SearchResultBroadcaster broadcaster = new SearchResultBroadcaster(getApplicationContext());
                try {
                    // On success the error argument is null and the reply text is passed on with
                    // the request's extras.
                    broadcaster.broadcast(null, post(getApplicationContext(), request.getString("request"), request), request);
                } catch (IOException e) {
                    DebugLog.debug(TAG, "Request failed: " + e);
                    // On failure the exception text goes in the error slot. The cast picks the
                    // String overload for the null reply.
                    broadcaster.broadcast(e.toString(), (String) null, request);
                }
                // Reached on both paths, after the broadcast has been sent.
                stopSelf(startId);
            }
        }.start();
        return START_NOT_STICKY;
    }

    /** Posts the fields to the server's path and returns the reply text; a reply other than 200 throws. */
    static String post(Context context, String path, Bundle fields) throws IOException {
        StringBuilder form = new StringBuilder();
        // Each key becomes a field, including "request" itself; the order follows the Bundle's key
        // set.
        for (String key : fields.keySet()) {
            Object value = fields.get(key);
            // Byte arrays are converted to text by EncodingUtils before the null and Bundle checks
            // below.
            if (value instanceof byte[]) value = EncodingUtils.encode((byte[]) value);
            // Null values and nested Bundles are dropped; any other value is sent as its
            // toString(), so a boolean true becomes "true".
            if (value == null || value instanceof Bundle) continue;
            // '&' goes only between pairs. For example, request "search" and phone "+45 12" give
            // "request=search&phone=%2B45+12", because URLEncoder turns '+' into %2B and a space
            // into '+'.
            if (form.length() > 0) form.append('&');
            form.append(URLEncoder.encode(key, "UTF-8")).append('=').append(URLEncoder.encode(value.toString(), "UTF-8"));
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(CalldoradoApplication.serverUrl + "/" + path).openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream out = connection.getOutputStream();
            out.write(form.toString().getBytes("UTF-8"));
            out.close();
            // Any code other than 200 throws, including other 2xx codes, and the body is then not
            // read.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " from " + path);
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // Reads in 4096-byte chunks until read returns -1, so replies of any length are
            // collected in full.
            for (int n; (n = in.read(buffer)) != -1; ) body.write(buffer, 0, n);
            in.close();
            return body.toString("UTF-8");
        } finally {
            // Runs even when the request throws, releasing the connection.
            connection.disconnect();
        }
    }

    @Override
    public IBinder onBind(Intent intent) { return null; }
}
