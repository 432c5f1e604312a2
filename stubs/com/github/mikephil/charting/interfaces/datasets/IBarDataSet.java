/*
 * Stand-in for MPAndroidChart's IBarDataSet (com.github.mikephil.charting, v3.0.x API), which no
 * registry here serves: what the stand-in chart reads of a data set to draw it.
 */
package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.data.BarEntry;

public interface IBarDataSet {
    String getLabel();

    int getColor();

    int getEntryCount();

    BarEntry getEntryForIndex(int index);
}
