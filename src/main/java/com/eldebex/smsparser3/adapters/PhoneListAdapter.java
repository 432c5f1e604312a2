/*
 * Shows phone entries in a recycler list, each with a caption, the number or pattern, and a marker
 * when the entry is an expression. BaseListAdapter receives the phone item menu and the row layout
 * from the constructor and creates the row views. This class only builds PhoneExpressionViewHolder
 * instances and fills them by position.
 */
package com.eldebex.smsparser3.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.eldebex.smsparser3.R;
import com.eldebex.smsparser3.adapters.base.BaseListAdapter;
import com.eldebex.smsparser3.fragments.BaseFragment;
import com.eldebex.smsparser3.model2.Entity;
import com.eldebex.smsparser3.model2.Phone2;
import com.eldebex.smsparser3.viewholders.BaseViewHolder;
import com.eldebex.smsparser3.viewholders.PhoneExpressionViewHolder;
import com.eldebex.smsparser3.views.EmptyRecyclerView;

import java.util.List;

public final class PhoneListAdapter extends BaseListAdapter {

    public PhoneListAdapter(Context context, BaseFragment listener,
                            EmptyRecyclerView recyclerView, List<Entity> values) {
        super(context, listener, recyclerView, R.menu.menu_phone_item, false,
                R.layout.list_item_phone, values);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View itemView = createItemView();
        return new PhoneExpressionViewHolder(itemView);
    }

    @Override
    public void fillItem(BaseViewHolder baseViewHolder, int position) {

        PhoneExpressionViewHolder phoneExpHolder = (PhoneExpressionViewHolder) baseViewHolder;

        // Elements are stored as Entity and cast here, so a non-null element that is not a Phone2
        // throws ClassCastException.
        Phone2 phone = (Phone2) this.items.get(position);

        // A null element skips binding, and the holder keeps any text left from an earlier row.
        if (phone != null) {
            phoneExpHolder.caption.setText(phone.getDescription());

            phoneExpHolder.phone.setText(phone.value);

            // Visibility is set in both branches because holders are recycled. Setting it only for
            // expressions would leave the marker showing on a plain phone bound later into the
            // same holder.
            if (phone.isExpression) {
                phoneExpHolder.isExpression.setVisibility(View.VISIBLE);
            } else {
                phoneExpHolder.isExpression.setVisibility(View.GONE);
            }
        }
    }
}
