/*
 * Handles the popup menu of a row in the deleted widgets tab. Undo clears the deleted flag and
 * saves the widget, then refreshes through refreshWidgets. Delete asks for confirmation first and
 * then hands the widget to DeletedWidgetDeleteListener.
 */
package com.eldebex.smsparser3.lists;

import android.view.MenuItem;
import android.widget.PopupMenu;

import com.eldebex.smsparser3.R;
import com.eldebex.smsparser3.dialogs.ConfirmDialog;
import com.eldebex.smsparser3.model2.Widget;
import com.eldebex.smsparser3.viewModels.MainViewModel;

final class DeletedWidgetMenuListener implements PopupMenu.OnMenuItemClickListener {
    private final WidgetsFragment fragment;
    private final Widget widget;

    DeletedWidgetMenuListener(WidgetsFragment fragment, Widget widget) {
        this.fragment = fragment;
        this.widget = widget;
    }

    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        WidgetsFragment f = fragment;
        Widget w = widget;

        switch (menuItem.getItemId()) {
            case R.id.menu_undo:
                // The flag is cleared before saving, so the next load sorts the widget into the
                // active list.
                w.deleted = false;
                f.showProgress();
                // refreshWidgets hides the progress shown on the line above and then reloads both
                // tabs.
                MainViewModel.saveItem(w,() -> f.refreshWidgets());
                return true;

            case R.id.menu_delete:
                // Same confirmation dialog as in the active tab, but its confirm step deletes the
                // widget through the view model instead of only flagging it.
                ConfirmDialog dialog = ConfirmDialog.newInstance((String) null);
                dialog.listener = new DeletedWidgetDeleteListener(f,w);
                dialog.showDialog(f.getActivity());

                return true;
        }

        // Unknown items return false so the popup treats them as unhandled.
        return false;
    }
}
