/*
 * Keeps a row of indicator items at a given count, adding inflated items to or removing them from
 * the end of one container.
 */
package com.eldebex.smsparser3.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.eldebex.smsparser3.R;

public class ColumnsIndicatorView extends RelativeLayout {

    private Context context;

    private LinearLayout indicatorContainer;

    public ColumnsIndicatorView(Context context) {
        super(context);
        init(context);
    }

    public ColumnsIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        this.context = context;
        View view = LayoutInflater.from(this.context).inflate(R.layout.view_columns_indicator, this);

        indicatorContainer = (LinearLayout) view.findViewById(R.id.indicatorContent);
    }

    /**
     * Each loop step reads the child count again instead of keeping its own count. With 5 children
     * and count 2, indexes 4, 3 and 2 are removed. With 0 children and count 3, three items are
     * inflated. Count 0 empties the row.
     */
    public void set(int count) {
        int childCount = indicatorContainer.getChildCount();
        if (childCount > count) {
            for (; childCount > count; childCount = indicatorContainer.getChildCount()) {
                indicatorContainer.removeViewAt(childCount - 1);
            }
        } else if (childCount < count) {
            LayoutInflater inflater = LayoutInflater.from(context);
            for (; childCount < count; childCount = indicatorContainer.getChildCount()) {
                inflater.inflate(R.layout.view_column_indicator_item, indicatorContainer);  // inflates the item and attaches it to indicatorContainer
            }
        }
    }
}
