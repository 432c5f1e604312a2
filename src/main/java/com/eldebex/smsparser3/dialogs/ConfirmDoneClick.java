/*
 * Done button handler for ConfirmDialog: calls listener.onConfirm only when a listener is set, and
 * closes the dialog either way.
 */
package com.eldebex.smsparser3.dialogs;

import android.view.View;

final class ConfirmDoneClick implements View.OnClickListener {
	private final ConfirmDialog dialog;
	
	ConfirmDoneClick(ConfirmDialog dialog) {
		this.dialog = dialog;
	}
	
	@Override
	public final void onClick(View v) {
		if (dialog.listener != null){
			dialog.listener.onConfirm();
		}
		dialog.dismiss();
	}
}
