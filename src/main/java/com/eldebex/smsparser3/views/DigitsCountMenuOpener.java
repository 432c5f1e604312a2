/*
 * On click, builds a popup menu anchored at the digits count view with one item per digits entry,
 * and routes the pick to DigitsCountItemListener.
 */
package com.eldebex.smsparser3.views;

import android.view.Menu;
import android.view.View;
import android.widget.PopupMenu;

final class DigitsCountMenuOpener implements View.OnClickListener {
    private final ValueTypeFormatView view;

    DigitsCountMenuOpener(ValueTypeFormatView view) {
        this.view = view;
    }

    @Override
    public final void onClick(View v) {
        PopupMenu popupMenu = new PopupMenu(view.context, view.digitsCountView);
        int i = 0;
        for(String d : view.digits) {
            // The item id is the array index, which DigitsCountItemListener uses to read the entry
            // back.
            popupMenu.getMenu().add(Menu.NONE, i, 0, d);
            ++i;
        }
        popupMenu.setOnMenuItemClickListener(new DigitsCountItemListener(view));
        popupMenu.show();
    }
}
