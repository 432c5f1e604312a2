/*
 * Relays a weekday toggle's checked change to WeekView under the one-based day index it was
 * created with; the first weekday is 1.
 */
package com.eldebex.smsparser3.views;

import android.widget.CompoundButton;

final class WeekDayCheckListener implements CompoundButton.OnCheckedChangeListener {
    private final WeekView weekView;
    private final int dayIndex;

    WeekDayCheckListener(WeekView weekView, int dayIndex) {
        this.weekView = weekView;
        this.dayIndex = dayIndex;
    }

    @Override
    public final void onCheckedChanged(CompoundButton view, boolean isChecked) {
        weekView.setDayChecked(dayIndex, isChecked);
    }
}
