/*
 * Lists phone entries so the user can pick one, on top of SingleChoiceAdapter, which receives the
 * ActionListener2 and the phone row layout. Each row shows the phone's description and value.
 * Unlike PhoneListAdapter, this class never touches the expression marker, so the marker stays as
 * the layout defines it.
 */
package com.eldebex.smsparser3.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.eldebex.smsparser3.R;
import com.eldebex.smsparser3.adapters.base.BaseListAdapter;
import com.eldebex.smsparser3.adapters.base.SingleChoiceAdapter;
import com.eldebex.smsparser3.model2.Entity;
import com.eldebex.smsparser3.model2.Phone2;
import com.eldebex.smsparser3.viewholders.BaseViewHolder;
import com.eldebex.smsparser3.viewholders.PhoneExpressionViewHolder;
import com.eldebex.smsparser3.views.EmptyRecyclerView;

import java.util.List;

public final class PhoneSelectAdapter extends SingleChoiceAdapter {
    public PhoneSelectAdapter(Context context, BaseListAdapter.ActionListener2 listener,
                              EmptyRecyclerView list, List<Entity> values) {
        // Uses list_item_phone, so rows use the same PhoneExpressionViewHolder as the other phone
        // lists.
        super(context, listener, list, R.layout.list_item_phone, values);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View itemView = createItemView();
        return new PhoneExpressionViewHolder(itemView);
    }

    @Override
    public void fillItem(BaseViewHolder baseViewHolder, int position) {
        PhoneExpressionViewHolder phoneExpressionViewHolder = (PhoneExpressionViewHolder) baseViewHolder;

        Phone2 phone = (Phone2) this.items.get(position);
        // A null element skips binding, and a reused holder keeps the caption and number from its
        // previous row.
        if (phone != null) {
            phoneExpressionViewHolder.caption.setText(phone.getDescription());

            phoneExpressionViewHolder.phone.setText(phone.value);
        }
    }
}
