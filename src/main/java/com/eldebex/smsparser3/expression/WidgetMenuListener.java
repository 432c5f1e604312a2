/*
 * Click listener for a widget cell's menu button; it keeps the operand and the button itself so
 * WidgetAdapter.showMenu can anchor a popup to that button.
 */
package com.eldebex.smsparser3.expression;

import android.view.View;
import android.widget.Button;

import com.eldebex.smsparser3.model2.ExpressionOperand;

final class WidgetMenuListener implements View.OnClickListener {

    private final WidgetAdapter adapter;
    private final ExpressionOperand item;
    private final Button button;

    WidgetMenuListener(WidgetAdapter adapter, ExpressionOperand item, Button button) {
        this.adapter = adapter;
        this.item = item;
        this.button = button;
    }

    @Override
    public void onClick(View v) {
        adapter.showMenu(item, button);
    }

}
