/*
 * Renders a row operand read-only: the row layout is inflated, its item menu button is hidden, and
 * the cell shows only the type label and the description from the base builder hooks.
 */
package com.eldebex.smsparser3.expression;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.eldebex.smsparser3.R;
import com.eldebex.smsparser3.fragments.BaseFragment;
import com.eldebex.smsparser3.model2.ExpressionOperand;
import com.eldebex.smsparser3.views.ExpressionView;

public final class ReadOnlyRowAdapter extends ExpressionViewBuilder {


    public ReadOnlyRowAdapter(BaseFragment fragment) {
        super(fragment);
    }

    @Override
    public View decorateView(View itemView) {
        // The decorated view is the main_content child of the row, not the whole inflated cell.
        return itemView.findViewById(R.id.main_content);
    }

    @Override
    public View prepareView(View view) {
        // Returns the viewDrag child of the given view, or null if the layout has no view with
        // that id.
        return view.findViewById(R.id.viewDrag);
    }

    @Override
    protected View inflateEntityView(ExpressionOperand item, ExpressionView view) {
        View itemView = LayoutInflater.from(activity).inflate(R.layout.grid_item_row, view.getGridLayout(), false);
        Button buttonItemMenu = (Button) itemView.findViewById(R.id.buttonItemMenu);
        // INVISIBLE hides the button while keeping its space in the layout, and no click listener
        // is ever attached to it.
        buttonItemMenu.setVisibility(View.INVISIBLE);
        TextView textViewType = (TextView) itemView.findViewById(R.id.textViewType);
        textViewType.setText(getTypeLabel(item));
        TextView textViewTitle = (TextView) itemView.findViewById(R.id.textViewTitle);
        textViewTitle.setText(describeEntity(item));
        return itemView;
    }
}
