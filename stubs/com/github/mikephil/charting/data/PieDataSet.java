/*
 * Stand-in for MPAndroidChart's PieDataSet (not served by Maven Central): the slices with their
 * colours, the space between slices and how far a highlighted slice moves out.
 */
package com.github.mikephil.charting.data;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.List;

public class PieDataSet {
    private final List<PieEntry> values;
    private final String label;
    private List<Integer> colors = new ArrayList<>();
    private float sliceSpace, selectionShift = 18f;

    public PieDataSet(List<PieEntry> values, String label) {
        this.values = values;
        this.label = label;
    }

    public List<PieEntry> getValues() { return values; }
    public void setSliceSpace(float degrees) { sliceSpace = degrees; }
    public float getSliceSpace() { return sliceSpace; }
    public void setSelectionShift(float dp) { selectionShift = dp; }
    public float getSelectionShift() { return selectionShift; }
    public void setColors(List<Integer> colors) { this.colors = colors; }

    /** Colours repeat when there are fewer colours than slices. */
    public int getColor(int index) {
        return colors.isEmpty() ? Color.GRAY : colors.get(index % colors.size());
    }
}
