/*
 * Click listener for a task cell's menu button; it keeps the operand it was built for and passes
 * it to TaskAdapter.onMenuClicked, which opens the delay dialog.
 */
package com.eldebex.smsparser3.expression;

import android.view.View;

import com.eldebex.smsparser3.model2.ExpressionOperand;

final class TaskMenuListener implements View.OnClickListener {

    private final TaskAdapter adapter;
    private final ExpressionOperand item;

    TaskMenuListener(TaskAdapter adapter, ExpressionOperand item) {
        this.adapter = adapter;
        this.item = item;
    }

    @Override
    public void onClick(View v) {
        adapter.onMenuClicked(item);
    }

}
