/*
 * Done handler that forwards each click to submit on the ColorPickerDialog given to its
 * constructor.
 */
package com.eldebex.smsparser3.dialogs;

import android.view.View;

final class ColorDoneListener implements View.OnClickListener {
    private final ColorPickerDialog dialog;

    ColorDoneListener(ColorPickerDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View v) {
        this.dialog.submit();
    }
}
