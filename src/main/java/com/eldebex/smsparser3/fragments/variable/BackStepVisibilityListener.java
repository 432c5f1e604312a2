/*
 * Passes the operation checkbox's new state to RowEditorFragment.updateBackStep, which shows the
 * back-step layout when checked and hides it and resets the value to 0 when unchecked.
 */
package com.eldebex.smsparser3.fragments.variable;

import android.widget.CompoundButton;

final class BackStepVisibilityListener implements CompoundButton.OnCheckedChangeListener
{
    private final RowEditorFragment row;

    BackStepVisibilityListener(RowEditorFragment row)
    {
        this.row = row;
    }

    @Override
    public void onCheckedChanged(CompoundButton operationCheckBox, boolean isChecked)
    {
        row.updateBackStep(isChecked);
    }
}
