package com.pritavex.sdk.framework;

import android.os.Build;
import android.os.SystemClock;

/**
 * Timing information for various application test events.
 */
class TestTimings {
    /** Name of the test object. */
    private String name = "";

    /** Label of the test object. */
    private String label = "";

    /** TestObject kind. */
    private int kind = -1;

    /** Start timestamp. */
    private long startTime = -1L;

    /** End timestamp. */
    private long endTime = -1L;

    /** Start timestamp offset. */
    private long startDelta = -1L;

    /** End timestamp offset. */
    private long endDelta = -1L;

    // Start and end values given at construction
    private long initialStart = -1L;
    private long initialEnd = -1L;

    /** Uptime, as a delta, in milliseconds */
    private long appUptimeDelta = 0L;

    /** Running uptime of the app, in milliseconds */
    private long totalAppUptime = 0L;

    /** Start marker given at construction. */
    private long startMarker = -1L;

    /** End marker, updated by {@link #setCheckpoint(long)}. */
    private long endMarker = -1L;

    /** Last time an app uptime delta calculation was done. */
    private long lastCheckpoint = -1L;

    /**
     * Initializes {@link #startTime} and {@link #endTime} to the values passed
     * in and sets {@link #startDelta} and {@link #endDelta} to 0.
     *
     * @param timingName
     *            a label for reporting purposes
     * @param timingLabel
     *            label of the timing
     * @param kind
     *            kind of the test object
     * @param startTime
     *            start time of the event
     * @param endTime
     *            end time of the event
     */
    TestTimings(final String timingName, final String timingLabel,
            final int kind, final long startTime, final long endTime) {
        this.name = timingName;
        this.label = timingLabel;
        this.kind = kind;
        this.startTime = startTime;
        this.endTime = endTime;
        // The deltas in setStartTime and setEndTime are always measured from these construction
        // values, not from the latest set value.
        this.initialStart = startTime;
        this.initialEnd = endTime;
        this.startDelta = 0;
        this.endDelta = 0;
    }

    /**
     * Initializes {@link #startTime} and {@link #endTime} to the values passed
     * in and sets {@link #startDelta} and {@link #endDelta} to 0.
     *
     * @param timingName
     *            a label for reporting purposes
     * @param timingLabel
     *            label of the timing
     * @param kind
     *            kind of the test object
     * @param startTime
     *            start time of the event
     * @param endTime
     *            end time of the event
     * @param notifyUptime
     *            value for {@link #startMarker}
     * @param startMarker
     *            value for {@link #endMarker}
     */
    TestTimings(final String timingName, final String timingLabel,
            final int kind, final long startTime, final long endTime,
            final long notifyUptime, final long startMarker) {
        this.name = timingName;
        this.label = timingLabel;
        this.kind = kind;
        this.startTime = startTime;
        this.endTime = endTime;
        this.startDelta = 0;
        this.endDelta = 0;
        this.initialStart = startTime;
        this.initialEnd = endTime;
        this.startMarker = notifyUptime;
        this.endMarker = startMarker;
    }

    /** @return {@link #name} */
    protected String getName() {
        return this.name;
    }

    /** @return {@link #label} */
    protected String getLabel() {
        return this.label;
    }

    /** @return {@link #kind} */
    protected int getKind() {
        return this.kind;
    }

    /** @return {@link #startTime} */
    long getStartTime() {
        return this.startTime;
    }

    /** @return {@link #endTime} */
    long getEndTime() {
        return this.endTime;
    }

    /** @return {@link #startDelta} */
    protected long getStartDelta() {
        return this.startDelta;
    }

    /** @return {@link #endDelta} */
    protected long getEndDelta() {
        return this.endDelta;
    }

    /**
     * Sets {@link #startTime} and its {@link #startDelta} from
     * {@link #initialStart}.
     *
     * @param value
     *            the time that the transfer started
     */
    void setStartTime(final long value) {
        // The alternative error code is ignored, leaving both the time and the delta unchanged.
        // Example: initialStart 1000 and value 1250 give startDelta 250; a value of 900 gives
        // delta 0 but still sets startTime to 900.
        if ( value != TUException.getAltErrorCode() ) {
            this.startDelta = value - this.initialStart;
            // Clamp start delta
            if ( startDelta < 0 ) {
                startDelta = 0;
            }

            this.startTime = value;
        }
    }

    /**
     * Sets {@link #endTime} and its {@link #endDelta} from
     * {@link #initialEnd}.
     *
     * @param value
     *            the time that the transfer ended
     */
    void setEndTime(final long value) {
        if ( value != TUException.getAltErrorCode() ) {
            // As in setStartTime: initialEnd 2000 and value 2600 give endDelta 600, and an earlier
            // value clamps the delta to 0.
            this.endDelta = value - this.initialEnd;
            // Clamp end delta
            if ( endDelta < 0 ) {
                endDelta = 0;
            }

            this.endTime = value;
        }
    }

    /**
     * Sets {@link #endMarker}.
     *
     * @param value
     *            the new end marker
     */
    void setCheckpoint(final long value) {
        this.endMarker = value;
    }

    /**
     * Calculates uptime and updates the relevant values.
     *
     */
    void updateApplicationUptimeDelta(RegisteredApp appSettings, final long appFirstEntryTime, final boolean doIt) {
        // Uptime is not calculated above API level 25
        if ( Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1 ) {
            // On these levels lastCheckpoint is left untouched, and the delta holds the error code
            // rather than a duration.
            this.appUptimeDelta = TUException.getAltErrorCode();
        } else {
            long uptime = SystemClock.elapsedRealtime();

            if ( doIt && appSettings != null ) {
                try {
                    final ProcStat procStat = appSettings.getProcStat();
                    long startTime = 0;

                    // procStat can be null here
                    if ( procStat != null ) {
                        // Integer division drops the remainder before scaling: 12345 becomes 123,
                        // then 123000.
                        startTime = (procStat.getStartTime() / 100) * 1000;
                    }

                    // Clamp the start time to the app's first entry time.
                    if (startTime < appFirstEntryTime) {
                        startTime = appFirstEntryTime;
                    }

                    // If this is not the first calculation of this timings,
                    // previous uptime is used instead.
                    if ( lastCheckpoint != -1 && startTime <= lastCheckpoint ) {
                        startTime = lastCheckpoint;
                    }

                    final long diff2 = uptime - startTime;

                    final long diff;
                    // A negative gap is clamped to zero and logged, so the accumulated delta never
                    // decreases.
                    if ( diff2 < 0 ) {
                        diff = 0;
                        LoggerRegistry.logToSink(LogLevel.WARNING.minCode, "TUApplicationObject",
                                "Diff2 is negative: " + String.valueOf(diff2), null);
                    } else {
                        diff = diff2;
                    }

                    // Each call adds the time from the latest of process start, first entry and
                    // last checkpoint up to now.
                    this.appUptimeDelta += diff;
                } catch ( final Exception e ) {
                    LoggerRegistry.logToSink(LogLevel.WARNING.minCode, "TUApplicationObject",
                            "updateApplicationUptimeDelta error likely while obtaining app startTime.",
                            e);
                }
            }

            // The checkpoint moves even when doIt is false or the calculation failed, so that
            // interval is never counted. Example: a checkpoint at 5000, a skipped call at 8000 and
            // a call at 10000 add only 2000.
            this.lastCheckpoint = uptime;
        }
    }

    /**
     * Adds the time since the latest of process start, first entry and lastCheckpoint to
     * totalAppUptime. It reads lastCheckpoint but never sets it.
     */
    void updateTotalAppUptime(RegisteredApp appSettings, final long appFirstEntryTime) {
        // Uptime is not calculated above API level 25
        if ( Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1 ) {
            // This overwrites any total accumulated so far.
            this.totalAppUptime = TUException.getAltErrorCode();
        } else {
            if ( appSettings != null ) {
                try {
                    final ProcStat procStat = appSettings.getProcStat();
                    long startTime = 0;

                    // procStat can be null here
                    if ( procStat != null ) {
                        startTime = (procStat.getStartTime() / 100) * 1000;
                    }

                    // Clamp the start time to the app's first entry time.
                    if (startTime < appFirstEntryTime) {
                        startTime = appFirstEntryTime;
                    }

                    // If a previous checkpoint is set and not earlier than
                    // the start time, it is used instead.
                    if ( lastCheckpoint != -1 && startTime <= lastCheckpoint ) {
                        startTime = lastCheckpoint;
                    }

                    // The clock is read here on its own, separately from the one read in
                    // updateApplicationUptimeDelta.
                    final long diff2 = SystemClock.elapsedRealtime() - startTime;

                    final long diff;
                    if ( diff2 < 0 ) {
                        diff = 0;
                        LoggerRegistry.logToSink(LogLevel.WARNING.minCode, "TUApplicationObject",
                                "Diff1 is negative: " + String.valueOf(diff2), null);
                    } else {
                        diff = diff2;
                    }

                    this.totalAppUptime = diff + this.totalAppUptime;
                } catch ( final Exception e ) {
                    LoggerRegistry.logToSink(LogLevel.WARNING.minCode, "TUApplicationObject",
                            "updateTotalAppUptime error likely while obtaining app startTime.",
                            e);
                }
            }
        }
    }

    /** Sets {@link #startDelta} and {@link #endDelta} to the alternative error code. */
    protected void resetDeltas() {
        // A later setStartTime or setEndTime with a real value replaces these error codes.
        this.startDelta = TUException.getAltErrorCode();
        this.endDelta = TUException.getAltErrorCode();
    }

    /** @return {@link #startTime} */
    protected long getInitialStart() {
        // This returns the current startTime, which equals the construction value only until
        // setStartTime changes it.
        return this.startTime;
    }

    /** @return {@link #endTime} */
    protected long getInitialEnd() {
        return this.endTime;
    }

    /** @return {@link #appUptimeDelta} */
    protected long getAppUptimeDelta() {
        return this.appUptimeDelta;
    }

    /** @return {@link #totalAppUptime} */
    protected long getTotalAppUptime() {
        return this.totalAppUptime;
    }

    /** @return {@link #startMarker} */
    protected long getStartMarker() {
        return this.startMarker;
    }

    /** @return {@link #endMarker} */
    protected long getEndMarker() {
        return this.endMarker;
    }
}
