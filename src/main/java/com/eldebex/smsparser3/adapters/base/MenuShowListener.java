/*
 * Opens a prebuilt PopupMenu when its view is clicked; BaseListAdapter sets one on each row's menu
 * button.
 */
package com.eldebex.smsparser3.adapters.base;

import android.view.View;
import android.widget.PopupMenu;

final class MenuShowListener implements View.OnClickListener {
    private final PopupMenu menu;

    MenuShowListener(PopupMenu menu) {
        this.menu = menu;
    }

    @Override
    public final void onClick(View view) {
        menu.show();
    }
}
