/*
 * Forwards a click on a row's radio button to the single-choice adapter with the position captured
 * at bind time. The adapter selects that row and notifies its listeners.
 */
package com.eldebex.smsparser3.adapters.base;

import android.view.View;

final class RadioClickListener implements View.OnClickListener {
    private final SingleChoiceAdapter adapter;
    private final int position;

    RadioClickListener(SingleChoiceAdapter adapter, int position) {
        this.adapter = adapter;
        this.position = position;
    }

    @Override
    public final void onClick(View view) {
        adapter.onRadioClicked(position);
    }
}
