/*
 * Runs on the single thread NetworkQueue.start creates. It takes entries from the front of the
 * shared list under its lock and runs each one outside the lock, so producers can add while a task
 * runs. The running entry is published through a volatile static field that getCurrentTag reads
 * from any thread.
 */
package com.pritavex.sdk.framework;

import java.util.LinkedList;

/**
 * Takes the network jobs off the queue one by one and runs them; the running one is the current
 * task.
 */
final class QueueWorker implements Runnable {

    private static final String TAG = "TUNetworkQueue_Worker";

    private static volatile QueueEntry currentTask;

    private final LinkedList<QueueEntry> queue;

    QueueWorker(LinkedList<QueueEntry> queue) {
        this.queue = queue;
    }

    static void setCurrentTask(QueueEntry entry) {
        currentTask = entry;
    }

    /**
     * The tag of the running task, null when none runs.
     */
    static String getCurrentTag() {
        QueueEntry entry = currentTask;
        return entry == null ? null : entry.getTag();
    }

    @Override
    public void run() {
        // Checked before each take, so after NetworkQueue.stop clears the worker, the loop ends
        // once the running task returns.
        while (!Thread.currentThread().isInterrupted() && NetworkQueue.isWorker(Thread.currentThread())) {
            QueueEntry entry;
            synchronized (queue) {
                while (queue.isEmpty()) {
                    try {
                        queue.wait();
                    } catch (InterruptedException e) {
                        // An interrupt while waiting ends the worker at once.
                        return;
                    }
                }
                entry = queue.removeFirst();
                setCurrentTask(entry);
            }
            try {
                if (entry != null && entry.getTask() != null) {
                    entry.getTask().run();
                }
            } catch (Exception e) {
                LoggerRegistry.logToSink(LogLevel.WARNING.maxCode, TAG,
                        "Queued task failed: " + (entry == null ? null : entry.getTag()), e);
            } finally {
                setCurrentTask(null);
            }
        }
    }
}
