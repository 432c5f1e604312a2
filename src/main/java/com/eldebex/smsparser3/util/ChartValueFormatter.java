/*
 * Formats chart value labels: each float is widened to double and passed to
 * NumberFormatter.formatNumber with a null second argument, and the other callback arguments are
 * ignored.
 */
package com.eldebex.smsparser3.util;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.IValueFormatter;
import com.github.mikephil.charting.utils.ViewPortHandler;

public final class ChartValueFormatter implements IValueFormatter {
	@Override
	public final String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) {
		return NumberFormatter.formatNumber((double) value, null);
	}
}
