/*
 * Turns a tap in the DropdownPicker popup into the tapped tree node's type for the picker's
 * selection listener, then closes the popup.
 */
package com.eldebex.smsparser3.views;

import android.view.View;
import android.widget.AdapterView;

import com.eldebex.smsparser3.tree2.TreeNode;

final class PickerItemClickListener implements AdapterView.OnItemClickListener {
    private final DropdownPicker picker;

    PickerItemClickListener(DropdownPicker picker) {
        this.picker = picker;
    }

    @Override
    public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        TreeNode item = picker.items[position];
        if(picker.listener!=null)
            picker.listener.onItemSelected2(item.getType());
        // Dismissed whether or not a listener is set.
        picker.popup.dismiss();
    }
}
