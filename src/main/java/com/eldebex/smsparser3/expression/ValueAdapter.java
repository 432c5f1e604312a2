/*
 * Builds cells for value operands with the same operand layout as OperandAdapter: the caption
 * shows describeEntity and the title shows getTypeLabel.
 */
package com.eldebex.smsparser3.expression;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.eldebex.smsparser3.R;
import com.eldebex.smsparser3.fragments.BaseFragment;
import com.eldebex.smsparser3.model2.ExpressionOperand;
import com.eldebex.smsparser3.views.ExpressionView;

public final class ValueAdapter extends ExpressionViewBuilder {

    public ValueAdapter(BaseFragment fragment) {
        super(fragment);
    }

    @Override
    public View decorateView(View itemView) {
        // The inflated cell itself is returned as the decorated view.
        return itemView;
    }

    @Override
    protected View inflateEntityView(ExpressionOperand item, ExpressionView view) {
        // attachToRoot is false, so the grid only provides layout parameters and the returned cell
        // is not yet in it.
        View itemView = LayoutInflater.from(activity).inflate(R.layout.grid_item_operand, view.getGridLayout(), false);
        TextView textViewCaption = (TextView) itemView.findViewById(R.id.textViewCaption);
        textViewCaption.setText(describeEntity(item));
        TextView textViewTitle = (TextView) itemView.findViewById(R.id.textViewTitle);
        textViewTitle.setText(getTypeLabel(item));
        return itemView;
    }
}
