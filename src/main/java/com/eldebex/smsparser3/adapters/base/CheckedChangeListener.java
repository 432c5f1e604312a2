/*
 * Records a checkbox change in the multi-choice adapter for the position captured when the row was
 * bound.
 */
package com.eldebex.smsparser3.adapters.base;

import android.widget.CompoundButton;

final class CheckedChangeListener implements CompoundButton.OnCheckedChangeListener {
    private final MultiChoiceAdapter adapter;
    private final int position;

    CheckedChangeListener(MultiChoiceAdapter adapter, int position) {
        this.adapter = adapter;
        this.position = position;
    }

    @Override
    public final void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
        adapter.setItemChecked(checked, position);
    }
}
