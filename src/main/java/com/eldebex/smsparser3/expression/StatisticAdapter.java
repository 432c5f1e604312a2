/*
 * Builds cells for statistic operands: the title and type label come from the base hooks, and a
 * third text view names the parser behind the operand. GROUP operands are looked up as groups and
 * every other type as a variable, both by entityId.
 */
package com.eldebex.smsparser3.expression;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.eldebex.smsparser3.R;
import com.eldebex.smsparser3.fragments.BaseFragment;
import com.eldebex.smsparser3.model.type.ScriptToken;
import com.eldebex.smsparser3.model2.Group2;
import com.eldebex.smsparser3.model2.ExpressionOperand;
import com.eldebex.smsparser3.model2.Variable2;
import com.eldebex.smsparser3.views.ExpressionView;

public final class StatisticAdapter extends ExpressionViewBuilder {

    public StatisticAdapter(BaseFragment fragment) {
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
        View itemView = LayoutInflater.from(activity).inflate(R.layout.grid_item_statistic, view.getGridLayout(), false);
        TextView textViewTitle = (TextView) itemView.findViewById(R.id.textViewTitle);
        textViewTitle.setText(describeEntity(item));
        TextView textViewType = (TextView) itemView.findViewById(R.id.textViewType);
        textViewType.setText(getTypeLabel(item));
        if (item.getType() == ScriptToken.GROUP) {
            Group2 group = findGroup(item.entityId);
            // An unknown group leaves the parser text unset instead of failing; the title and type
            // are already filled by this point.
            if (group == null) {
                return itemView;
            }
            TextView textViewParser = (TextView) itemView.findViewById(R.id.textViewParser);
            textViewParser.setText(group.parser.caption);
        } else {
            Variable2 variable = findVariable(item.entityId);
            // Same early return when no variable matches the entity id.
            if (variable == null) {
                return itemView;
            }
            TextView textViewParser = (TextView) itemView.findViewById(R.id.textViewParser);
            textViewParser.setText(variable.parser.caption);
        }
        return itemView;
    }

}
