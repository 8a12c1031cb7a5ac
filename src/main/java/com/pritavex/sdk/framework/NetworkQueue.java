package com.pritavex.sdk.framework;

import java.util.LinkedList;

/**
 * The queue of network jobs (tests, exports, uploads, reports), run one at a time by a
 * QueueWorker thread while the queue is started.
 */
final class NetworkQueue {

    private static final int MAX_SIZE = 20;

    private static final LinkedList<QueueEntry> queue = new LinkedList<QueueEntry>();

    private static Thread worker;

    private NetworkQueue() {
    }

    /**
     * Adds at the end; a full queue drops the task.
     */
    static void addTask(Runnable task, String tag) {
        synchronized (queue) {
            if (queue.size() < MAX_SIZE) {
                queue.addLast(new QueueEntry(task, tag));
                queue.notifyAll();
            }
        }
    }

    /**
     * Adds at the front, so the task runs next.
     */
    static void insertTask(Runnable task, String tag) {
        synchronized (queue) {
            queue.addFirst(new QueueEntry(task, tag));
            queue.notifyAll();
        }
    }

    static QueueEntry peek() {
        synchronized (queue) {
            return queue.peek();
        }
    }

    static int getMaxSize() {
        return MAX_SIZE;
    }

    static void clear() {
        synchronized (queue) {
            queue.clear();
        }
    }

    static LinkedList<QueueEntry> getQueue() {
        return queue;
    }

    static synchronized void start() {
        if (worker == null) {
            worker = new Thread(new QueueWorker(queue), "TUNetworkQueue");
            worker.start();
        }
    }

    /**
     * A task that stops the queue from the worker's own thread runs to its end; the worker then
     * takes no further task.
     */
    static synchronized void stop() {
        if (worker != null) {
            if (worker != Thread.currentThread()) {
                worker.interrupt();
            }
            worker = null;
        }
    }

    static synchronized boolean isWorker(Thread thread) {
        return worker == thread;
    }
}
