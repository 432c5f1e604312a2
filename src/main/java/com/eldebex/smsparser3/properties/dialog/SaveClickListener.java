/*
 * Forwards a done-button tap to the dialog's save, which validates and passes the built entity to
 * onSave.
 */
package com.eldebex.smsparser3.properties.dialog;

import android.view.View;

final class SaveClickListener implements View.OnClickListener {

    private final PropertiesDialog dialog;

    SaveClickListener(PropertiesDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View v) {
        dialog.save();
    }

}
