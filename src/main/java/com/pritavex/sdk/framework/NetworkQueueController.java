package com.pritavex.sdk.framework;

import java.util.LinkedList;

/**
 * Used to control the queue that handles server side activity.
 */
class NetworkQueueController {

    /** Tag that identifies the output of this class in the log. */
    private static final String TAG = "TUNetworkQueue_Controller";

    /** Tag for the Server Response Test task. */
    protected static final String serverResponseTest = "SERVER_RESPONSE_TEST";
    /** Tag for the Throughput Test task. */
    protected static final String throughputTest = "THROUGHPUT_TEST";
    /** Tag for the Export Database Data task. */
    protected static final String exportDatabaseData = "EXPORT_DATABASE_DATA";
    /** Tag for the Archive Data task. */
    protected static final String archiveDatabaseData = "ARCHIVE_DATABASE_DATA";
    /** Tag for the Send SDK Logs task. */
    protected static final String exportLogsSdk = "EXPORT_LOGS_SDK";
    /** Tag for the Send App Logs task. */
    protected static final String exportLogsApp = "EXPORT_LOGS_APP";
    /** Tag for the Send Wifi Report task. */
    protected static final String connectionReportingWifi = "CONNECTION_REPORTING_WIFI";
    /** Tag for the Send Mobile Report task. */
    protected static final String connectionReportingMobile = "CONNECTION_REPORTING_MOBILE";
    /** Tag for the Download DSC task. */
    protected static final String downloadNewDsc = "DOWNLOAD_NEW_DSC";
    /** Number of rejected additions after which the queue is cleared. */
    private static int retryLimit = 5;
    /** Number of consecutive additions rejected because of a duplicate tag. */
    private static int retryCount = 0;

    /**
     * Adds the task to the queue if its tag is not already running or queued.
     *
     * @param runnableObj
     *            Runnable task
     * @param tag
     *            Identifier for the task
     */
    protected static void addToQueue(final Runnable runnableObj,
            final String tag) {
        // Holding the queue's monitor makes the uniqueness check and the add one step, so two
        // callers with the same tag cannot both pass the check and both add.
        synchronized ( getQueue() ) {
            if ( isUniqueTag(tag) ) {
                // A rejected task is dropped without notice; tryAddToQueue is the variant that
                // reports the outcome.
                NetworkQueue.addTask(runnableObj, tag);
            }
        }
    }

    /**
     * Adds an entry to the queue. Returns false if this is a duplicate tag that
     * is already running.
     *
     * @param runnableObj
     *            Runnable task
     * @param tag
     *            Identifier for the task
     * @return Boolean value indicating whether the entry was added
     */
    protected static boolean tryAddToQueue(final Runnable runnableObj,
            final String tag) {
        synchronized ( getQueue() ) {
            // Only a running task with this tag blocks the insert; a queued entry with the same
            // tag is replaced instead.
            if ( isCurrentTag(tag) ) {
                return false;
            } else {
                // Removing first leaves at most one entry with this tag after the insert below.
                removeByTag(tag);
                NetworkQueue.insertTask(runnableObj, tag);
                return true;
            }
        }
    }

    /**
     * Checks if the export database data task is present or queued
     *
     * @return Boolean value indicating whether the task is running or queued
     */
    protected static boolean hasPendingExportDatabase() {
        synchronized ( getQueue() ) {
            // Both checks run under one lock, so the task cannot move from queued to running
            // between them unseen.
            return isCurrentTag(exportDatabaseData)
                    || isQueued(exportDatabaseData);
        }
    }

    /**
     * Verifies the tag is unique. Clears the queue if the retry limit is
     * reached.
     *
     * @param tag
     *            the tag to verify.
     * @return true if the tag is unique and allowed to be added to the queue.
     */
    private static boolean isUniqueTag(final String tag) {
        final boolean unique;

        // This is checked before the current tag is counted. With retryLimit 5, rejections one to
        // five raise retryCount to 5, and the sixth call clears both the current task and the
        // queue.
        if ( retryCount >= retryLimit ) {
            // The running task is cleared as well, so the tag that kept being rejected passes both
            // checks below, is accepted, and resets the count.
            QueueWorker.setCurrentTask(null);
            NetworkQueueController.clear();
        }

        if ( isCurrentTag(tag) ) {
            unique = false;
            retryCount++;
        } else if ( isQueued(tag) ) {
            unique = false;
            retryCount++;
        } else {
            // Any accepted tag resets the count, so only consecutive rejections reach the limit,
            // whatever their tags.
            retryCount = 0;
            unique = true;
        }

        return unique;
    }

    /**
     * Checks if the tag is for the currently executing task
     *
     * @param tag
     *            the tag to check.
     * @return true if the tag matches the currently executing task's tag.
     */
    private static boolean isCurrentTag(final String tag) {
        final String currentTag = QueueWorker.getCurrentTag();

        // A null current tag means nothing is running; tag itself must be non-null.
        return currentTag != null && tag.equals(currentTag);
    }

    /**
     * Checks if the task's tag already exists in the queue
     *
     * @param tag
     *            the tag to check.
     * @return true if the tag already exists in the queue.
     */
    private static boolean isQueued(final String tag) {
        final LinkedList<QueueEntry> workingQueue = getQueue();
        boolean isQueued = false;

        // Callers hold the queue's monitor while this iterates, so the list cannot change under
        // the loop.
        for ( int i = 0; i < workingQueue.size(); i++ ) {
            final QueueEntry queueEntry = workingQueue.get(i);
            if ( tag.equals(queueEntry.getTag()) ) {
                isQueued = true;
            }
        }
        return isQueued;
    }

    /**
     * Returns the next QueueEntry
     *
     * @return the next QueueEntry
     */
    static QueueEntry peek() {
        return NetworkQueue.peek();
    }

    /**
     * Returns the max queue size
     *
     * @return the max queue size
     */
    static int getMaxSize() {
        return NetworkQueue.getMaxSize();
    }

    /**
     * Clears the queue
     */
    public static void clear() {
        synchronized ( getQueue() ) {
            // Java monitors are reentrant, so this is also reached from isUniqueTag while
            // addToQueue already holds the lock.
            NetworkQueue.clear();
        }
    }

    /**
     * Removes all occurrences of a entry from the queue with the given tag
     *
     * @param tag
     *            the tag of the entry to remove.
     */
    protected static void removeByTag(final String tag) {
        synchronized ( getQueue() ) {
            try {
                for ( int i = 0; i < getQueue().size(); i++ ) {
                    if ( getQueue().size() == 0 ) {
                        // Nothing left to remove, stop
                        break;
                    }

                    final QueueEntry queueEntry = getQueue().get(i);

                    // Null entries are dropped along with entries whose tag matches.
                    if ( queueEntry == null ) {
                        getQueue().remove(i--);
                    } else if ( tag.equals(queueEntry.getTag()) ) {
                        getQueue().remove(i--);
                    }
                }
                // If the current task has the given tag, clear it.
                if ( NetworkQueueController.isCurrentTag(tag) ) {
                    QueueWorker.setCurrentTask(null);
                }
            } catch ( Exception e ) {
                // Any exception is logged and swallowed; entries removed before it stay removed.
                LoggerRegistry.logToSink(LogLevel.WARNING.maxCode, TAG,
                        "Error while removing Object from Q: size:"
                                + getQueue().size() + " tag:" + tag, e);
            }
        }
    }

    /**
     * @return The queue
     */
    static LinkedList<QueueEntry> getQueue() {
        return NetworkQueue.getQueue();
    }

    /**
     * Starts the queue.
     */
    protected static void startQueue() {
        NetworkQueue.start();
    }

    /**
     * Stops the queue.
     */
    protected static void stopQueue() {
        NetworkQueue.stop();
    }
}
