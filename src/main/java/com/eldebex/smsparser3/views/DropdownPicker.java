/*
 * Builds a modal ListPopupWindow, 200dp wide and anchored at the given view, that lists tree nodes
 * through PopupMenuAdapter. The constructor only configures the popup; callers open it through the
 * public popup field. A tap goes to PickerItemClickListener, which reads items and listener by
 * position, reports the node's type and dismisses the popup.
 */
package com.eldebex.smsparser3.views;

import android.content.Context;
import android.support.v7.widget.ListPopupWindow;
import android.util.TypedValue;
import android.view.View;

import com.eldebex.smsparser3.adapters.PopupMenuAdapter;
import com.eldebex.smsparser3.model.type.EditorAction;
import com.eldebex.smsparser3.fragments.BaseFragment;
import com.eldebex.smsparser3.tree2.TreeNode;

public final class DropdownPicker {

	private Context context;
	/**
	 * Read by PickerItemClickListener at the clicked position, so its order must match the
	 * adapter's rows.
	 */
	TreeNode[] items;
	/**
	 * 200dp converted to pixels for the current display.
	 */
	private int popupWidth;
	private View anchor;
	private BaseFragment source;
	/**
	 * May be null; the item click listener still dismisses the popup without reporting.
	 */
	SelectionListener listener;
	public ListPopupWindow popup;

	public interface SelectionListener {
		void onItemSelected2(EditorAction item);
	}

	public DropdownPicker(Context context, SelectionListener listener, View anchor, BaseFragment source, TreeNode[] items) {
		this.context = context;
		this.listener = listener;
		this.anchor = anchor;
		this.source = source;
		this.items = items;
		popupWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 200, this.context.getResources()
				.getDisplayMetrics());

		popup = new ListPopupWindow(this.context);
		popup.setAnchorView(this.anchor);
		int w = popupWidth;
		popup.setWidth(w);
		PopupMenuAdapter adapter = new PopupMenuAdapter(this.context, this.items);
		popup.setAdapter(adapter);
		popup.setModal(true);
		popup.setOnItemClickListener(new PickerItemClickListener(this));
	}
}
