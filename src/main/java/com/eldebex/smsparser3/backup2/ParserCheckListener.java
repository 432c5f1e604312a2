/*
 * Ties the parser-histories checkbox to the parsers checkbox and the backup entry bound at
 * construction. It is enabled and ticked only while parsers is ticked and the entry's encrypted
 * flag is set.
 */
package com.eldebex.smsparser3.backup2;

import android.widget.CompoundButton;

import com.eldebex.smsparser3.backup.Backup;

final class ParserCheckListener implements CompoundButton.OnCheckedChangeListener
{
	private final Backup entry;

	private final RestoreFragment parserListener;

	ParserCheckListener(RestoreFragment parserListener, Backup entry)
	{
		this.parserListener = parserListener;
		this.entry = entry;
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
	{
		boolean isEnabled = parserListener.parsersCheckBox.isChecked() && entry.encrypted;
		parserListener.parserHistoriesCheckBox.setEnabled(isEnabled);
		parserListener.parserHistoriesCheckBox.setChecked(isEnabled);
	}
}
