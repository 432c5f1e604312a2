/*
 * Stand-in for MPAndroidChart's IValueFormatter (com.github.mikephil.charting, v3.0.x API), which
 * no registry here serves: the text drawn beside each bar.
 */
package com.github.mikephil.charting.formatter;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.utils.ViewPortHandler;

public interface IValueFormatter {
    String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler);
}
