/*
 * On click, builds a popup menu anchored at the number format view with one item per formats
 * entry, and routes the pick to DecimalFormatItemListener.
 */
package com.eldebex.smsparser3.views;

import android.view.Menu;
import android.view.View;
import android.widget.PopupMenu;

final class DecimalFormatMenuOpener implements View.OnClickListener {
    private final ValueTypeFormatView view;

    DecimalFormatMenuOpener(ValueTypeFormatView view) {
        this.view = view;
    }

    @Override
    public final void onClick(View v) {
        PopupMenu popupMenu = new PopupMenu(view.context, view.numberFormatView);
        int i = 0;
        for(String format : view.formats) {
            // The item id is the array index, which DecimalFormatItemListener uses to look the
            // format up again.
            popupMenu.getMenu().add(Menu.NONE, i, 0, format);
            ++i;
        }
        popupMenu.setOnMenuItemClickListener(new DecimalFormatItemListener(view));
        popupMenu.show();
    }
}
