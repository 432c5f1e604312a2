/*
 * Done handler that forwards each click to submit on the ReplaceDialog given to its constructor.
 */
package com.eldebex.smsparser3.dialogs;

import android.view.View;

final class ReplaceDoneListener implements View.OnClickListener {
    private final ReplaceDialog dialog;

    ReplaceDoneListener(ReplaceDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View v) {
        this.dialog.submit();
    }
}
