package com.pritavex.sdk.framework;

import java.net.URL;

/**
 * This is a callback class that provides functionality to process
 * a task's callback result.
 *
 * @param <T> template
 */
class CallbackRequest<T> {
    private final URL url;
    private final ResultCallback<T> callback;

    /**
     * Creates a new CallbackRequest instance.
     *
     * @param url      The URL used in the callback.
     * @param callback The ResultCallback interface that this URL will utilize for
     *                 completion callbacks.
     */
    protected CallbackRequest(URL url, ResultCallback<T> callback) {
        // Both references are stored as given and never replaced. Null is not rejected.
        this.url = url;
        this.callback = callback;
    }

    /**
     * Gets the URL used to perform callbacks in this instance.
     *
     * @return The URL used in the callback.
     */
    protected URL getUrl() {
        return url;
    }

    /**
     * Gets the ResultCallback that this instance will utilize for
     * performing a completion callback.
     *
     * @return The ResultCallback that this instance will utilize
     * for performing a completion callback.
     */
    protected ResultCallback<T> getCallback() {
        return callback;
    }
}
