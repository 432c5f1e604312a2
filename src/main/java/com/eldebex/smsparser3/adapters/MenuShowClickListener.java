/*
 * Button click handler for child rows that shows the popup menu built in
 * VariableListAdapter.getChildView, by calling VariableListAdapter.showPopupMenuFromButton.
 */
package com.eldebex.smsparser3.adapters;

import android.view.View;
import android.widget.PopupMenu;

final class MenuShowClickListener implements View.OnClickListener {
    private final PopupMenu popup;

    MenuShowClickListener(final PopupMenu popup) {
        this.popup = popup;
    }

    @Override
    public final void onClick(View v) {
        VariableListAdapter.showPopupMenuFromButton(popup);
    }
}
