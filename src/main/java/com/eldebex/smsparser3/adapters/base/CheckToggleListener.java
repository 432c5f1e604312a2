/*
 * Row click handler for multi-choice lists: it flips the row's checkbox and records the new state
 * for the position captured at bind time.
 */
package com.eldebex.smsparser3.adapters.base;

import android.view.View;

import com.eldebex.smsparser3.viewholders.BaseViewHolder;

final class CheckToggleListener implements View.OnClickListener {
    private final MultiChoiceAdapter adapter;
    private final BaseViewHolder holder;
    private final int position;

    CheckToggleListener(MultiChoiceAdapter adapter, BaseViewHolder holder, int position) {
        this.adapter = adapter;
        this.holder = holder;
        this.position = position;
    }

    @Override
    public final void onClick(View view) {
        MultiChoiceAdapter adapter = this.adapter;
        BaseViewHolder holder = this.holder;
        int position = this.position;
        // Reads the current state before flipping it. The checkbox's own change listener also
        // records the same value for the same position.
        boolean checked = !holder.selectedCheckBox.isChecked();
        holder.selectedCheckBox.setChecked(checked);
        adapter.setItemChecked(checked, position);
    }
}
