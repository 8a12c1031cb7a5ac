package com.pritavex.sdk.framework;

import android.content.Context;

import java.net.URL;

/**
 * Fetches a URL's response either blocking or through a request callback.
 */
interface Downloader {

    ResponseData download(final URL url);

    // Nonblocking - the result is delivered through the request's callback
    void downloadAsync(CallbackRequest<ResponseData> request, final Context ctx);

}
