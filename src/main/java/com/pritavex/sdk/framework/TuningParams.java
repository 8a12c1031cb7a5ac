/*
 * Holds one process-wide set of static tuning values, each with a getter and a setter. The
 * TestSettings constructor reads every getter and copies the values into its own fields. A setter
 * called after that only shows up in TestSettings objects built later, so set values before
 * building the snapshot that should see them. Until a setter runs, each field keeps the default it
 * got when the class was initialised.
 */
package com.pritavex.sdk.framework;

/**
 * TuningParams holds static values that are copied into TestSettings.
 */
class TuningParams {
    /**
     * Every field starts from the same QosKeys.getDefaultValue() result. Since that value is also
     * assigned to int fields with no cast, it is an integral value, and the double fields hold it
     * widened.
     */
    private static double weightA = QosKeys.getDefaultValue();
    private static double weightB = QosKeys.getDefaultValue();
    private static double weightC = QosKeys.getDefaultValue();
    private static double weightD = QosKeys.getDefaultValue();
    private static double weightE = QosKeys.getDefaultValue();
    private static double weightF = QosKeys.getDefaultValue();
    private static double weightG = QosKeys.getDefaultValue();
    private static double weightH = QosKeys.getDefaultValue();
    /**
     * The int fields share that same starting value, so a default count or limit cannot be told
     * apart from an explicit set to the same number.
     */
    private static int batchSizeLimit = QosKeys.getDefaultValue();
    private static int sampleCount = QosKeys.getDefaultValue();
    private static double weightK = QosKeys.getDefaultValue();
    private static double weightL = QosKeys.getDefaultValue();
    private static int retryCount = QosKeys.getDefaultValue();
    private static int timeoutLimit = QosKeys.getDefaultValue();

    /**
     * Sets sample Count.
     *
     * @param sampleCount Sample Count.
     */
    static void setSampleCount(int sampleCount) {
        // Like every setter here, this stores the value as given, with no range check.
        TuningParams.sampleCount = sampleCount;
    }

    /**
     * Sets retry Count.
     *
     * @param retryCount Retry Count.
     */
    static void setRetryCount(int retryCount) {
        TuningParams.retryCount = retryCount;
    }

    /**
     * Sets weight L value.
     *
     * @param weightL weight L value.
     */
    static void setWeightL(double weightL) {
        TuningParams.weightL = weightL;
    }

    /**
     * The TestSettings constructor reads each getter like this one once.
     */
    static double getWeightA() {
        return weightA;
    }

    static void setWeightA(double weightA) {
        TuningParams.weightA = weightA;
    }

    static double getWeightB() {
        return weightB;
    }

    static void setWeightB(double weightB) {
        TuningParams.weightB = weightB;
    }

    static double getWeightC() {
        return weightC;
    }

    static void setWeightC(double weightC) {
        TuningParams.weightC = weightC;
    }

    static double getWeightD() {
        return weightD;
    }

    static void setWeightD(double weightD) {
        TuningParams.weightD = weightD;
    }

    static double getWeightE() {
        return weightE;
    }

    static void setWeightE(double weightE) {
        TuningParams.weightE = weightE;
    }

    static double getWeightF() {
        return weightF;
    }

    static void setWeightF(double weightF) {
        TuningParams.weightF = weightF;
    }

    static double getWeightG() {
        return weightG;
    }

    static void setWeightG(double weightG) {
        TuningParams.weightG = weightG;
    }

    static double getWeightH() {
        return weightH;
    }

    static void setWeightH(double weightH) {
        TuningParams.weightH = weightH;
    }

    static int getBatchSizeLimit() {
        return batchSizeLimit;
    }

    static void setBatchSizeLimit(int batchSizeLimit) {
        TuningParams.batchSizeLimit = batchSizeLimit;
    }

    static int getSampleCount() {
        return sampleCount;
    }

    static double getWeightK() {
        return weightK;
    }

    static void setWeightK(double weightK) {
        TuningParams.weightK = weightK;
    }

    static int getRetryCount() {
        return retryCount;
    }

    /**
     * This returns the value stored by setWeightL, which sits above with the other setters.
     */
    static double getWeightL() {
        return weightL;
    }

    static int getTimeoutLimit() {
        return timeoutLimit;
    }

    /**
     * A new limit reaches only TestSettings objects built after this call.
     */
    static void setTimeoutLimit(int timeoutLimit) {
        TuningParams.timeoutLimit = timeoutLimit;
    }
}
