/*
 * Sends form-style POST requests and wraps the status, headers and body in a ParcelableResponse,
 * returning null on any failure. The body is the parameter map written as key=value pairs joined
 * by ampersands. An error status switches reading to the error stream. fetch picks a blocking path
 * depending on the calling thread. fetchAsync always works on the inherited executor and reports
 * through the request's callback.
 */
package com.pritavex.sdk.framework;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * An HttpRequester for HTTP "POST" requests. On the main thread a request is
 * sent through an AsyncTask, otherwise it is sent synchronously. Asynchronous
 * requests run on the executor; when started from the main thread, the result
 * is handed back through a handler on the main looper.
 */
class HttpPoster extends ExecutorRequestBase implements HttpRequester {

    @Override
    public ResponseData fetch(URL url, Map<String, String> params, Context c) {
        // network access is not allowed on the UI thread, so on the UI
        // thread we use an AsyncTask to perform the send operation,
        // otherwise we send the request synchronously
        ResponseData response = null;
        if (UtilityFunctions.isMainThread()) {
            response = sendViaAsyncTask(url, params, c);
        } else {
            response = sendSynchronously(url, params, c);
        }
        return response;
    }

    @Override
    public void fetchAsync(final HeaderRequest<ResponseData> request, final Context c) {
        // Captured before handing off, because inside run the code is always on an executor thread
        // and could no longer tell where the call came from.
        final boolean onMainThread = UtilityFunctions.isMainThread();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                Map<String, String> mapParams = request.getHeaders();

                ResponseData response = sendSynchronously(request.getUrl(), mapParams, c);
                // A caller on the main thread gets its result on the main looper: the response
                // travels in a Bundle under "RESULT" to a ResultHandler built from the callback.
                if (onMainThread) {
                    Bundle args = new Bundle();
                    args.putParcelable("RESULT", response);
                    Message msg = new Message();
                    msg.setData(args);
                    ResultHandler<ResponseData> h = new ResultHandler<ResponseData>(request
                            .getCallback());
                    Handler handler = new Handler(Looper.getMainLooper(), h);
                    handler.sendMessage(msg);
                } else {
                    // Otherwise the callback runs directly on the executor thread; a null
                    // response, from a bad URL, non-HTTP connection or exception, becomes onError.
                    if (response != null) {
                        request.getCallback().onSuccess(response);
                    } else {
                        request.getCallback().onError(ExecutorRequestBase.createRequestError());
                    }
                }
            }

        });
    }

    // useful when we need to send data from the UI thread, since
    // android does not support network connections from the UI thread
    private ResponseData sendViaAsyncTask(final URL url, final Map<String, String> params, Context c) {
        PostTask task = new PostTask(url, params, c);
        // get() blocks the calling thread until doInBackground finishes; an interrupted or failed
        // task leaves the response null.
        task.execute();
        ResponseData response = null;
        try {
            response = task.get();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return response;
    }


	/*
	 * AsyncTask for sending http requests from the main thread.
	 */
	class PostTask extends AsyncTask<Void, Void, ResponseData> {

    	/**
    	 * Inner rather than static, so doInBackground can call the enclosing instance's
    	 * sendSynchronously.
    	 */
    	URL url;
    	Map<String, String> params;
    	Context c;
    	
    	PostTask(URL url, Map<String, String> params, Context c) {
    		this.url = url;
    		this.params = params;
    		this.c = c;
    	}
    	
		// Sends the request and returns the response, or null on failure.
		@Override
		protected ResponseData doInBackground(Void ... voids) {
	        return sendSynchronously(url, params, c);
		}
    	
    }
	
	private ResponseData sendSynchronously(final URL url, final Map<String, String> params, Context c) {
        ResponseData response = null;
        HttpURLConnection connection = null;
        DataOutputStream out = null;
        InputStream responseStream = null;
        try {
            // A null URL or a connection that is not HTTP skips the request and yields null.
            if (url != null) {
                URLConnection conn = url.openConnection();
                if (conn instanceof HttpURLConnection) {
                    connection = (HttpURLConnection) conn;
                    connection.setRequestMethod("POST");
                    // Output must be enabled before getOutputStream, which also commits the
                    // request to sending a body.
                    connection.setDoOutput(true);
                    out = new DataOutputStream(connection.getOutputStream());
                    Iterator<Map.Entry<String, String>> iterator = params.entrySet().iterator();
                    boolean notFirst = false;
                    while (iterator.hasNext()) {
                        Map.Entry<String, String> currEntry = iterator.next();
                        String currKey = currEntry.getKey();
                        String currVal = currEntry.getValue();
                        // The flag puts ampersands only between pairs: {a=1, b=2} is written as
                        // a=1&b=2, and an empty map sends an empty body.
                        if (notFirst) {
                            out.writeBytes("&");
                        }
                        out.writeBytes(currKey + "=" + currVal);
                        notFirst = true;
                    }
                    out.flush();
                    // The body is finished and closed before getResponseCode, which is the point
                    // where the response is read.
                    out.close();
                    int responseCode = connection.getResponseCode();
                    Map<String, List<String>> headers = connection.getHeaderFields();
                    int contentLen = connection.getContentLength();
                    responseStream = null;
                    // HttpURLConnection's getInputStream throws for 4xx and 5xx statuses, so those
                    // are read from the error stream.
                    if (isErrorCode(responseCode))
                        responseStream = connection.getErrorStream();
                    else
                        responseStream = connection.getInputStream();
                    // getErrorStream can return null, which is turned into an empty body.
                    // contentLen is -1 when the server gives no length.
                    byte[] bodyData = responseStream != null
                            ? ByteUtils.readBytes(responseStream, contentLen) : new byte[0];
                    if (responseStream != null)
                        responseStream.close();
                	response = new ParcelableResponse(responseCode, headers, bodyData);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Runs on success and failure alike, so streams and the connection are released even
            // if reading the response throws.
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
            }
            if (responseStream != null) {
                try {
                    responseStream.close();
                } catch (IOException ignored) {
                }
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
        return response;
    }
    
    private boolean isErrorCode(int code) {
    	String rawCode = String.valueOf(code);
    	// Judged by the first decimal digit: 404 gives "404" and counts as an error, while 200 and
    	// 302 do not.
    	return rawCode.startsWith("4") || rawCode.startsWith("5");
    }

}
