/*
 * Handles the custom-range button in FinishFragment by opening a PeriodDialog whose answer goes to
 * a PeriodPickerCallback; the callback reaches the fragment back through this object's fragment
 * field.
 */
package com.eldebex.smsparser3.fragments.variable;

import android.view.View;

import com.eldebex.smsparser3.dialogs.PeriodDialog;

final class PeriodClickListener implements View.OnClickListener {

    final FinishFragment fragment;

    PeriodClickListener(FinishFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view) {
        final PeriodDialog dialog = PeriodDialog.newInstance();
        // The callback gets this listener rather than the fragment, which is why fragment is
        // package-private and not private.
        dialog.listener = new PeriodPickerCallback(this);
        dialog.showDialog(fragment.getActivity());
    }
}
