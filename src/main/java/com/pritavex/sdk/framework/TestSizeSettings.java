/*
 * Holds a label, count and duration fixed at construction from a ConnectionTypes value. The
 * constructor copies them from the TestSize constant of the same name, and the getters only read
 * them back.
 */
package com.pritavex.sdk.framework;

class TestSizeSettings {

    private String label = "";
    private int count = 0;
    private int duration = 0;

    /**
     * Each listed case reads the TestSize constant of the same name, taking label from getLabel,
     * count from getUploadBytes and duration from getDownloadBytes. For example, SMALL_TEST copies
     * TestSize.SMALL_TEST's label and its two byte figures. A null argument throws
     * NullPointerException at the switch.
     */
    protected TestSizeSettings(ConnectionTypes testSize) {
        switch (testSize) {
            case MICRO_TEST:
                label = TestSize.MICRO_TEST.getLabel();
                count = TestSize.MICRO_TEST.getUploadBytes();
                duration = TestSize.MICRO_TEST.getDownloadBytes();
                break;
            case SMALL_TEST:
                label = TestSize.SMALL_TEST.getLabel();
                count = TestSize.SMALL_TEST.getUploadBytes();
                duration = TestSize.SMALL_TEST.getDownloadBytes();
                break;
            case MEDIUM_TEST:
                label = TestSize.MEDIUM_TEST.getLabel();
                count = TestSize.MEDIUM_TEST.getUploadBytes();
                duration = TestSize.MEDIUM_TEST.getDownloadBytes();
                break;
            case MEDIUM_LARGE_TEST:
                label = TestSize.MEDIUM_LARGE_TEST.getLabel();
                count = TestSize.MEDIUM_LARGE_TEST.getUploadBytes();
                duration = TestSize.MEDIUM_LARGE_TEST.getDownloadBytes();
                break;
            case LARGE_TEST:
                label = TestSize.LARGE_TEST.getLabel();
                count = TestSize.LARGE_TEST.getUploadBytes();
                duration = TestSize.LARGE_TEST.getDownloadBytes();
                break;
            case HUGE_TEST:
                label = TestSize.HUGE_TEST.getLabel();
                count = TestSize.HUGE_TEST.getUploadBytes();
                duration = TestSize.HUGE_TEST.getDownloadBytes();
                break;
            case CONTINUOUS_TEST:
                label = TestSize.CONTINUOUS_TEST.getLabel();
                count = TestSize.CONTINUOUS_TEST.getUploadBytes();
                duration = TestSize.CONTINUOUS_TEST.getDownloadBytes();
                break;
            case MASSIVE_TEST2010:
                label = TestSize.MASSIVE_TEST2010.getLabel();
                count = TestSize.MASSIVE_TEST2010.getUploadBytes();
                duration = TestSize.MASSIVE_TEST2010.getDownloadBytes();
                break;
            case MASSIVE_TEST3015:
                label = TestSize.MASSIVE_TEST3015.getLabel();
                count = TestSize.MASSIVE_TEST3015.getUploadBytes();
                duration = TestSize.MASSIVE_TEST3015.getDownloadBytes();
                break;
            case MASSIVE_TEST5025:
                label = TestSize.MASSIVE_TEST5025.getLabel();
                count = TestSize.MASSIVE_TEST5025.getUploadBytes();
                duration = TestSize.MASSIVE_TEST5025.getDownloadBytes();
                break;
            // Any other constant keeps the initial values: an empty label and zero count and
            // duration.
            default:
                break;
        }
    }

    String getLabel() {
        return label;
    }

    /**
     * From getUploadBytes of the matching TestSize, or 0 when the type was not matched.
     */
    protected int getCount() {
        return count;
    }

    /**
     * From getDownloadBytes of the matching TestSize, or 0 when the type was not matched.
     */
    protected int getDuration() {
        return duration;
    }
}
