/*
 * Click handler for the toolbar's back button that sends EditorAction.BACK to the toolbar's action
 * listener, with null as the widget property.
 */
package com.eldebex.smsparser3.views;

import android.view.View;

import com.eldebex.smsparser3.model.type.EditorAction;

public final class BackClickListener implements View.OnClickListener {
    private final BottomToolbar toolbar;

    public BackClickListener(BottomToolbar toolbar) {
        this.toolbar = toolbar;
    }

    @Override
    public final void onClick(View v) {
        // The listener is read at tap time, so one set after construction is used; while it is
        // null, the tap does nothing.
        if(toolbar.listener !=null)
            toolbar.listener.onAction(EditorAction.BACK, null);
    }
}
