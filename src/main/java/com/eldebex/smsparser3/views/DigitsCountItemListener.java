/*
 * Handles a pick in the digits popup: it shows the chosen entry and stores its parsed value as the
 * DIGITS_COUNT parameter.
 */
package com.eldebex.smsparser3.views;

import android.view.MenuItem;
import android.widget.PopupMenu;

import com.eldebex.smsparser3.model.type.ParameterKey;

final class DigitsCountItemListener implements PopupMenu.OnMenuItemClickListener {
    private final ValueTypeFormatView view;

    DigitsCountItemListener(ValueTypeFormatView view) {
        this.view = view;
    }

    @Override
    public final boolean onMenuItemClick(MenuItem item) {
        view.digitsCountText.setText(view.digits[item.getItemId()]);
        // Stores the parsed number, not the position: an entry "4" stores 4. An entry that is not
        // an integer string makes Integer.valueOf throw NumberFormatException.
        view.valueType.addIntParameter(ParameterKey.DIGITS_COUNT, Integer.valueOf(view.digits[item.getItemId()]).intValue());
        return true;
    }
}
