/*
 * Stand-in for MPAndroidChart's BarEntry (com.github.mikephil.charting, v3.0.x API), which no
 * registry here serves: one bar, at x with the length y.
 */
package com.github.mikephil.charting.data;

public class BarEntry extends Entry {
    public BarEntry(float x, float y) {
        super(x, y);
    }
}
