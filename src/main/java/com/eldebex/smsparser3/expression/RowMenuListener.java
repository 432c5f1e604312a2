/*
 * Click listener for a row's menu button that holds one operand and passes it to
 * RowAdapter.onMenuClicked, which opens that operand's property dialog.
 */
package com.eldebex.smsparser3.expression;

import android.view.View;

import com.eldebex.smsparser3.model2.ExpressionOperand;

final class RowMenuListener implements View.OnClickListener {

    private final RowAdapter adapter;
    private final ExpressionOperand item;

    RowMenuListener(RowAdapter adapter, ExpressionOperand item) {
        this.adapter = adapter;
        this.item = item;
    }

    @Override
    public void onClick(View v) {
        adapter.onMenuClicked(item);
    }

}
