/*
 * Stand-in for MPAndroidChart's PieData (not served by Maven Central): the data set and how its
 * values are written on the slices.
 */
package com.github.mikephil.charting.data;

import android.graphics.Color;

import com.github.mikephil.charting.formatter.PercentFormatter;

public class PieData {
    private final PieDataSet dataSet;
    private PercentFormatter valueFormatter;
    private float valueTextSize = 13f;
    private int valueTextColor = Color.BLACK;

    public PieData(PieDataSet dataSet) {
        this.dataSet = dataSet;
    }

    public PieDataSet getDataSet() { return dataSet; }
    public void setValueFormatter(PercentFormatter f) { valueFormatter = f; }
    public PercentFormatter getValueFormatter() { return valueFormatter; }
    public void setValueTextSize(float sp) { valueTextSize = sp; }
    public float getValueTextSize() { return valueTextSize; }
    public void setValueTextColor(int color) { valueTextColor = color; }
    public int getValueTextColor() { return valueTextColor; }
}
