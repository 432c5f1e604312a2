/*
 * Starts a full-data backup from the data tab's button. When PermissionHelper reports the
 * write-storage permission and the caption validates, the caption text and the six checkbox states
 * go into a BackupSelection. BackupViewModel.backup receives it with a callback that returns the
 * fragment home.
 */
package com.eldebex.smsparser3.backup2;

import android.Manifest;
import android.view.View;

import com.eldebex.smsparser3.util.PermissionHelper;
import com.eldebex.smsparser3.viewModels.BackupViewModel;

final class BackupClickListener implements View.OnClickListener {

	private final BackupDataFragment fragment;

	BackupClickListener(BackupDataFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public final void onClick(View v) {
		final BackupDataFragment fragment = this.fragment;
		// A false result from the permission request ends the click with nothing saved.
		if (PermissionHelper.getInstance().requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, fragment)) {
			if (fragment.captionField.validate()) {
				BackupViewModel.BackupSelection options = new BackupViewModel.BackupSelection();
				options.fileName = fragment.captionField.getText().toString();
				options.parsers = fragment.parsersCheckBox.isChecked();
				options.histories = fragment.historiesCheckBox.isChecked();
				options.tasksAndProfiles = fragment.profilesCheckBox.isChecked();
				options.widgets = fragment.widgetsCheckBox.isChecked();
				options.statistics = fragment.statisticCheckBox.isChecked();
				options.settings = fragment.settingsCheckBox.isChecked();

				BackupViewModel.backup(options, () -> {
					fragment.onHomePressed();
				});
			}
		}
	}
}
