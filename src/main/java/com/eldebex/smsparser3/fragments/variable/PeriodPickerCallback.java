/*
 * Continues the custom-range flow once the user has picked dates: it asks the same
 * disable-profiles question as the fixed-period buttons and then calls onParseRange with the
 * picked dates and SMS_PERIOD. It reaches the fragment's listener, entity and delete toggles
 * through parent.fragment, so it depends on that fragment still holding them when the dialog
 * answers.
 */
package com.eldebex.smsparser3.fragments.variable;

import com.eldebex.smsparser3.R;
import com.eldebex.smsparser3.dialogs.ConfirmDialog;
import com.eldebex.smsparser3.dialogs.PeriodDialog;
import com.eldebex.smsparser3.model.type.PeriodFilter;
import com.eldebex.smsparser3.model.type.StatisticPeriod;

import java.util.Calendar;

final class PeriodPickerCallback implements PeriodDialog.PeriodListener {

    private final PeriodClickListener parent;

    PeriodPickerCallback(PeriodClickListener parent) {
        this.parent = parent;
    }

    @Override
    public final void onPeriodSelected(final Calendar from, final Calendar to) {
        ConfirmDialog confirmDialog = ConfirmDialog.newInstanceWithButtons(parent.fragment.getResources().getString(R.string.disable_profiles),
                parent.fragment.getResources().getString(R.string.disable_profiles_yes),
                parent.fragment.getResources().getString(R.string.disable_profiles_no));
        confirmDialog.listener = new ConfirmDialog.ConfirmListener() {
            @Override
            public void onConfirm() {
                if (parent.fragment.listener != null) {
                    // The filter is derived by the same first-checked rule as in FinishFragment,
                    // with toggles read at answer time. For example, if deleteAll and deleteNone
                    // were both checked, ALL would win.
                    PeriodFilter filter = PeriodFilter.UNSPECIFIED;

                    if (parent.fragment.deleteAllToggle.isChecked()) {
                        filter = PeriodFilter.ALL;
                    } else if (parent.fragment.deletePeriodToggle.isChecked()) {
                        filter = PeriodFilter.PERIOD;
                    } else if (parent.fragment.deleteNoneToggle.isChecked()) {
                        filter = PeriodFilter.NONE;
                    }

                    // Confirming passes disableProfiles true along with the picked range.
                    parent.fragment.listener.onParseRange(parent.fragment.entity, from, to, StatisticPeriod.SMS_PERIOD, filter, true);
                }
            }

            @Override
            public void onCancel() {
                if (parent.fragment.listener != null) {
                    PeriodFilter filter = PeriodFilter.UNSPECIFIED;

                    if (parent.fragment.deleteAllToggle.isChecked()) {
                        filter = PeriodFilter.ALL;
                    } else if (parent.fragment.deletePeriodToggle.isChecked()) {
                        filter = PeriodFilter.PERIOD;
                    } else if (parent.fragment.deleteNoneToggle.isChecked()) {
                        filter = PeriodFilter.NONE;
                    }

                    // Cancelling still runs the range parse, only with disableProfiles false.
                    parent.fragment.listener.onParseRange(parent.fragment.entity, from, to, StatisticPeriod.SMS_PERIOD, filter, false);
                }
            }
        };
        // The dialog is shown from the fragment's activity, because this callback has no context
        // of its own.
        confirmDialog.showDialog(parent.fragment.getActivity());
    }
}
