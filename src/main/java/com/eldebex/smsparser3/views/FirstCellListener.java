/*
 * Tap handler for the left cell of a menu row that reports the leaf's type and description to the
 * toolbar's listener, if one is set.
 */
package com.eldebex.smsparser3.views;

import com.eldebex.smsparser3.tree2.Leaf;

final class FirstCellListener implements MenuButtonView.OnActionListener {
    private final BottomToolbar toolbar;
    private final Leaf cell;

    FirstCellListener(BottomToolbar toolbar, Leaf cell) {
        this.toolbar = toolbar;
        this.cell = cell;
    }

    @Override
    public final void onAction() {
        if(toolbar.listener != null)
            toolbar.listener.onAction(cell.getType(), cell.description);
    }
}
