/*
 * Builds cells for template operands, inflating the template layout into the expression view's
 * grid and filling the title from describeEntity and the type from getTypeLabel.
 */
package com.eldebex.smsparser3.expression;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.eldebex.smsparser3.R;
import com.eldebex.smsparser3.fragments.BaseFragment;
import com.eldebex.smsparser3.model2.ExpressionOperand;
import com.eldebex.smsparser3.views.ExpressionView;

public final class TemplateAdapter extends ExpressionViewBuilder {

    public TemplateAdapter(BaseFragment fragment) {
        super(fragment);
    }

    @Override
    public View decorateView(View itemView) {
        return itemView;
    }

    @Override
    public View prepareView(View view) {
        // Returns the viewDrag child of the given view, or null when the layout has no such id.
        return view.findViewById(R.id.viewDrag);
    }

    @Override
    protected View inflateEntityView(ExpressionOperand item, ExpressionView view) {
        // Inflates with the fragment's current activity; getActivity returns null while the
        // fragment is detached, so this must run while it is attached.
        View itemView = LayoutInflater.from(fragment.getActivity()).inflate(R.layout.grid_item_template, view.getGridLayout(), false);
        TextView textViewTitle = (TextView) itemView.findViewById(R.id.textViewTitle);
        textViewTitle.setText(describeEntity(item));
        TextView textViewType = (TextView) itemView.findViewById(R.id.textViewType);
        textViewType.setText(getTypeLabel(item));
        return itemView;
    }

}
