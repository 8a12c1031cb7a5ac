/*
 * Holds one read-only set of measurement values. Only the two constructors write the fields, and
 * getters read them, with no setters. Every numeric field starts at the default error code and
 * each ranges text at "[,]", so a value that is never passed in keeps that placeholder. The
 * shorter constructor fills only the mode, timing, delay, duration, level, code and summary
 * values, and it sets the two sample fields to the alternative error code. The longer constructor
 * sets every field.
 */
package com.pritavex.sdk.framework;

/**
 * @exclude
 */

class MetricsSnapshot {

    private boolean enabled = false;
    private long startTimeMs = TUException.getDefaultErrorCode();
    private long endTimeMs = TUException.getDefaultErrorCode();

    private boolean paused = false;
    private long minDelayMs = TUException.getDefaultErrorCode();
    private long maxDelayMs = TUException.getDefaultErrorCode();
    private long retryDelayMs = TUException.getDefaultErrorCode();
    private long timeoutMs = TUException.getDefaultErrorCode();

    private int mode = TUException.getDefaultErrorCode();

    private long sampleCount = TUException.getDefaultErrorCode();
    private long sampleTotal = TUException.getDefaultErrorCode();
    private int level = TUException.getDefaultErrorCode();

    /**
     * The weights, thresholds and ratio are doubles initialised from the integer default error
     * code, so they hold the same number in double form.
     */
    private double weightA = TUException.getDefaultErrorCode();
    private double weightB = TUException.getDefaultErrorCode();
    private double weightC = TUException.getDefaultErrorCode();
    private double weightD = TUException.getDefaultErrorCode();
    private double weightE = TUException.getDefaultErrorCode();
    private double weightF = TUException.getDefaultErrorCode();

    private long offsetA = TUException.getDefaultErrorCode();
    private long offsetB = TUException.getDefaultErrorCode();

    private double ratio = TUException.getDefaultErrorCode();

    private long limitA = TUException.getDefaultErrorCode();
    private long limitB = TUException.getDefaultErrorCode();

    private double thresholdA = TUException.getDefaultErrorCode();
    private double thresholdB = TUException.getDefaultErrorCode();
    private double thresholdC = TUException.getDefaultErrorCode();

    /**
     * Each ranges text keeps this empty pair unless the longer constructor supplies one.
     */
    private String rangesA = "[,]";
    private String rangesB = "[,]";
    private String rangesC = "[,]";

    private int codeA = TUException.getDefaultErrorCode();
    private int codeB = TUException.getDefaultErrorCode();
    private int codeC = TUException.getDefaultErrorCode();
    private int codeD = TUException.getDefaultErrorCode();
    private int codeE = TUException.getDefaultErrorCode();
    private int codeF = TUException.getDefaultErrorCode();
    private int codeG = TUException.getDefaultErrorCode();

    /**
     * Default summary: the default error code five times in a bracketed, comma-separated list.
     * Both constructors overwrite it with their summary argument, stored as given, including null.
     */
    private String summary = "[" + TUException.getDefaultErrorCode() +
            "," + TUException.getDefaultErrorCode() +
            "," + TUException.getDefaultErrorCode() +
            "," + TUException.getDefaultErrorCode() +
            "," + TUException.getDefaultErrorCode() + "]";

    /**
     * The weight, offset, ratio, limit, threshold and ranges fields keep their field defaults
     * here.
     */
    MetricsSnapshot( int mode, boolean enabled, long timeStart, long timeEnd, boolean paused,
                     long minDelay, long maxDelay, long retryDelay,
                     long meaureDuration, int measureLevel,
                     int codeA, int codeB, int codeC, int codeD, int codeE, int codeF, int codeG,
                     String summary ) {
        this.summary = summary;
        this.mode = mode;
        this.enabled = enabled;
        this.startTimeMs = timeStart;
        this.endTimeMs = timeEnd;
        this.paused = paused;
        this.minDelayMs = minDelay;
        this.maxDelayMs = maxDelay;
        this.retryDelayMs = retryDelay;
        // The duration argument is stored as timeoutMs.
        this.timeoutMs = meaureDuration;
        this.level = measureLevel;

        // As a result, getSampleCount and getSampleTotal return the alternative error code, not
        // the default one, for snapshots built here.
        this.sampleCount = TUException.getAltErrorCode();
        this.sampleTotal = TUException.getAltErrorCode();
        this.codeA = codeA;
        this.codeB = codeB;
        this.codeC = codeC;
        this.codeD = codeD;
        this.codeE = codeE;
        this.codeF = codeF;
        this.codeG = codeG;
    }


    /**
     * Arguments are taken by position and many share a type, so swapping two neighbouring longs or
     * doubles still compiles and stores them in the wrong fields.
     */
    MetricsSnapshot( int mode, boolean enabled, long timeStart, long timeEnd, boolean paused,
                     long minDelay, long maxDelay, long retryDelay,
                     long meaureDuration, long sampleCount, long sampleTotal, int measureLevel,
                     double weightA, double weightB, double weightC, double weightD, double weightE, double weightF,
                     long offsetA, long offsetB, double ratio, long limitA, long limitB,
                     double thresholdA, double thresholdB, double thresholdC,
                     String rangesA, String rangesB, String rangesC, int codeA, int codeB, int codeC,
                     int codeD, int codeE, int codeF, int codeG, String summary ) {
        this.summary = summary;
        this.mode = mode;
        this.enabled = enabled;
        this.startTimeMs = timeStart;
        this.endTimeMs = timeEnd;
        this.paused = paused;
        this.minDelayMs = minDelay;
        this.maxDelayMs = maxDelay;
        this.retryDelayMs = retryDelay;
        this.timeoutMs = meaureDuration;
        this.sampleCount = sampleCount;
        this.sampleTotal = sampleTotal;
        this.level = measureLevel;
        this.weightA = weightA;
        this.weightB = weightB;
        this.weightC = weightC;
        this.weightD = weightD;
        this.weightE = weightE;
        this.weightF = weightF;
        this.offsetA = offsetA;
        this.offsetB = offsetB;
        this.ratio = ratio;
        this.limitA = limitA;
        this.limitB = limitB;
        this.thresholdA = thresholdA;
        this.thresholdB = thresholdB;
        this.thresholdC = thresholdC;
        this.rangesA = rangesA;
        this.rangesB = rangesB;
        this.rangesC = rangesC;
        this.codeA = codeA;
        this.codeB = codeB;
        this.codeC = codeC;
        this.codeD = codeD;
        this.codeE = codeE;
        this.codeF = codeF;
        this.codeG = codeG;
    }

    /**
     * Returns "[,]" for snapshots from the shorter constructor, as do the other two ranges
     * getters.
     */
    String getRangesA() {
        return rangesA;
    }

    String getRangesB() {
        return rangesB;
    }

    String getRangesC() {
        return rangesC;
    }

    int getMode() {
        return mode;
    }

    boolean isEnabled() {
        return enabled;
    }

    long getStartTimeMs() {
        return startTimeMs;
    }

    long getEndTimeMs() {
        return endTimeMs;
    }

    boolean isPaused() {
        return paused;
    }

    long getMinDelayMs() {
        return minDelayMs;
    }

    long getMaxDelayMs() {
        return maxDelayMs;
    }

    long getRetryDelayMs() {
        return retryDelayMs;
    }

    long getTimeoutMs() {
        return timeoutMs;
    }

    /**
     * Returns the alternative error code for snapshots from the shorter constructor, as does
     * getSampleTotal.
     */
    long getSampleCount() {
        return sampleCount;
    }

    long getSampleTotal() {
        return sampleTotal;
    }

    int getLevel() {
        return level;
    }

    /**
     * This getter and the other weight, offset, ratio, limit and threshold getters return the
     * default error code for snapshots from the shorter constructor.
     */
    double getWeightA() {
        return weightA;
    }

    double getWeightB() {
        return weightB;
    }

    double getWeightC() {
        return weightC;
    }

    double getWeightD() {
        return weightD;
    }

    double getWeightE() {
        return weightE;
    }

    double getWeightF() {
        return weightF;
    }

    long getOffsetA() {
        return offsetA;
    }

    long getOffsetB() {
        return offsetB;
    }

    double getRatio() {
        return ratio;
    }

    long getLimitA() {
        return limitA;
    }

    long getLimitB() {
        return limitB;
    }

    double getThresholdA() {
        return thresholdA;
    }

    double getThresholdB() {
        return thresholdB;
    }

    double getThresholdC() {
        return thresholdC;
    }


    protected int getCodeA() {
        return codeA;
    }

    protected int getCodeB() {
        return codeB;
    }

    protected int getCodeC() {
        return codeC;
    }

    protected int getCodeD() {
        return codeD;
    }

    protected int getCodeE() {
        return codeE;
    }

    protected int getCodeF() {
        return codeF;
    }

    protected int getCodeG() {
        return codeG;
    }

    /**
     * Returns the summary argument exactly as the constructor received it.
     */
    protected String getSummary() {
        return summary;
    }
}
