/*
 * Cancel handler that dismisses its ReplaceDialog without submit, so the operand's extension stays
 * unchanged.
 */
package com.eldebex.smsparser3.dialogs;

import android.view.View;

final class ReplaceCancelListener implements View.OnClickListener {
    private final ReplaceDialog dialog;

    ReplaceCancelListener(ReplaceDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View v) {
        this.dialog.dismiss();
    }
}
