/*
 * Builds the grid cell for an operand by inflating the operand layout into the expression view's
 * grid, then filling the caption from describeEntity and the title from getTypeLabel, both
 * supplied by ExpressionViewBuilder.
 */
package com.eldebex.smsparser3.expression;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.eldebex.smsparser3.R;
import com.eldebex.smsparser3.fragments.BaseFragment;
import com.eldebex.smsparser3.model2.ExpressionOperand;
import com.eldebex.smsparser3.views.ExpressionView;

public final class OperandAdapter extends ExpressionViewBuilder {

    public OperandAdapter(BaseFragment fragment) {
        super(fragment);
    }

    @Override
    public View decorateView(View itemView) {
        // No inner content view is picked out here; the inflated cell itself is the decorated
        // view.
        return itemView;
    }

    @Override
    protected View inflateEntityView(ExpressionOperand item, ExpressionView view) {
        // attachToRoot is false, so the grid only supplies layout parameters and the returned cell
        // is not yet added to it.
        View itemView = LayoutInflater.from(activity).inflate(R.layout.grid_item_operand, view.getGridLayout(), false);
        TextView textViewCaption = (TextView) itemView.findViewById(R.id.textViewCaption);
        textViewCaption.setText(describeEntity(item));
        TextView textViewTitle = (TextView) itemView.findViewById(R.id.textViewTitle);
        textViewTitle.setText(getTypeLabel(item));
        return itemView;
    }
}
