/*
 * Shared RecyclerView adapter for entity lists. It keeps the backing list, builds each row by
 * nesting a subclass layout inside a root row layout, and on bind wires an optional popup menu and
 * hides the drag handle when dragging is off before handing off to the subclass's fillItem. When
 * drag is enabled, the constructor attaches a DragCallback to the inner RecyclerView so that a
 * drop moves the entity within the list and tells the owner. Menu picks and reorders reach the
 * owner through ActionListener2, which may be null.
 */
package com.eldebex.smsparser3.adapters.base;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;

import com.eldebex.smsparser3.R;
import com.eldebex.smsparser3.viewholders.BaseViewHolder;
import com.eldebex.smsparser3.model2.Entity;
import com.eldebex.smsparser3.views.DragCallback;
import com.eldebex.smsparser3.views.EmptyRecyclerView;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseListAdapter extends RecyclerView.Adapter {

    protected Context context;
    protected EmptyRecyclerView recyclerView;
    protected ActionListener2 listener;
    protected int itemLayoutRes;
    /**
     * The list object passed to the constructor is kept by reference, and setItems refills that
     * same object. Callers and getItems therefore see every change.
     */
    protected List<Entity> items;
    /**
     * Chooses the drag or plain root row layout, and decides whether bindItem leaves the drag
     * handle visible.
     */
    private boolean dragEnabled = false;
    /**
     * Zero means no row menu, in which case bindItem hides the menu button.
     */
    private int menuRes;

    public BaseListAdapter(Context context, ActionListener2 listener, EmptyRecyclerView recyclerView, int menuRes, boolean dragEnabled, int itemLayoutRes, List<Entity> items) {
        this.context = context;
        this.listener = listener;
        this.recyclerView = recyclerView;
        this.menuRes = menuRes;
        this.dragEnabled = dragEnabled;
        this.itemLayoutRes = itemLayoutRes;
        this.items = items;
        if (this.dragEnabled) {
            // Reordering by dragging the item's handle; swipe-to-refresh is paused while dragging
            DragCallback dragCallback = new DragCallback();
            dragCallback.dragHandleId = R.id.viewDrag;
            // Moves the entity from the old index to the new one. For example, moving from 0 to 2
            // in [A, B, C] removes A to give [B, C], then inserts it at 2 to give [B, C, A]. The
            // list is copied before setItems because setItems clears items before adding, so
            // passing items itself would leave it empty.
            dragCallback.moveListener = (fromPosition, toPosition) -> {
                Entity item = BaseListAdapter.this.items.remove(fromPosition);
                BaseListAdapter.this.items.add(toPosition, item);
                ArrayList<Entity> reordered = new ArrayList<>();
                reordered.addAll(BaseListAdapter.this.items);
                setItems(reordered);
                if(BaseListAdapter.this.listener!=null){
                    BaseListAdapter.this.listener.onItemsReordered();
                }
            };
            dragCallback.swipeListener = new DragCallback.SwipeListener() {
                @Override
                public final void onDragStarted() {
                    BaseListAdapter.this.recyclerView.getmSwipeRefreshLayout().setEnabled(false);
                }

                @Override
                public final void onDragEnded() {
                    BaseListAdapter.this.recyclerView.getmSwipeRefreshLayout().setEnabled(true);
                }
            };
            // One callback object serves as both decoration and touch listener.
            // setOnScrollListener replaces any scroll listener already set on the inner view.
            this.recyclerView.getRecyclreView().addItemDecoration((RecyclerView.ItemDecoration) dragCallback);
            this.recyclerView.getRecyclreView().addOnItemTouchListener((RecyclerView.OnItemTouchListener) dragCallback);
            this.recyclerView.getRecyclreView().setOnScrollListener(dragCallback.scrollListener);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((BaseViewHolder) holder, position);
    }

    public abstract void fillItem(BaseViewHolder holder, int position);

    /**
     * Finds the first entity with the same uuid and puts the new one in its place, then redraws
     * the whole list. If no uuid matches, nothing changes.
     */
    public final void replaceItem(Entity entity) {
        int positionToReplace = -1;
        for (int i = 0; i < items.size(); i++) {
            Entity item = items.get(i);
            if (item.getUuid().equals(entity.getUuid())) {
                positionToReplace = i;
                break;
            }
        }
        if (positionToReplace >= 0) {
            items.set(positionToReplace, entity);
            notifyDataSetChanged();
        }
    }

    /**
     * Copies the given entries into the existing list rather than swapping references, so the list
     * held since construction is the one that changes.
     */
    public void setItems(List<Entity> items) {
        this.items.clear();
        this.items.addAll(items);
        notifyDataSetChanged();
    }

    /**
     * Inflates the drag or plain root row, then inserts the subclass layout at index 0 of
     * main_content so it sits before anything the root already holds there.
     */
    public View createItemView() {
        LayoutInflater inflater = LayoutInflater.from(context);
        View itemView = inflater.inflate(dragEnabled ? R.layout.item_root_drag : R.layout.item_root, null);
        ViewGroup itemLayout = itemView.findViewById(R.id.main_content);
        itemLayout.addView(inflater.inflate(itemLayoutRes, itemLayout, false), 0);
        return itemView;
    }

    /**
     * A fresh PopupMenu is built on every bind. Its click handler captures the bind position and
     * looks up the entity only when an item is picked.
     */
    public void bindItem(BaseViewHolder holder, final int position) {
        if (menuRes == 0) {
            if (holder.menuButton != null) {
                holder.menuButton.setVisibility(View.GONE);
            }
        } else {
            final PopupMenu menu = new PopupMenu(context, holder.menuButton);
            menu.inflate(menuRes);
            menu.setOnMenuItemClickListener(item -> {
                if (listener != null) {
                    listener.onMenuItemSelected(BaseListAdapter.this, position, item, items.get(position));
                }
                return true;
            });
            holder.menuButton.setOnClickListener(new MenuShowListener(menu));
        }
        if (!dragEnabled) {
            if (holder.dragView != null) {
                holder.dragView.setVisibility(View.GONE);
            }
        }
        fillItem(holder, position);
    }

    /**
     * Returns the live backing list, not a copy.
     */
    public final List<Entity> getItems() {
        return items;
    }

    /**
     * Subclasses also report plain row clicks through onMenuItemSelected, passing a null MenuItem.
     */
    public interface ActionListener2 {
        void onMenuItemSelected(BaseListAdapter adapter, int position, MenuItem item, Entity entity);
        void onItemsReordered();
    }
}
