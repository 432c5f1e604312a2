/*
 * Click handler that forwards each click to submit on the NumberInputDialog given to its
 * constructor.
 */
package com.eldebex.smsparser3.dialogs;

import android.view.View;

final class DoneClickListener implements View.OnClickListener {
    private final NumberInputDialog dialog;

    DoneClickListener(NumberInputDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View v) {
        this.dialog.submit();
    }
}
