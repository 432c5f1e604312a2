/*
 * Shows 31 day toggles in a grid and tracks which days are checked, as a day-of-month picker. Each
 * toggle's listener writes into checkedDays under its day number. getDays reads those values back
 * as 1-based days, while setDays checks toggles by position. After the grid's first layout, every
 * cell gets an equal share of its width.
 */
package com.eldebex.smsparser3.views;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.CompoundButton;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.ToggleButton;

import com.eldebex.smsparser3.R;

import java.util.ArrayList;

public class MonthView extends LinearLayout {

    private Context context;
    /**
     * Keys are days 1 to 31, added in order at init, so index i holds day i+1.
     */
    private SparseBooleanArray checkedDays;

    public MonthView(Context context) {
        super(context);
        init(context);
    }

    public MonthView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        this.context = context;
        //Get inflater
        LayoutInflater layoutInflater = LayoutInflater.from(this.context);
        //Inflate view
        View layout = layoutInflater.inflate(R.layout.view_month, this, true);
        //Get grid layout
        GridLayout monthLayout = layout.findViewById(R.id.layoutMonth);
        //Update view width
        monthLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Integer division: a 700px grid with 7 columns gives 100px cells, and any
                // remainder is left unused.
                int desiredWidth = monthLayout.getWidth() / monthLayout.getColumnCount();
                for (int i = 0; i < monthLayout.getChildCount(); i++) {
                    View child = monthLayout.getChildAt(i);
                    GridLayout.LayoutParams layoutParams = new GridLayout.LayoutParams(child.getLayoutParams());
                    layoutParams.width = desiredWidth;
                    child.setLayoutParams(layoutParams);
                }

                // The listener removes itself after the first pass so the widths are set only
                // once; older APIs only have the deprecated method name.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    //noinspection deprecation
                    monthLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                } else {
                    monthLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            }
        });

        checkedDays = new SparseBooleanArray();
        //Loop through days and add to grid
        for (int i = 1; i <= 31; i++) {
            ToggleButton button = (ToggleButton) layoutInflater.inflate(R.layout.layout_toggle_button, monthLayout, false);
            final int dayNumber = i;
            // The same label is used on and off, so only the checked state shows the selection.
            button.setTextOn(String.valueOf(dayNumber));
            button.setTextOff(String.valueOf(dayNumber));
            button.setOnCheckedChangeListener((CompoundButton buttonView, boolean isChecked) ->
                    setDayChecked(dayNumber, isChecked));
            button.setChecked(false);
            // setChecked(false) on an unchecked button fires no change, so the day is seeded
            // directly to keep all 31 keys present.
            setDayChecked(dayNumber, false);
            monthLayout.addView(button);
        }
    }

    final void setDayChecked(int dayNumber, boolean isChecked) {
        // append replaces the value of a key that is already present, so each day keeps a single
        // entry.
        checkedDays.append(dayNumber, isChecked);
    }

    public final boolean hasSelectedDays() {
        return getDays().size() > 0;
    }

    public ArrayList<Integer> getDays() {
        ArrayList<Integer> daysList = new ArrayList<>();
        for (int i = 0; i < checkedDays.size(); i++) {
            if (checkedDays.valueAt(i)) {
                // Turns the index into a day number, relying on the key order set up in init.
                daysList.add(i + 1);
            }
        }
        return daysList;
    }

    /**
     * Only checks the listed days and leaves the others as they are; days outside 1 to 31 have no
     * child and are skipped.
     */
    public void setDays(ArrayList<Integer> days) {
        GridLayout gridLayout = findViewById(R.id.layoutMonth);
        for (Integer day : days) {
            View v = gridLayout.getChildAt(day - 1);
            if (v != null) {
                ((ToggleButton) gridLayout.getChildAt(day - 1)).setChecked(true);
            }
        }
    }
}
