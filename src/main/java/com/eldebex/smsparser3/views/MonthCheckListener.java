package com.eldebex.smsparser3.views;

import android.widget.CompoundButton;

/**
 * Relays a month toggle's checked change to YearView under the one-based month index it was
 * created with; the first month is 1.
 */
final class MonthCheckListener implements CompoundButton.OnCheckedChangeListener {
    private final YearView yearView;
    private final int monthIndex;

    MonthCheckListener(YearView yearView, int monthIndex) {
        this.yearView = yearView;
        this.monthIndex = monthIndex;
    }

    @Override
    public final void onCheckedChanged(CompoundButton view, boolean isChecked) {
        yearView.setMonthChecked(monthIndex, isChecked);
    }
}
