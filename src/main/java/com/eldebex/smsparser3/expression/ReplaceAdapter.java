/*
 * Builds the cell for a find-and-replace operand: the replace layout is inflated and the FIND and
 * REPLACE parameters of the operand's extension are copied into their two text views. Each part is
 * optional, so a missing extension or a missing parameter leaves that text view as the layout
 * defines it.
 */
package com.eldebex.smsparser3.expression;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.eldebex.smsparser3.R;
import com.eldebex.smsparser3.fragments.BaseFragment;
import com.eldebex.smsparser3.model.type.ParameterKey;
import com.eldebex.smsparser3.model2.Parameter;
import com.eldebex.smsparser3.model2.ExpressionOperand;
import com.eldebex.smsparser3.views.ExpressionView;

public final class ReplaceAdapter extends ExpressionViewBuilder {

    public ReplaceAdapter(BaseFragment fragment) {
        super(fragment);
    }

    @Override
    public View decorateView(View itemView) {
        return itemView;
    }

    @Override
    public View prepareView(View view) {
        return view.findViewById(R.id.viewDrag);
    }

    @Override
    protected View inflateEntityView(ExpressionOperand item, ExpressionView view) {
        View itemView = LayoutInflater.from(activity).inflate(R.layout.grid_item_replace, view.getGridLayout(), false);
        // An operand without an extension gets an unfilled cell rather than an error.
        if (item.extension != null) {
            Parameter findParameter = item.extension.getParameter(ParameterKey.FIND);
            if (findParameter != null) {
                TextView textViewFind = (TextView) itemView.findViewById(R.id.textViewFind);
                textViewFind.setText(findParameter.value);
            }
            Parameter replaceParameter = item.extension.getParameter(ParameterKey.REPLACE);
            // Checked separately from FIND, so a cell can show a replacement with no search text
            // or the other way round.
            if (replaceParameter != null) {
                TextView textViewReplace = (TextView) itemView.findViewById(R.id.textViewReplace);
                textViewReplace.setText(replaceParameter.value);
            }
        }
        return itemView;
    }

}
