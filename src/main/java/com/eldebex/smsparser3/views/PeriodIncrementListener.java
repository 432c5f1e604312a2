/*
 * Raises the picker's period by one on each tap, with no upper bound, and notifies the picker.
 */
package com.eldebex.smsparser3.views;

import android.view.View;

import com.eldebex.smsparser3.util.ThemeColors;

final class PeriodIncrementListener implements View.OnClickListener {
    private final StatisticPeriodPickerView picker;

    PeriodIncrementListener(StatisticPeriodPickerView picker) {
        this.picker = picker;
    }

    @Override
    public final void onClick(View v) {
        picker.period++;
        // Reapplied on every tap because a decrement to 0 may have grayed it.
        picker.rightButton.setTextColor(ThemeColors.getTextColorButton(picker.context));
        picker.notifyPeriodChanged();
    }
}
