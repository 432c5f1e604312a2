/*
 * Asks for a date range with two date-time pickers and reports it through PeriodListener.
 * bindViews initialises both pickers and wires PeriodCancelClick and PeriodDoneClick. submit
 * rejects a start after the end, then widens both ends to full days before calling the listener
 * and closing.
 */
package com.eldebex.smsparser3.dialogs;

import android.view.LayoutInflater;

import com.eldebex.smsparser3.R;
import com.eldebex.smsparser3.util.ToastNotifier;
import com.eldebex.smsparser3.views.DateTimePickerView;

import java.util.Calendar;

/**
 * Picks a from/to date range and hands it to listener widened to whole days.
 */
public final class PeriodDialog extends BaseInputDialog {
    private DateTimePickerView fromPicker;
    private DateTimePickerView toPicker;
    /**
     * Hides the inherited listener field; this PeriodListener is the one submit uses.
     */
    public PeriodDialog.PeriodListener listener;

    /**
     * No arguments bundle is set, and none is read.
     */
    public static PeriodDialog newInstance() {
        PeriodDialog pd = new PeriodDialog();
        return pd;
    }

    @Override
    protected final void inflateLayout(LayoutInflater inflater) {
        this.layoutId = R.layout.dialog_date_period;
        this.maxWidth = 350;
        super.inflateLayout(inflater);
    }

    @Override
    protected final void bindViews() {
        this.fromPicker = (DateTimePickerView)contentView.findViewById(R.id.dateTimeFrom);
        this.toPicker = (DateTimePickerView)contentView.findViewById(R.id.dateTimeTo);
        this.fromPicker.init();
        this.toPicker.init();
        contentView.findViewById(R.id.buttonCancel).setOnClickListener(new PeriodCancelClick(this));
        contentView.findViewById(R.id.buttonDone).setOnClickListener(new PeriodDoneClick(this));
    }

    public interface PeriodListener {
        void onPeriodSelected(Calendar fromDate, Calendar toDate);
    }

    final void submit() {
        // Without listener nothing is checked or closed, so Done leaves the dialog open.
        if (validate() && listener != null) {
            Calendar fromDate = fromPicker.getDate();
            Calendar toDate = toPicker.getDate();
            // Compared before widening, so a same-day range from 14:00 to 09:00 is rejected with a
            // toast and the dialog stays open.
            if (fromDate.getTimeInMillis() > toDate.getTimeInMillis()) {
                ToastNotifier.getInstance().showResourceError(R.string.error_date_period);
                return;
            }
            // stretch the period over the whole first and last day
            fromDate.set(Calendar.HOUR_OF_DAY, 0);
            fromDate.set(Calendar.MINUTE, 0);
            fromDate.set(Calendar.SECOND, 0);

            // Example: day 5 at 14:30 to day 7 at 08:00 is reported as day 5 00:00:00 to day 7
            // 23:59:59.
            toDate.set(Calendar.HOUR_OF_DAY, 23);
            toDate.set(Calendar.MINUTE, 59);
            toDate.set(Calendar.SECOND, 59);

            listener.onPeriodSelected(fromDate, toDate);
            dismiss();
        }
    }
}
