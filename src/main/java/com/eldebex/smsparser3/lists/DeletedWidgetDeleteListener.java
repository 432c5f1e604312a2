/*
 * Runs when the user confirms deleting a widget from the deleted tab. It passes the widget to the
 * view model's deleteItem, then hides the progress and reloads the widget lists.
 */
package com.eldebex.smsparser3.lists;

import com.eldebex.smsparser3.dialogs.ConfirmDialog;
import com.eldebex.smsparser3.model2.Widget;

final class DeletedWidgetDeleteListener implements ConfirmDialog.ConfirmListener {
    final WidgetsFragment fragment;
    final Widget widget;

    DeletedWidgetDeleteListener(WidgetsFragment fragment, Widget widget) {
        this.fragment = fragment;
        this.widget = widget;
    }

    @Override
    public void onConfirm() {
        widget.deleted = true;

        fragment.showProgress();
        // The callback runs after deleteItem completes, and loadData then rebuilds both tabs from
        // the loader.
        fragment.viewModel.deleteItem(widget,() -> {
            fragment.hideProgress();
            fragment.loadData();
        });
    }

    @Override
    public void onCancel() {

    }
}
