package com.eldebex.smsparser3.dialogs;

import android.view.View;

final class ConfirmCancelClick implements View.OnClickListener {
	private final ConfirmDialog dialog;
	
	ConfirmCancelClick(ConfirmDialog dialog) {
		this.dialog = dialog;
	}
	
	@Override
	public final void onClick(View v) {
		// Cancel reaches the listener, if one is set, before the dialog closes.
		if (dialog.listener2 != null){
			dialog.listener2.onCancel();
		}
		dialog.close(false);
	}
}
