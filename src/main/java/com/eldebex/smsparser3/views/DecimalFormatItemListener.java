/*
 * Handles a pick in the decimal format popup: it shows the chosen format text and stores the
 * format's position as the DECIMAL_FORMAT parameter.
 */
package com.eldebex.smsparser3.views;

import android.view.MenuItem;
import android.widget.PopupMenu;

import com.eldebex.smsparser3.model.type.ParameterKey;

final class DecimalFormatItemListener implements PopupMenu.OnMenuItemClickListener {
    private final ValueTypeFormatView view;

    DecimalFormatItemListener(ValueTypeFormatView view) {
        this.view = view;
    }

    @Override
    public final boolean onMenuItemClick(MenuItem item) {
        view.numberFormatText.setText(view.formats[item.getItemId()]);
        // Item ids are indexes into formats, so the stored value is one-based: the first format
        // stores 1.
        view.valueType.addIntParameter(ParameterKey.DECIMAL_FORMAT, item.getItemId() + 1);
        return true;
    }
}
