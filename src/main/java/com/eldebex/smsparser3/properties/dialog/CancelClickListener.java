/*
 * Closes the properties dialog on a cancel tap; no listener method is called, so the edited copy
 * is simply dropped.
 */
package com.eldebex.smsparser3.properties.dialog;

import android.view.View;

final class CancelClickListener implements View.OnClickListener {

    private final PropertiesDialog dialog;

    CancelClickListener(PropertiesDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View v) {
        dialog.dismiss();
    }

}
