package com.eldebex.smsparser3.history;

import android.view.MenuItem;
import android.widget.PopupMenu;

import com.eldebex.smsparser3.R;
import com.eldebex.smsparser3.async.ItemExtras;
import com.eldebex.smsparser3.model2.Variable2;
import com.eldebex.smsparser3.viewModels.HistoryViewModel;

/**
 * Handles the export popup. Each export shows a progress indicator, and the task's callback hides
 * it.
 */
final class ExportMenuListener implements PopupMenu.OnMenuItemClickListener {
    private final HistoryFragment fragment;

    ExportMenuListener(HistoryFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        HistoryFragment f = fragment;
        HistoryViewModel vm = f.viewModel;

        switch (menuItem.getItemId()) {
            case R.id.menu_export_variables:
                f.showProgress();

                // The variables export sends only the parser entity. The user chose every variable
                // shown in the tab, and DataExporter exports only the enabled ones.
                for (Variable2 variable : vm.entities) {
                    variable.enabled = true;
                }
                new HistoryViewModel.ExportTask(() -> f.hideProgress()).execute(
                    new ItemExtras(vm.entity)
                );

                break;

            case R.id.menu_export_parser:
                f.showProgress();

                // The parser export also carries the history entries
                ItemExtras item = new ItemExtras(vm.entity);
                item.setValue(R.id.tagEntities,vm.entries);

                new HistoryViewModel.ExportTask(() -> f.hideProgress()).execute(
                    item
                );

                break;
        }
        // Every click counts as handled, including ids that match no case.
        return true;
    }
}
