/*
 * Cancel handler for PhonePickerDialog: closes the dialog without running onDone, so no choice is
 * acted on.
 */
package com.eldebex.smsparser3.dialogs;

import android.view.View;

final class PhonePickerCancelClick implements View.OnClickListener {
    private final PhonePickerDialog dialog;

    PhonePickerCancelClick(PhonePickerDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View v) {
        dialog.dismiss();
    }
}
