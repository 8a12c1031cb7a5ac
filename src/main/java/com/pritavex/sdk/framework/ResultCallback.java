package com.pritavex.sdk.framework;

/**
 * This is an interface that provides a consistent way of processing a result of a long running code
 * block. Allowing the caller to define what needs to be performed on a success or failure.
 *
 * @param <T> result type
 */
interface ResultCallback<T> {

    /**
     * This provides an abstract method that requires implementation to provide post operation
     * processing.
     *
     * @param result result
     */
    void onSuccess(T result);

    /**
     * This provides an abstract method that requires implementation to provide post operation
     * error processing.
     *
     * @param ex exception details
     */
    void onError(Exception ex);
}
