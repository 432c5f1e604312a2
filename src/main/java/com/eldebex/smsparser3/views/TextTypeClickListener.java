/*
 * Click handler that switches the owning ValueTypeView to ValueType.TEXT through setValueType.
 */
package com.eldebex.smsparser3.views;

import android.view.View;

import com.eldebex.smsparser.api.types.ValueType;

final class TextTypeClickListener implements View.OnClickListener {
    private final ValueTypeView view;

    TextTypeClickListener(ValueTypeView view) {
        this.view = view;
    }

    @Override
    public final void onClick(View v) {
        view.setValueType(ValueType.TEXT);
    }
}
