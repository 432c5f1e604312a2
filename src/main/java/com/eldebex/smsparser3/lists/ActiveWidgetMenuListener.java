/*
 * Handles the popup menu of a row in the active widgets tab. Edit hands the widget to the
 * fragment's WidgetListener. Delete opens a confirmation dialog, and its confirm step marks the
 * widget deleted through ActiveWidgetDeleteListener.
 */
package com.eldebex.smsparser3.lists;

import android.view.MenuItem;
import android.widget.PopupMenu;

import com.eldebex.smsparser3.R;
import com.eldebex.smsparser3.dialogs.ConfirmDialog;
import com.eldebex.smsparser3.model2.Widget;

final class ActiveWidgetMenuListener implements PopupMenu.OnMenuItemClickListener {
    private final WidgetsFragment fragment;
    private final Widget widget;

    ActiveWidgetMenuListener(WidgetsFragment fragment, Widget widget) {
        this.fragment = fragment;
        this.widget = widget;
    }

    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        WidgetsFragment f = fragment;
        Widget w = widget;

        switch (menuItem.getItemId()) {
            case R.id.menu_edit:
                // listener4 is null after onDetach; the item still counts as handled, so nothing
                // else reacts to it.
                if(f.listener4 != null) {
                    f.listener4.onEditWidget(w);
                }

                return true;

            case R.id.menu_delete:
                // A null message is passed to the dialog; what text it shows then is up to
                // ConfirmDialog.
                ConfirmDialog dialog = ConfirmDialog.newInstance((String) null);
                dialog.listener = new ActiveWidgetDeleteListener(f,w);
                dialog.showDialog(f.getActivity());

                return true;
        }

        // Unknown items return false so the popup treats them as unhandled.
        return false;
    }
}
