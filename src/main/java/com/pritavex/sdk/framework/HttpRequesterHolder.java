package com.pritavex.sdk.framework;

/**
 * Holds the current HTTP requester.
 */
final class HttpRequesterHolder {
    /* The current HTTP requester. */
    private static final HttpRequester requester = new HttpPoster();

    /**
     * The private constructor prevents instantiation.
     */
    private HttpRequesterHolder() {

    }

    /**
     * Returns the current HTTP requester.
     *
     * @return the current HTTP requester.
     */
    static HttpRequester getRequester() {
        // Always returns the same HttpPoster, created once when this class loads.
        return requester;
    }
}
