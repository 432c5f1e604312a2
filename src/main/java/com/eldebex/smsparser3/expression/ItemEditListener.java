/*
 * Click listener bound to one operand; when its view is tapped it hands that operand to the
 * builder's applyEntity with the edit flag set to true.
 */
package com.eldebex.smsparser3.expression;

import android.view.View;

import com.eldebex.smsparser3.model2.ExpressionOperand;

final class ItemEditListener implements View.OnClickListener {

    private final ExpressionViewBuilder adapter;
    private final ExpressionOperand item;

    ItemEditListener(ExpressionViewBuilder adapter, ExpressionOperand item) {
        this.adapter = adapter;
        this.item = item;
    }

    @Override
    public void onClick(View v) {
        adapter.applyEntity(item, true);
    }

}
