/*
 * Lists phone entries so the user can choose several at once, built on MultiChoiceAdapter, which
 * is given no listener or menu here. Rows use the shared phone layout and show only the
 * description and value.
 */
package com.eldebex.smsparser3.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.eldebex.smsparser3.R;
import com.eldebex.smsparser3.adapters.base.MultiChoiceAdapter;
import com.eldebex.smsparser3.model2.Entity;
import com.eldebex.smsparser3.model2.Phone2;
import com.eldebex.smsparser3.viewholders.BaseViewHolder;
import com.eldebex.smsparser3.viewholders.PhoneExpressionViewHolder;
import com.eldebex.smsparser3.views.EmptyRecyclerView;

import java.util.List;

public final class SimplePhoneAdapter extends MultiChoiceAdapter {
    public SimplePhoneAdapter(Context context, EmptyRecyclerView list, List<Entity> values) {
        super(context, list, R.layout.list_item_phone, values);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int i) {
        View itemView = createItemView();
        return new PhoneExpressionViewHolder(itemView);
    }

    @Override
    public void fillItem(BaseViewHolder baseViewHolder, int position) {
        PhoneExpressionViewHolder expressionViewHolder = (PhoneExpressionViewHolder) baseViewHolder;

        Phone2 phone = (Phone2) this.items.get(position);

        // Rows whose element is null get no new text, so a reused holder keeps its previous
        // caption and number.
        if (phone != null) {
            expressionViewHolder.caption.setText(phone.getDescription());

            expressionViewHolder.phone.setText(phone.value);
        }
    }
}
