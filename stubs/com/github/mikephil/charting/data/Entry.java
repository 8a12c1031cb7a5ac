/*
 * Stand-in for MPAndroidChart's Entry (not served by Maven Central): one value of a chart.
 */
package com.github.mikephil.charting.data;

public class Entry {
    private final float value;

    public Entry(float value) {
        this.value = value;
    }

    public float getValue() {
        return value;
    }
}
