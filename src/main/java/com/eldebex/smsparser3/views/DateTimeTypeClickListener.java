/*
 * Click handler that switches the owning ValueTypeView to ValueType.DATETIME through setValueType.
 */
package com.eldebex.smsparser3.views;

import android.view.View;

import com.eldebex.smsparser.api.types.ValueType;

final class DateTimeTypeClickListener implements View.OnClickListener {
    private final ValueTypeView view;

    DateTimeTypeClickListener(ValueTypeView view) {
        this.view = view;
    }

    @Override
    public final void onClick(View v) {
        view.setValueType(ValueType.DATETIME);
    }
}
