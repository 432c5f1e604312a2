/*
 * Stand-in for MPAndroidChart's IAxisValueFormatter (com.github.mikephil.charting, v3.0.x API),
 * which no registry here serves: the text of an axis label.
 */
package com.github.mikephil.charting.formatter;

import com.github.mikephil.charting.components.AxisBase;

public interface IAxisValueFormatter {
    String getFormattedValue(float value, AxisBase axis);
}
