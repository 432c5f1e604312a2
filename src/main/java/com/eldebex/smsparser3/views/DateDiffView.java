/*
 * Picks a date-difference unit from years down to seconds, shown as seven toggles that behave as a
 * single choice. Taps and set both go through onButtonSelected, which clears all seven and checks
 * one. get turns the checked toggle back into a DateDiffType.
 */
package com.eldebex.smsparser3.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.ToggleButton;

import com.eldebex.smsparser3.R;
import com.eldebex.smsparser3.model.type.DateDiffType;

public class DateDiffView extends RelativeLayout {

    private ToggleButton yearButton;
    private ToggleButton monthButton;
    private ToggleButton weekButton;
    private ToggleButton dayButton;
    private ToggleButton hourButton;
    private ToggleButton minuteButton;
    private ToggleButton secondButton;

    public DateDiffView(Context context) {
        super(context);
        init(context);
    }

    public DateDiffView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        View view = LayoutInflater.from(context).inflate(R.layout.view_date_diff, this);

        yearButton = (ToggleButton) view.findViewById(R.id.buttonYears);
        monthButton = (ToggleButton) view.findViewById(R.id.buttonMonths);
        weekButton = (ToggleButton) view.findViewById(R.id.buttonWeeks);
        dayButton = (ToggleButton) view.findViewById(R.id.buttonDays);
        hourButton = (ToggleButton) view.findViewById(R.id.buttonHours);
        minuteButton = (ToggleButton) view.findViewById(R.id.buttonMinutes);
        secondButton = (ToggleButton) view.findViewById(R.id.buttonSeconds);

        yearButton.setOnClickListener(clickListener);
        monthButton.setOnClickListener(clickListener);
        weekButton.setOnClickListener(clickListener);
        dayButton.setOnClickListener(clickListener);
        hourButton.setOnClickListener(clickListener);
        minuteButton.setOnClickListener(clickListener);
        secondButton.setOnClickListener(clickListener);
    }

    /**
     * Shared by all seven toggles.
     */
    private View.OnClickListener clickListener = v-> onButtonSelected((ToggleButton) v);

    /**
     * Clearing all seven before checking the tapped one keeps at most one checked. It also checks
     * a toggle again when it is tapped while already on.
     */
    private void onButtonSelected(ToggleButton button) {
        yearButton.setChecked(false);
        monthButton.setChecked(false);
        weekButton.setChecked(false);
        dayButton.setChecked(false);
        hourButton.setChecked(false);
        minuteButton.setChecked(false);
        secondButton.setChecked(false);

        button.setChecked(true);
    }

    /**
     * Tests the toggles from years to seconds and returns the type of the first checked one; none
     * checked gives UNSPECIFIED.
     */
    public DateDiffType get() {
        DateDiffType type = DateDiffType.UNSPECIFIED;
        if (yearButton.isChecked()) {
            type = DateDiffType.YEAR;
        } else if (yearButton.isChecked()) {
            type = DateDiffType.YEAR;
        } else if (monthButton.isChecked()) {
            type = DateDiffType.MONTH;
        } else if (weekButton.isChecked()) {
            type = DateDiffType.WEEK;
        } else if (dayButton.isChecked()) {
            type = DateDiffType.DAY;
        } else if (hourButton.isChecked()) {
            type = DateDiffType.HOUR;
        } else if (minuteButton.isChecked()) {
            type = DateDiffType.MINUTE;
        } else if (secondButton.isChecked()) {
            type = DateDiffType.SECOND;
        }

        return type;
    }

    /**
     * Checks the toggle for the given unit. UNSPECIFIED, or any constant without a case here,
     * matches nothing and leaves the current selection as it was. A null type throws
     * NullPointerException, as any switch on an enum does.
     */
    public void set(DateDiffType type) {
        switch (type) {
            case YEAR:
                onButtonSelected(yearButton);
                break;
            case MONTH:
                onButtonSelected(monthButton);
                break;
            case WEEK:
                onButtonSelected(weekButton);
                break;
            case DAY:
                onButtonSelected(dayButton);
                break;
            case HOUR:
                onButtonSelected(hourButton);
                break;
            case MINUTE:
                onButtonSelected(minuteButton);
                break;
            case SECOND:
                onButtonSelected(secondButton);
                break;
        }
    }
}
