/*
 * Forwards a delete-button tap to the dialog's delete, which validates, builds the entity and
 * notifies the listener.
 */
package com.eldebex.smsparser3.properties.dialog;

import android.view.View;

final class DeleteClickListener implements View.OnClickListener {

    private final PropertiesDialog dialog;

    DeleteClickListener(PropertiesDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View v) {
        dialog.delete();
    }

}
