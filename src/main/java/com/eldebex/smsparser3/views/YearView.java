/*
 * Month picker: one toggle button per months resource entry, laid out in a GridLayout, with each
 * checked state mirrored into a SparseBooleanArray keyed from 1 through MonthCheckListener. A
 * one-shot global layout listener sets every button's width to the grid width divided by its
 * column count. getMonth returns checked months as zero-based positions and setMonth takes the
 * same positions as child indexes, so the two round-trip.
 */
package com.eldebex.smsparser3.views;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.ToggleButton;

import com.eldebex.smsparser3.R;

import java.util.ArrayList;

public class YearView extends LinearLayout {

	private Context context;
	/**
	 * One entry per button, keys 1 to n in button order, true when checked.
	 */
	private SparseBooleanArray checkedMonths;

	public YearView(Context context) {
		super(context);
		initView(context);
	}

	public YearView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	private void initView(Context context) {
		this.context = context;
		LayoutInflater inflater = LayoutInflater.from(this.context);
		View view = inflater.inflate(R.layout.view_year, this, true);
		final GridLayout layout = (GridLayout) view.findViewById(R.id.layoutYear);

		layout.getViewTreeObserver()
				.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

					@Override
					public void onGlobalLayout() {
						int col = layout.getColumnCount();
						// One column's share, truncated: 3 columns across 901px give 300px per
						// button.
						int childWidth = (int) layout.getWidth() / col;
						{
							for (int i=0;i<layout.getChildCount();++i) {
								View childAt = layout.getChildAt(i);
								GridLayout.LayoutParams params = new GridLayout.LayoutParams(childAt.getLayoutParams());
								params.width = childWidth;
								childAt.setLayoutParams(params);
							}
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

		// populate months buttons
		checkedMonths = new SparseBooleanArray();
		String[] months = this.context.getResources().getStringArray(R.array.months);
		// Keys start at 1, so the first months entry is month 1.
		int i = 1;
		for(String month : months) {
			ToggleButton button = (ToggleButton)inflater.inflate(R.layout.layout_toggle_button, layout, false);
			button.setTextOn(month);
			button.setTextOff(month);
			button.setOnCheckedChangeListener(new MonthCheckListener(this, i));
			// Each month is recorded as false up front, so the array has an entry per button and
			// positions in getMonth match child indexes.
			button.setChecked(false);
			setMonthChecked(i, false);
			layout.addView(button);
			++i;
		}
	}

	/**
	 * append on a key already present falls back to put, so later toggles overwrite in place.
	 */
	final void setMonthChecked(int month, boolean isChecked) {
		checkedMonths.append(month, isChecked);
	}

	/**
	 * Returns positions, not keys: position i holds key i + 1, so checking the third button (key
	 * 3) yields 2.
	 */
	public ArrayList<Integer> getMonth() {
		ArrayList<Integer> result = new ArrayList<>();
		for(int i = 0; i<checkedMonths.size(); ++i)
			if(checkedMonths.valueAt(i))
				result.add(i);
		return result;
	}

	/**
	 * Only checks the listed buttons and never unchecks others; setChecked fires
	 * MonthCheckListener on a change, which updates checkedMonths. Indexes with no child give null
	 * and are skipped.
	 */
	public void setMonth(ArrayList<Integer> monthes) {
		GridLayout layout = (GridLayout) findViewById(R.id.layoutYear);
		for(Integer day : monthes) {
			ToggleButton buttonView = (ToggleButton) layout.getChildAt(day);
			if(buttonView!=null)
				buttonView.setChecked(true);
		}
	}
}
