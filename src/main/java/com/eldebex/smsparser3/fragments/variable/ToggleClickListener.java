/*
 * Makes FinishFragment's three delete toggles behave like radio buttons. A click clears all three
 * and then checks the one clicked, so exactly one stays checked after any click, and clicking the
 * checked one leaves it checked.
 */
package com.eldebex.smsparser3.fragments.variable;

import android.view.View;
import android.widget.ToggleButton;

final class ToggleClickListener implements View.OnClickListener {

    private final FinishFragment fragment;

    ToggleClickListener(FinishFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view) {
        final ToggleButton toggle = (ToggleButton) view;
        // Clearing all three before re-checking the clicked one undoes the ToggleButton's own
        // switch on click, so clicking the checked toggle cannot uncheck it.
        fragment.deleteAllToggle.setChecked(false);
        fragment.deletePeriodToggle.setChecked(false);
        fragment.deleteNoneToggle.setChecked(false);
        toggle.setChecked(true);
    }
}
