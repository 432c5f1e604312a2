package com.eldebex.smsparser3.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.eldebex.smsparser3.R;
import com.eldebex.smsparser3.tree2.TreeNode;

/**
 * Adapter that works with popup menu to wrap widgets for rows.
 * It is an implementation of {@link ArrayAdapter}.
 */
public final class PopupMenuAdapter extends ArrayAdapter<TreeNode> {

    private LayoutInflater inflater;
    private TreeNode[] values;

    /**
     * Constructor.
     *
     * @param context The source context.
     * @param values  The array with values for rows.
     */
    public PopupMenuAdapter(final Context context, TreeNode[] values) {
        super(context, R.layout.list_item_popup_menu, values);
        this.values = values;
        this.inflater = LayoutInflater.from(context);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        // A new row is inflated on every call and convertView is never reused, so nothing from an
        // earlier row carries over.
        View rowView = this.inflater.inflate(R.layout.list_item_popup_menu, parent, false);
        // The last row drops its separator so the menu ends without a trailing line. With a single
        // entry, that row has none.
        if (position == this.values.length - 1)
            rowView.findViewById(R.id.viewSeparator).setVisibility(View.GONE);

        TreeNode value = this.values[position];
        TextView textView = (TextView) rowView.findViewById(R.id.textViewMenuItem);

        textView.setText(value.index);

        return rowView;
    }
}
