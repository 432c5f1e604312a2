/*
 * Done handler for PhonePickerDialog: delegates to submit, which runs onDone and closes when
 * validation passes.
 */
package com.eldebex.smsparser3.dialogs;

import android.view.View;

final class PhonePickerDoneClick implements View.OnClickListener {
    private final PhonePickerDialog dialog;

    PhonePickerDoneClick(PhonePickerDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View v) {
        dialog.submit();
    }
}
