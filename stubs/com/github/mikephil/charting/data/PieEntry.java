/*
 * Stand-in for MPAndroidChart's PieEntry (not served by Maven Central): one slice value.
 */
package com.github.mikephil.charting.data;

public class PieEntry extends Entry {
    public PieEntry(float value) {
        super(value);
    }
}
