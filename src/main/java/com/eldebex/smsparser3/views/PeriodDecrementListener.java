/*
 * Lowers the picker's period by one on each tap and notifies the picker.
 */
package com.eldebex.smsparser3.views;

import android.support.v4.content.ContextCompat;
import android.view.View;

import com.eldebex.smsparser3.R;

final class PeriodDecrementListener implements View.OnClickListener {
    private final StatisticPeriodPickerView picker;

    PeriodDecrementListener(StatisticPeriodPickerView picker) {
        this.picker = picker;
    }

    @Override
    public final void onClick(View v) {
        // The period never goes below 0: a tap at 0 changes nothing and sends no notification.
        if(picker.period>0) {
            picker.period--;
            // Reaching 0 grays the right button text; PeriodIncrementListener restores the theme
            // color.
            if(picker.period==0)
                picker.rightButton.setTextColor(ContextCompat.getColor(picker.context, R.color.gray));
            picker.notifyPeriodChanged();
        }
    }
}
