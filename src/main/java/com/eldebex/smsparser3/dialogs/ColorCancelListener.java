/*
 * Cancel handler that dismisses its ColorPickerDialog without submit, so no color reaches the
 * listener.
 */
package com.eldebex.smsparser3.dialogs;

import android.view.View;

final class ColorCancelListener implements View.OnClickListener {
    private final ColorPickerDialog dialog;

    ColorCancelListener(ColorPickerDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View v) {
        this.dialog.dismiss();
    }
}
