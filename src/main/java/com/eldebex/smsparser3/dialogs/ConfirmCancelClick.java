/*
 * Cancel button handler for ConfirmDialog: calls listener.onCancel only when a listener is set,
 * and closes the dialog either way.
 */
package com.eldebex.smsparser3.dialogs;

import android.view.View;

final class ConfirmCancelClick implements View.OnClickListener {
	private final ConfirmDialog dialog;
	
	ConfirmCancelClick(ConfirmDialog dialog) {
		this.dialog = dialog;
	}
	
	@Override
	public final void onClick(View v) {
		if (dialog.listener != null){
			dialog.listener.onCancel();
		}
		dialog.dismiss();
	}
}
