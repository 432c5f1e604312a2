/*
 * Compound view that inflates a layout holding four radio buttons and maps which one is checked to
 * a StatisticCalculationType and back. getType reads the buttons and setType checks one of them,
 * so callers only ever deal in enum values.
 */
package com.eldebex.smsparser3.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import com.eldebex.smsparser.api.types.StatisticCalculationType;
import com.eldebex.smsparser3.R;

public class StatisticCalculationTypeView extends LinearLayout {

    private RadioButton sumButton;
    private RadioButton lastButton;
    private RadioButton minButton;
    private RadioButton maxButton;

    public StatisticCalculationTypeView(Context context) {
        super(context);
        initViews(context);
    }

    public StatisticCalculationTypeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    private void initViews(Context context) {
        // Inflating with attachToRoot true puts the layout inside this view, so the returned view
        // is this one and the lookups below search its children.
        View view = LayoutInflater.from(context).inflate(R.layout.view_statistic_calculation_type, this, true);
        sumButton = (RadioButton) view.findViewById(R.id.radioButtonSum);
        lastButton = (RadioButton) view.findViewById(R.id.radioButtonLast);
        minButton = (RadioButton) view.findViewById(R.id.radioButtonMin);
        maxButton = (RadioButton) view.findViewById(R.id.radioButtonMax);
    }

    /**
     * Buttons are tested in the fixed order sum, last, min, max, and the first checked one wins;
     * UNSPECIFIED is returned only when none is checked.
     */
    public StatisticCalculationType getType() {
        if (sumButton.isChecked())
            return StatisticCalculationType.SUM;
        if (lastButton.isChecked())
            return StatisticCalculationType.LAST;
        if (minButton.isChecked())
            return StatisticCalculationType.MIN;
        if (maxButton.isChecked())
            return StatisticCalculationType.MAX;
        return StatisticCalculationType.UNSPECIFIED;
    }

    /**
     * UNSPECIFIED shares the SUM branch, so setType(UNSPECIFIED) followed by getType() gives SUM.
     * A null type throws NullPointerException at the switch.
     */
    public void setType(StatisticCalculationType type) {
        switch (type) {
            case UNSPECIFIED:
            case SUM:
                sumButton.setChecked(true);
                break;
            case LAST:
                lastButton.setChecked(true);
                break;
            case MIN:
                minButton.setChecked(true);
                break;
            case MAX:
                maxButton.setChecked(true);
                break;
        }
    }
}
