/*
 * Supplies x-axis label text for the bar chart by passing each axis value to
 * BarChartFragment.labelFor over one fixed DateRange, so the labels always match the data they
 * were built with.
 */
package com.eldebex.smsparser3.chart;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.eldebex.smsparser3.util.StatisticsCalculator;

final class ChartAxisFormatter implements IAxisValueFormatter{
    private final StatisticsCalculator.DateRange data;
    ChartAxisFormatter(StatisticsCalculator.DateRange d){
        data=d;
    }
    @Override
    public final String getFormattedValue(float value, AxisBase axis){
        return BarChartFragment.labelFor(data,value);
    }
}
