/*
 * Cancel handler that dismisses its PhoneNumberDialog without submit, so the entity stays
 * unchanged.
 */
package com.eldebex.smsparser3.dialogs;

import android.view.View;

final class PhoneCancelListener implements View.OnClickListener {
    private final PhoneNumberDialog dialog;

    PhoneCancelListener(PhoneNumberDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View v) {
        this.dialog.dismiss();
    }
}
