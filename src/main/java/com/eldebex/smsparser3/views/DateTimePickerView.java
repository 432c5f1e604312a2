/*
 * One Calendar field is the single state: both picker dialogs write into it, setDate copies
 * another calendar's instant into it, and showDate redraws both labels after every change, in the
 * device's own date and time formats.
 */
package com.eldebex.smsparser3.views;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Calendar;

/**
 * A date and a time shown side by side; a tap on either opens the system date or time picker.
 * It starts at the current moment (init() sets it back there). getDate() returns a fresh
 * Calendar, so callers may change it.
 */
public class DateTimePickerView extends LinearLayout {

    private final Calendar date = Calendar.getInstance();
    private TextView dateText;
    private TextView timeText;

    public DateTimePickerView(Context context) {
        super(context);
        createViews(context);
    }

    public DateTimePickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        createViews(context);
    }

    private void createViews(Context context) {
        setOrientation(HORIZONTAL);
        dateText = new TextView(context, null, android.R.attr.spinnerStyle);
        timeText = new TextView(context, null, android.R.attr.spinnerStyle);
        dateText.setGravity(Gravity.CENTER);
        timeText.setGravity(Gravity.CENTER);
        // Zero width with weights 3 and 2 gives the date three fifths of the row and the time two
        // fifths.
        addView(dateText, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 3));
        addView(timeText, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 2));

        // The dialog opens at the stored date, and Calendar.MONTH and the dialog's month are both
        // zero-based, so they pass straight through; setting year, month and day leaves the time
        // of day as it was.
        dateText.setOnClickListener(v -> new DatePickerDialog(getContext(), (picker, year, month, dayOfMonth) -> {
            date.set(year, month, dayOfMonth);
            showDate();
        }, date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH)).show());
        // Only hour and minute change, so the seconds stay as they were (zero after init); the
        // dialog uses a 12- or 24-hour clock according to the device setting.
        timeText.setOnClickListener(v -> new TimePickerDialog(getContext(), (picker, hourOfDay, minute) -> {
            date.set(Calendar.HOUR_OF_DAY, hourOfDay);
            date.set(Calendar.MINUTE, minute);
            showDate();
        }, date.get(Calendar.HOUR_OF_DAY), date.get(Calendar.MINUTE), DateFormat.is24HourFormat(getContext())).show());
        // This must run after both TextViews exist, because setDate calls showDate, which writes
        // to them.
        init();
    }

    /**
     * Sets the current date and time, to the minute.
     */
    public void init() {
        Calendar now = Calendar.getInstance();
        now.set(Calendar.SECOND, 0);
        now.set(Calendar.MILLISECOND, 0);
        setDate(now);
    }

    public void setDate(Calendar calendar) {
        // Only the instant is copied, not the caller's object, so later changes to that calendar
        // do not reach this view.
        date.setTimeInMillis(calendar.getTimeInMillis());
        showDate();
    }

    public Calendar getDate() {
        return (Calendar) date.clone();
    }

    private void showDate() {
        dateText.setText(DateFormat.getDateFormat(getContext()).format(date.getTime()));
        timeText.setText(DateFormat.getTimeFormat(getContext()).format(date.getTime()));
    }
}
