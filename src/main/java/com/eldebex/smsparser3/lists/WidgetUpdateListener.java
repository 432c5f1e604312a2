/*
 * Receives widgets resolved by MainViewModel.resolveItems and puts each one in place of the entry
 * with the same uuid, in the matching list and its adapter. It checks the active list first and
 * looks at the deleted list only when the uuid is not active.
 */
package com.eldebex.smsparser3.lists;

import com.eldebex.smsparser3.model2.Widget;
import com.eldebex.smsparser3.viewModels.MainViewModel;

final class WidgetUpdateListener implements MainViewModel.ItemListener {
    private final WidgetsFragment fragment;

    WidgetUpdateListener(WidgetsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onResolved(Widget widget) {
        WidgetsFragment f = fragment;

        int index = -1;

        // Look for the widget among the active ones first, then among the deleted ones
        for(int j=0;j<f.activeWidgets.size();j++) {
            if(f.activeWidgets.get(j).getUuid().equals(widget.getUuid())) {
                index = j;
                break;
            }
        }

        // The early return means a widget found among the active ones never also replaces a
        // deleted entry.
        if(index >= 0) {
            f.activeWidgets.set(index,widget);
            f.activeAdapter.replaceItem(widget);

            return;
        }

        for(int j=0;j<f.deletedWidgets.size();j++) {
            if(f.deletedWidgets.get(j).getUuid().equals(widget.getUuid())) {
                index = j;
                break;
            }
        }

        // When neither list holds the uuid, nothing changes.
        if(index >= 0) {
            f.deletedWidgets.set(index,widget);
            f.deletedAdapter.replaceItem(widget);
        }
    }
}
