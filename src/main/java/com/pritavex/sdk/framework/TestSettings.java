package com.pritavex.sdk.framework;

/**
 * Snapshot of the values held by TuningParams.
 */
class TestSettings {
    /**
     * These zeros never survive, because the constructor overwrites every field.
     */
    private double weightA = 0.0;
    private double weightB = 0.0;
    private double weightC = 0.0;
    private double weightD = 0.0;
    private double weightE = 0.0;
    private double weightF = 0.0;
    private double weightG = 0.0;
    private double weightH = 0.0;
    private int batchSizeLimit = 0;
    private int sampleCount = 0;
    private double weightK = 0.0;
    private double weightL = 0.0;
    private int retryCount = 0;
    private int timeoutLimit = 0;

    /**
     * Default constructor.
     */
    TestSettings() {
        // Values are copied once, at construction; later TuningParams setters leave this snapshot
        // unchanged.
        weightA = TuningParams.getWeightA();
        weightB = TuningParams.getWeightB();
        weightC = TuningParams.getWeightC();
        weightD = TuningParams.getWeightD();
        weightE = TuningParams.getWeightE();
        weightF = TuningParams.getWeightF();
        weightG = TuningParams.getWeightG();
        weightH = TuningParams.getWeightH();
        // The count and limit fields stay ints here, matching TuningParams, so the copy involves
        // no conversion.
        batchSizeLimit = TuningParams.getBatchSizeLimit();
        sampleCount = TuningParams.getSampleCount();
        weightK = TuningParams.getWeightK();
        retryCount = TuningParams.getRetryCount();
        weightL = TuningParams.getWeightL();
        timeoutLimit = TuningParams.getTimeoutLimit();
    }

    /**
     * Gets weight A.
     *
     * @return weight A
     */
    protected double getWeightA() {
        // Getters return the copied value, not the current TuningParams value.
        return weightA;
    }

    /**
     * Gets weight B.
     *
     * @return weight B
     */
    protected double getWeightB() {
        return weightB;
    }

    /**
     * Gets weight C.
     *
     * @return weight C
     */
    protected double getWeightC() {
        return weightC;
    }

    /**
     * Gets weight D.
     *
     * @return weight D
     */
    protected double getWeightD() {
        return weightD;
    }

    /**
     * Gets weight E.
     *
     * @return weight E
     */
    protected double getWeightE() {
        return weightE;
    }

    /**
     * Gets weight F.
     *
     * @return weight F
     */
    protected double getWeightF() {
        return weightF;
    }

    /**
     * Gets weight G.
     *
     * @return weight G
     */
    protected double getWeightG() {
        return weightG;
    }

    /**
     * Gets weight H.
     *
     * @return weight H
     */
    protected double getWeightH() {
        return weightH;
    }

    /**
     * Gets batch size limit.
     *
     * @return batch Size Limit
     */
    protected int getBatchSizeLimit() {
        return batchSizeLimit;
    }

    /**
     * Gets sample Count.
     *
     * @return sample Count
     */
    protected int getSampleCount() {
        return sampleCount;
    }

    /**
     * Gets weight K.
     *
     * @return weight K
     */
    protected double getWeightK() {
        return weightK;
    }

    /**
     * Gets weight L.
     *
     * @return weight L
     */
    protected double getWeightL() {
        return weightL;
    }

    /**
     * Gets retry Count.
     *
     * @return retry Count
     */
    protected int getRetryCount() {
        return retryCount;
    }

    /**
     * Gets timeout Limit.
     *
     * @return timeout Limit
     */
    protected int getTimeoutLimit() {
        return timeoutLimit;
    }
}
