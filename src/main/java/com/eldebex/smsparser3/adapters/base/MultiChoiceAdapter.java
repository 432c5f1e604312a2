/*
 * Turns the base list into a checklist. Each row wraps the subclass layout in a checkbox row, and
 * checked states live in a SparseBooleanArray keyed by adapter position rather than by entity. Row
 * clicks and checkbox changes both go through setItemChecked, which stores the state and rebinds
 * that row; bindItem then restores the checkbox from the stored state. Results come out either as
 * positions or as the uuids of the entities at those positions.
 */
package com.eldebex.smsparser3.adapters.base;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.eldebex.smsparser3.R;
import com.eldebex.smsparser3.viewholders.BaseViewHolder;
import com.eldebex.smsparser3.model2.Entity;
import com.eldebex.smsparser3.views.EmptyRecyclerView;

import java.util.ArrayList;
import java.util.List;

public abstract class MultiChoiceAdapter extends BaseListAdapter {

    /**
     * Maps position to checked flag. Entries appear only when a position is bound or set, so a
     * position that is neither has no key.
     */
    private SparseBooleanArray checkedStates = new SparseBooleanArray();

    public MultiChoiceAdapter(Context context, EmptyRecyclerView recyclerView, int itemLayoutRes, List<Entity> items) {
        super(context, null, recyclerView, 0, false, itemLayoutRes, items);
    }

    @Override
    public final int getItemCount() {
        return items.size();
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int posistion) {
        bindItem((BaseViewHolder) holder, posistion);
    }

    @Override
    public abstract void fillItem(BaseViewHolder holder, int position);

    @Override
    public final void setItems(List<Entity> items) {
        // The states follow positions, so they do not carry over to a new list.
        checkedStates.clear();
        this.items.clear();
        this.items.addAll(items);
        notifyDataSetChanged();
    }

    /**
     * notifyItemChanged makes the row rebind, which reapplies the stored state to its checkbox.
     */
    public final void setItemChecked(boolean checked, int position) {
        checkedStates.put(position, checked);
        notifyItemChanged(position);
    }

    @Override
    public final View createItemView() {
        LayoutInflater inflater = LayoutInflater.from(context);
        View itemView = inflater.inflate(R.layout.list_item_main_multi_choice, null);
        ViewGroup itemLayout = itemView.findViewById(R.id.main_content);
        // attachToRoot true appends the item layout as the last child of main_content, unlike the
        // base, which inserts it at index 0.
        inflater.inflate(itemLayoutRes, itemLayout, true);
        return itemView;
    }

    @Override
    public final void bindItem(BaseViewHolder holder, int position) {
        // Dropping the old listener first stops setChecked from writing this update back under the
        // position a recycled holder was previously bound to.
        holder.selectedCheckBox.setOnCheckedChangeListener(null);
        // The first bind of a position stores false, so every bound row has an explicit entry.
        if(checkedStates.indexOfKey(position)<0)
            checkedStates.append(position, false);
        holder.selectedCheckBox.setChecked(checkedStates.get(position));
        holder.selectedCheckBox.setOnCheckedChangeListener(new CheckedChangeListener(this, position));
        holder.itemView.setOnClickListener(new CheckToggleListener(this, holder, position));
        fillItem(holder, position);
    }

    /**
     * SparseBooleanArray keeps its keys sorted, so the result is ascending. For example, states
     * {0: true, 1: false, 3: true} give [0, 3].
     */
    public final ArrayList<Integer> getCheckedPositions() {
        ArrayList<Integer> list = new ArrayList<>();
        // The states are keyed by position; only bound or set positions have a key.
        for(int i = 0; i<checkedStates.size(); i++){
            if(checkedStates.valueAt(i)){
                list.add(checkedStates.keyAt(i));
            }
        }
        return list;
    }

    /**
     * Maps each checked position to the uuid of the entity currently at that index. setItems
     * clears the states, so positions always refer to the current list.
     */
    public final ArrayList<String> getCheckedKeys() {
        ArrayList<String> list = new ArrayList<>();
        for(int i = 0; i<checkedStates.size(); i++){
            if(checkedStates.valueAt(i)){
                list.add(items.get(checkedStates.keyAt(i)).getUuid());
            }
        }
        return list;
    }
}
