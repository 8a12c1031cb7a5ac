package com.calldorado.android.ad;

/**
 * Told by AdLoadingService each time its ad queue changes. The debug screens implement it under
 * two names; the service calls onBufferIncoming, which by default is onAdQueueUpdated.
 */
public interface AdQueueListener {

    default void onAdQueueUpdated() {
    }

    default void onBufferIncoming() {
        onAdQueueUpdated();
    }
}
