/*
 * Turns the base list into a radio list with at most one selected position, held in
 * selectedPosition, where -1 means none. Clicking a row or its radio calls selectPosition. That
 * informs selectionListener and rebinds the old and new rows so bindItem redraws their radios, and
 * the entity is then reported through ActionListener2. getSelectedKey turns the selection into the
 * uuid of the entity at that position.
 */
package com.eldebex.smsparser3.adapters.base;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.eldebex.smsparser3.R;
import com.eldebex.smsparser3.viewholders.BaseViewHolder;
import com.eldebex.smsparser3.model2.Entity;
import com.eldebex.smsparser3.views.EmptyRecyclerView;

import java.util.List;

public abstract class SingleChoiceAdapter extends BaseListAdapter {

    /**
     * Public hook told of each selection. It is called with a null parent and view, the position,
     * and id 0.
     */
    public AdapterView.OnItemSelectedListener selectionListener;
    /**
     * Index into items, with -1 meaning nothing chosen. setItems leaves it as it is, which is why
     * getSelectedKey checks it against the list size.
     */
    public int selectedPosition = -1;

    public SingleChoiceAdapter(Context context, ActionListener2 listener, EmptyRecyclerView recyclerView, int itemLayoutRes, List<Entity> items) {
        super(context, listener, recyclerView, 0, false, itemLayoutRes, items);
    }

    @Override
    public final int getItemCount() {
        return items.size();
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((BaseViewHolder) holder, position);
    }

    @Override
    public abstract void fillItem(BaseViewHolder holder, int position);

    @Override
    public final void setItems(List<Entity> items) {
        this.items.clear();
        this.items.addAll(items);
        notifyDataSetChanged();
    }

    @Override
    public final View createItemView() {
        LayoutInflater inflater = LayoutInflater.from(context);
        View itemView = inflater.inflate(R.layout.list_item_main_single_choice, null);
        ViewGroup itemLayout = itemView.findViewById(R.id.main_content);
        inflater.inflate(itemLayoutRes, itemLayout, true);
        return itemView;
    }

    @Override
    public final void bindItem(BaseViewHolder holder, int position) {
        holder.selectedRadioButton.setOnClickListener(null);
        // A radio shows as checked only when its row's position equals selectedPosition, so a
        // recycled holder is redrawn to match.
        holder.selectedRadioButton.setChecked(position==selectedPosition);
        holder.selectedRadioButton.setOnClickListener(new RadioClickListener(SingleChoiceAdapter.this, position));
        holder.itemView.setOnClickListener(new RowClickListener(SingleChoiceAdapter.this, position));
        fillItem(holder, position);
    }

    /**
     * Returns null when nothing is selected or the index is past the end; for example,
     * selectedPosition 3 with 2 items gives null.
     */
    public final String getSelectedKey() {
        if(selectedPosition>=0 && items.size()>selectedPosition){
            return items.get(selectedPosition).getUuid();
        } else {
            return null;
        }
    }

    /**
     * The new index is stored before either row is notified, so both rebinds see it. For example,
     * going from 1 to 4 rebinds row 1 unchecked and row 4 checked.
     */
    public final void selectPosition(int position) {
        int oldPosition = selectedPosition;
        selectedPosition = position;
        if (selectionListener != null) {
            selectionListener.onItemSelected(null, null, position, 0);
        }
        notifyItemChanged(oldPosition);
        notifyItemChanged(selectedPosition);
    }

    /**
     * Selection is updated before the listener runs, so getSelectedKey inside the callback already
     * returns the new entity's uuid.
     */
    final void onRowClicked(int position) {
        selectPosition(position);
        if (listener != null) {
            listener.onMenuItemSelected(SingleChoiceAdapter.this, position, null, items.get(position));
        }
    }

    /**
     * Same order as a row click: select first, then report the entity.
     */
    final void onRadioClicked(int position) {
        selectPosition(position);
        if (listener != null) {
            listener.onMenuItemSelected(SingleChoiceAdapter.this, position, null, items.get(position));
        }
    }
}
