/*
 * Inflates layoutId with no parent into contentView, then calls bindViews, so subclasses must set
 * layoutId before calling inflateLayout.
 */
package com.eldebex.smsparser3.dialogs;

import android.view.LayoutInflater;

public abstract class BaseInputDialog extends BaseDialogFragment {
    @Override
    protected void inflateLayout(LayoutInflater inflater) {
        this.contentView = inflater.inflate(this.layoutId, null);
        this.bindViews();
    }

    protected abstract void bindViews();

    public BaseInputDialog() {
    }
}
