package com.pritavex.sdk.framework;

/** An entry in the queue. */
class QueueEntry {
    /**
     * Identifies the task in the queue.
     */
    private final String tag;

    /**
     * The task to be run.
     *
     */
    private final Runnable task;

    /**
     * @param task
     *            the {@link Runnable} task that this entry contains.
     * @param tag
     *            {@link #tag}
     */
    QueueEntry(final Runnable task, final String tag) {
        // Both fields are final, so an entry's tag and task never change. A null tag here never
        // equals a lookup tag in NetworkQueueController.
        this.task = task;
        this.tag = tag;
    }

    /** @return {@link #tag} */
    protected String getTag() {
        return this.tag;
    }

    /** @return {@link #task} */
    protected Runnable getTask() {
        return this.task;
    }

}
