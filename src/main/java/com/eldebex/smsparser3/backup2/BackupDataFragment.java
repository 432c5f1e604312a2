/*
 * Shows the full-data backup tab. onCreateView inflates the layout, stores the six section
 * checkboxes and the caption field in package-private fields that BackupClickListener reads on
 * click, and wires the button and the parsers checkbox. Histories can be chosen only alongside
 * parsers, and updateHistoriesEnabled keeps that rule on every parsers change and once at
 * creation.
 */
package com.eldebex.smsparser3.backup2;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import com.eldebex.smsparser3.R;
import com.eldebex.smsparser3.views.RequiredEditTextView;

public final class BackupDataFragment extends BaseBackupFragment {
	public BackupDataFragment(){
		// Made in the constructor, so the same listener is attached every time the view is
		// recreated.
		backupClickListener = new BackupClickListener(this);
	}

	CheckBox parsersCheckBox;
	CheckBox historiesCheckBox;
	CheckBox profilesCheckBox;
	CheckBox statisticCheckBox;
	CheckBox widgetsCheckBox;
	CheckBox settingsCheckBox;

	RequiredEditTextView captionField;
	
	private View.OnClickListener backupClickListener;

	final void updateHistoriesEnabled() {
		if (parsersCheckBox.isChecked()) {
			historiesCheckBox.setEnabled(true);
		} else {
			// Unchecking as well as disabling means a backup never includes histories without
			// parsers.
			historiesCheckBox.setEnabled(false);
			historiesCheckBox.setChecked(false);
		}
	}

	@Override
	public final View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.tab_backup_data, container, false);
		parsersCheckBox = (CheckBox)view.findViewById(R.id.checkBoxBackupParsers);
		historiesCheckBox = (CheckBox)view.findViewById(R.id.checkBoxBackupParserHistories);
		profilesCheckBox = (CheckBox)view.findViewById(R.id.checkBoxBackupProfiles);
		statisticCheckBox = (CheckBox)view.findViewById(R.id.checkBoxBackupStatistic);
		widgetsCheckBox = (CheckBox)view.findViewById(R.id.checkBoxBackupWidgets);
		settingsCheckBox = (CheckBox)view.findViewById(R.id.checkBoxBackupSettings);

		captionField = (RequiredEditTextView) view.findViewById(R.id.editTextCaption);

		view.findViewById(R.id.buttonBackupData).setOnClickListener(backupClickListener);

		parsersCheckBox.setOnCheckedChangeListener(new ParserCheckedListener(this));

		updateHistoriesEnabled();

		return view;
	}
}
