/*
 * Forwards every check change of the parsers checkbox to updateHistoriesEnabled, so the histories
 * checkbox follows it.
 */
package com.eldebex.smsparser3.backup2;

import android.widget.CompoundButton;

final class ParserCheckedListener implements CompoundButton.OnCheckedChangeListener {
    private final BackupDataFragment fragment;

    ParserCheckedListener(BackupDataFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onCheckedChanged(CompoundButton v, boolean isChecked) {
        fragment.updateHistoriesEnabled();
    }
}
