/*
 * Stand-in for MPAndroidChart's AxisBase (com.github.mikephil.charting, v3.0.x API), which no
 * registry here serves: the axis settings the app sets, stored for the stand-in chart to draw by.
 */
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.formatter.IAxisValueFormatter;

/**
 * Stores each axis setting unchanged; unlike the library's AxisBase, it extends no ComponentBase.
 */
public abstract class AxisBase {
    private boolean drawAxisLine = true;
    private boolean drawGridLines = true;
    private float granularity = 1f;
    private float axisMinimum;
    private float axisMaximum;
    private boolean customAxisMinimum;
    private boolean customAxisMaximum;
    private int labelCount = 6;
    private IAxisValueFormatter valueFormatter;
    private boolean centerAxisLabels;

    public void setDrawAxisLine(boolean enabled) {
        drawAxisLine = enabled;
    }

    public boolean isDrawAxisLineEnabled() {
        return drawAxisLine;
    }

    public void setDrawGridLines(boolean enabled) {
        drawGridLines = enabled;
    }

    public boolean isDrawGridLinesEnabled() {
        return drawGridLines;
    }

    public void setGranularity(float granularity) {
        this.granularity = granularity;
    }

    public float getGranularity() {
        return granularity;
    }

    public void setAxisMinimum(float min) {
        axisMinimum = min;
        customAxisMinimum = true;
    }

    public void setAxisMaximum(float max) {
        axisMaximum = max;
        customAxisMaximum = true;
    }

    public boolean isAxisMinCustom() {
        return customAxisMinimum;
    }

    public boolean isAxisMaxCustom() {
        return customAxisMaximum;
    }

    public float getAxisMinimum() {
        return axisMinimum;
    }

    public float getAxisMaximum() {
        return axisMaximum;
    }

    public void setLabelCount(int count) {
        // No clamping here; the library keeps the label count within 2 to 25.
        labelCount = count;
    }

    public int getLabelCount() {
        return labelCount;
    }

    public void setValueFormatter(IAxisValueFormatter formatter) {
        valueFormatter = formatter;
    }

    /** The formatter set, or null when the axis shows its plain numbers. */
    public IAxisValueFormatter getValueFormatter() {
        // Null here when unset, whereas the library then builds a default formatter.
        return valueFormatter;
    }

    public void setCenterAxisLabels(boolean enabled) {
        centerAxisLabels = enabled;
    }

    public boolean isCenterAxisLabelsEnabled() {
        return centerAxisLabels;
    }
}
