/*
 * Runs when the user confirms deleting an active widget. It sets the deleted flag and saves the
 * widget, then hides the progress and reloads the list, so the next load puts the widget in the
 * deleted tab.
 */
package com.eldebex.smsparser3.lists;

import com.eldebex.smsparser3.dialogs.ConfirmDialog;
import com.eldebex.smsparser3.model2.Widget;

final class ActiveWidgetDeleteListener implements ConfirmDialog.ConfirmListener {
    final WidgetsFragment fragment;
    final Widget widget;

    ActiveWidgetDeleteListener(WidgetsFragment fragment, Widget widget) {
        this.fragment = fragment;
        this.widget = widget;
    }

    @Override
    public void onConfirm() {
        // An active widget is only marked as deleted
        widget.deleted = true;

        fragment.showProgress();
        fragment.viewModel.saveItem(widget,() -> {
            fragment.hideProgress();
            fragment.loadData();
        });
    }

    /**
     * Cancelling leaves the widget and the lists unchanged.
     */
    @Override
    public void onCancel() {

    }
}
