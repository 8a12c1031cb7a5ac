package com.pritavex.sdk.framework;

import android.os.Handler;
import android.os.HandlerThread;

/**
 * Runs the SDK's start, stop and receiver work on one background thread.
 */
final class TaskExecutor {

    private static Handler handler;

    private TaskExecutor() {
    }

    static synchronized Handler getHandler() {
        if (handler == null) {
            HandlerThread thread = new HandlerThread("TUExecutor");
            thread.start();
            handler = new Handler(thread.getLooper());
        }
        return handler;
    }

    static void execute(Runnable task) {
        getHandler().post(task);
    }

    /**
     * Runs the task before the tasks already waiting.
     */
    static void executeNow(Runnable task) {
        getHandler().postAtFrontOfQueue(task);
    }

    static void executeDelayed(Runnable task, long delayMs) {
        getHandler().postDelayed(task, delayMs);
    }
}
