package com.pritavex.sdk.framework;

import android.content.Context;

import java.net.URL;
import java.util.Map;

/**
 * Interface for performing HTTP requests.
 */
interface HttpRequester {
    /**
     * Fetches an HTTP response from the provided URL, sending the provided HTTP headers.
     *
     * @param url     The URL to fetch.
     * @param headers The HTTP headers.
     * @param context The context.
     * @return The fetched HTTP response.
     */
    ResponseData fetch(URL url, Map<String, String> headers, Context context);

    /**
     * Performs the provided request.
     *
     * @param request The request to perform.
     * @param context The context.
     */
    void fetchAsync(HeaderRequest<ResponseData> request, Context context);
}
