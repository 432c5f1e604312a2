/*
 * Click handler for the menu button that collapses the toolbar while its pager has height and
 * otherwise calls expand.
 */
package com.eldebex.smsparser3.views;

import android.view.View;

final class BottomMenuToggleListener implements View.OnClickListener {
    private final BottomToolbar toolbar;

    BottomMenuToggleListener(BottomToolbar toolbar) {
        this.toolbar = toolbar;
    }

    @Override
    public final void onClick(View v) {
        // expand() only animates while the toolbar's expanded field is true.
        if(toolbar.isExpanded())
            toolbar.collapse();
        else
            toolbar.expand();
    }
}
