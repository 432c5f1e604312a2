/*
 * Starts a backup of one parser from the parser tab. With the write-storage permission reported
 * and a valid caption, it takes the adapter's selected row and builds a ParserRequest from the
 * caption, that parser's uuid and the histories checkbox. It then calls
 * BackupViewModel.backupParser and goes home when that finishes; with no row selected it shows a
 * toast instead.
 */
package com.eldebex.smsparser3.backup2;

import android.Manifest;
import android.view.View;

import com.eldebex.smsparser3.R;
import com.eldebex.smsparser3.util.PermissionHelper;
import com.eldebex.smsparser3.util.ToastNotifier;
import com.eldebex.smsparser3.viewModels.BackupViewModel;

final class BackupParserClickListener implements View.OnClickListener {

    private final BackupParserFragment fragment;

    BackupParserClickListener(BackupParserFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View v) {
        final BackupParserFragment fragment = this.fragment;
        if (PermissionHelper.getInstance().requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, fragment)) {
            if (fragment.captionField.validate()) {
                // Before the first load the adapter is null and counts as no selection, so parsers
                // is never indexed.
                int selectedPosition = fragment.parserAdapter == null
                        ? -1 : fragment.parserAdapter.selectedPosition;
                if (selectedPosition >= 0) {
                    BackupViewModel.ParserRequest options = new BackupViewModel.ParserRequest();
                    options.parserName = fragment.captionField.getText().toString();
                    options.parserId = fragment.parsers.get(selectedPosition).getUuid();
                    options.withHistory = fragment.historiesCheckBox.isChecked();

                    BackupViewModel.backupParser(options, () -> {
                        fragment.onHomePressed();
                    });
                } else {
                    ToastNotifier.getInstance().showResourceMessage(R.string.message_parser_not_selected);
                }
            }
        }

    }
}
