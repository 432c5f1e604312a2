/*
 * Cancel handler that dismisses its TextDialog without submit, so no text reaches the listener.
 */
package com.eldebex.smsparser3.dialogs;

import android.view.View;

final class TextCancelListener implements View.OnClickListener {
    private final TextDialog dialog;

    TextCancelListener(TextDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View v) {
        this.dialog.dismiss();
    }
}
