package com.pritavex.sdk.framework;

import android.content.Context;

/**
 * Handles SDK state and callbacks.
 */
class SdkController {
    /**
     * Default constructor.
     */
    SdkController() {

    }

    /**
     * Starts the SDK.
     *
     * @param context App context.
     */
    protected static void start(Context context) {
        // Keys are initialised with the context before the running flag is written; stop clears
        // only the flag.
        QosKeys.init(context);

        // update sdk status as running
        QosKeys.setRunning(true);
    }

    /**
     * Checks if the SDK is running.
     *
     * @return Whether or not the SDK is running
     */
    protected static boolean isRunning() {
        return QosKeys.isRunning();
    }

    /**
     * Marks the SDK as stopped.
     */
    public static void stop() {
        QosKeys.setRunning(false);
    }
}
