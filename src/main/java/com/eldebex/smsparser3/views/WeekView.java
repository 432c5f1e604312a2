/*
 * Day-of-week picker: one toggle button per weekDays resource entry, with each checked state
 * mirrored into a SparseBooleanArray keyed from 1 through WeekDayCheckListener. A one-shot global
 * layout listener gives every button a seventh of the row's width. getWeekDays reports checked
 * days as zero-based positions and setWeekDays takes the same positions as child indexes, so the
 * two round-trip.
 */
package com.eldebex.smsparser3.views;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.ToggleButton;

import com.eldebex.smsparser3.R;

import java.util.ArrayList;

public class WeekView extends LinearLayout {

	private Context context;
	/**
	 * One entry per button, keys 1 to n in button order, true when checked.
	 */
	private SparseBooleanArray checkedDays;

	public WeekView(Context context) {
		super(context);
		initView(context);
	}

	public WeekView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	private void initView(Context context) {
		this.context = context;
		LayoutInflater inflater = LayoutInflater.from(this.context);
		View view = inflater.inflate(R.layout.view_week, this, true);
		final LinearLayout layout = (LinearLayout) view.findViewById(R.id.layoutWeek);
		
		layout.getViewTreeObserver()
				.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

					@Override
					public void onGlobalLayout() {
						// A seventh of the row whatever the button count, truncated: 705px gives
						// 100px each and leaves 5px.
						int childWidth = (int) layout.getWidth() / 7;
						for (int i=0;i<layout.getChildCount();++i) {
							View childAt = layout.getChildAt(i);
							LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(childAt.getLayoutParams());
							params.width = childWidth;
							childAt.setLayoutParams(params);
						}
						// Removed after the first pass so the widths are set once and the layout
						// triggered by the new params does not rerun this; the older method name
						// is needed below Jelly Bean.
						if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
							layout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
						} else {
							layout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
						}
					}
				});

		checkedDays = new SparseBooleanArray();

		// populate weekdays buttons
		String[] weekDays = this.context.getResources().getStringArray(R.array.weekDays);
		// Keys start at 1, so the first weekDays entry is day 1.
		int i = 1;
		for(String day : weekDays) {
			ToggleButton button = (ToggleButton)inflater.inflate(R.layout.layout_toggle_button, layout, false);
			button.setTextOn(day);
			button.setTextOff(day);
			button.setOnCheckedChangeListener(new WeekDayCheckListener(this, i));
			// Each day is recorded as false up front, so the array has an entry per button and
			// positions in getWeekDays match child indexes.
			button.setChecked(false);
			setDayChecked(i, false);
			layout.addView(button);
			++i;
		}
	}

	/**
	 * append on a key already present falls back to put, so later toggles overwrite in place.
	 */
	final void setDayChecked(int day, boolean isChecked) {
		checkedDays.append(day, isChecked);
	}

	/**
	 * Returns positions, not keys: position i holds key i + 1, so checking the second button (key
	 * 2) yields 1.
	 */
	public ArrayList<Integer> getWeekDays() {
		ArrayList<Integer> result = new ArrayList<>();
		for(int i = 0; i<checkedDays.size(); ++i)
			if(checkedDays.valueAt(i))
				result.add(i);
		return result;
	}

	/**
	 * Only checks the listed buttons and never unchecks others; setChecked fires
	 * WeekDayCheckListener on a change, which updates checkedDays. Indexes with no child give null
	 * and are skipped.
	 */
	public void setWeekDays(ArrayList<Integer> days) {
		LinearLayout layout = (LinearLayout) findViewById(R.id.layoutWeek);
		for(Integer day : days) {
			ToggleButton buttonView = (ToggleButton) layout.getChildAt(day);
			if(buttonView!=null)
				buttonView.setChecked(true);
		}
	}
}
