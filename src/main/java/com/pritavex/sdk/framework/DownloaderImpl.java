/*
 * Fetches a URL over HTTP into a ParcelableResponse holding the status code, headers and body. It
 * offers a blocking call and an executor-backed call that reports through a callback, and both
 * funnel into fetch, which returns null on any failure. The async path records whether the caller
 * was on the main thread; if so, it routes the result back to the main looper, and otherwise it
 * invokes the callback on the worker thread.
 */
package com.pritavex.sdk.framework;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

class DownloaderImpl extends ExecutorRequestBase implements Downloader {

    private static final String logTag = "TUDownloaderImpl";

    /**
     * Synchronous approach
     */
    @Override
    public ResponseData download(URL url) {
        // On the main thread the fetch is handed to an AsyncTask and awaited; on any other thread
        // fetch runs inline on the caller's thread. Either way a failure comes back as null.
        return UtilityFunctions.isMainThread() ? downloadSync(url) : fetch(url);
    }

    /**
     * Asynchronous approach
     */
    @Override
    public void downloadAsync(CallbackRequest<ResponseData> request, Context ctx) {
        final CallbackRequest<ResponseData> specRequest = request;
        // Captured on the calling thread before the task is queued, because inside run() the check
        // would see the executor's thread instead.
        final boolean mainThread = UtilityFunctions.isMainThread();

        executor.execute(new Runnable() {
            @Override
            public void run() {
                ResponseData val = fetch(specRequest.getUrl());
                if (mainThread) {
                    ExecutorRequestBase.ResultHandler<ResponseData> handler;
                    Bundle bundle;
                    Message message;

                    // The result, possibly null, travels under the key "RESULT" to a ResultHandler
                    // wrapping the callback, which the Handler runs on the main looper; choosing
                    // success or error there is left to ResultHandler.
                    bundle = new Bundle();
                    bundle.putParcelable("RESULT", val);

                    message = new Message();
                    message.setData(bundle);
                    handler = new ExecutorRequestBase.ResultHandler<>(specRequest.getCallback());
                    new Handler(Looper.getMainLooper(), handler).sendMessage(message);

                } else {
                    // Off the main thread the callback fires directly on the executor thread, with
                    // a null fetch result reported as an error.
                    if (val != null) {
                        specRequest.getCallback().onSuccess(val);
                    } else {
                        specRequest.getCallback().onError(createRequestError());
                    }
                }
            }
        });
    }

    class DownloadTask extends AsyncTask<Void, Void, ResponseData> {

        URL url;

        DownloadTask(URL url) {
            this.url = url;
        }

        @Override
        protected ResponseData doInBackground(Void... urls) {

            return fetch(this.url);
        }
    }

    /**
     * Starts the task and blocks in get() until doInBackground returns; an interrupt or a failure
     * inside the task is logged and yields null.
     */
    private ResponseData downloadSync(URL url) {
        ResponseData ret = null;
        DownloadTask task = new DownloadTask(url);
        task.execute();
        try {
            ret = task.get();
        } catch (InterruptedException | ExecutionException e) {
            LoggerRegistry.logToSink(LogLevel.WARNING.minCode, logTag, e.getMessage(), e);
        } catch (Exception e) {
            LoggerRegistry.logToSink(LogLevel.WARNING.minCode, logTag, e.getMessage(), e);
        }

        return ret;
    }

    /**
     * Returns null for a null URL, for a non-HTTP connection such as a file URL, or when any step
     * throws; otherwise it returns the status, headers and body bytes.
     */
    private ResponseData fetch(URL url) {

        ParcelableResponse parcelableResponse = null;
        if (null != url) {
            HttpURLConnection connection = null;
            try {
                URLConnection openConnection = url.openConnection();
                if (openConnection instanceof HttpURLConnection) {
                    connection = (HttpURLConnection) openConnection;
                } else {
                    return null;
                }

                // Reading the status code makes the connection and sends the request; headers and
                // length are read before the body so all three describe the same response.
                final int responseCode = connection.getResponseCode();
                final Map<String, List<String>> headerFields = connection.getHeaderFields();
                final int contentLength = connection.getContentLength();
                final boolean errorResponse = isErrorResponse(responseCode);
                InputStream inputStream;
                // For 4xx and 5xx codes the body is in the error stream, which can be null when
                // the server sent none; getInputStream would throw for these codes.
                if (errorResponse) {
                    inputStream = connection.getErrorStream();
                } else {
                    inputStream = connection.getInputStream();
                }
                // A missing stream becomes an empty body rather than null, so an error status
                // without a body still produces a response.
                final byte[] bytes = inputStream != null
                        ? ByteUtils.readBytes(inputStream, contentLength) : new byte[0];
                if (inputStream != null) {
                    inputStream.close();
                }

                parcelableResponse = new ParcelableResponse(responseCode, headerFields, bytes);
            } catch (Exception ex) {
                LoggerRegistry.logToSink(LogLevel.DEBUG.maxCode, logTag,
                        "Exception: " + ex.getMessage(), ex);

            } finally {
                // Runs on success, after the caught exception and on the non-HTTP early return,
                // where connection is still null and is skipped.
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }
        return parcelableResponse;
    }

    /**
     * Classifies by the first decimal digit: 404 gives "404" and true, 503 true, 301 false; -1
     * from an unparseable response gives "-1" and false.
     */
    private boolean isErrorResponse(int responseCode) {
        final String responseStr = String.valueOf(responseCode);
        return responseStr.startsWith("4") || responseStr.startsWith("5");
    }
}
