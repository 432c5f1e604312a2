/*
 * Done handler that forwards each click to submit on the PhoneNumberDialog given to its
 * constructor.
 */
package com.eldebex.smsparser3.dialogs;

import android.view.View;

final class PhoneDoneListener implements View.OnClickListener {
    private final PhoneNumberDialog dialog;

    PhoneDoneListener(PhoneNumberDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View v) {
        this.dialog.submit();
    }
}
