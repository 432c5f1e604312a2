/*
 * Button click handler that shows the group popup menu built in VariableListAdapter.getGroupView,
 * by calling VariableListAdapter.showPopupMenu.
 */
package com.eldebex.smsparser3.adapters;

import android.view.View;
import android.widget.PopupMenu;

final class MenuButtonClickListener implements View.OnClickListener {
    private final PopupMenu menu;

    MenuButtonClickListener(final PopupMenu menu) {
        this.menu = menu;
    }

    @Override
    public final void onClick(View v) {
        VariableListAdapter.showPopupMenu(menu);
    }
}
