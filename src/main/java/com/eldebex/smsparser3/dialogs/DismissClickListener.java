/*
 * Click handler that dismisses the NumberInputDialog it was built with and does nothing else.
 */
package com.eldebex.smsparser3.dialogs;

import android.view.View;

final class DismissClickListener implements View.OnClickListener {
    private final NumberInputDialog dialog;

    DismissClickListener(NumberInputDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View v) {
        this.dialog.dismiss();
    }
}
