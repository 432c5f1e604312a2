/*
 * Done handler that forwards each click to submit on the TextDialog given to its constructor.
 */
package com.eldebex.smsparser3.dialogs;

import android.view.View;

final class TextDoneListener implements View.OnClickListener {
    private final TextDialog dialog;

    TextDoneListener(TextDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View v) {
        this.dialog.submit();
    }
}
