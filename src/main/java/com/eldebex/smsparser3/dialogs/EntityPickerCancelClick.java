/*
 * Cancel handler for EntityPickerDialog: closes the dialog without calling submit, so no result
 * reaches the listener.
 */
package com.eldebex.smsparser3.dialogs;

import android.view.View;

final class EntityPickerCancelClick implements View.OnClickListener {
	private final EntityPickerDialog dialog;
	
	EntityPickerCancelClick(EntityPickerDialog dialog) {
		this.dialog = dialog;
	}
	
	@Override
	public final void onClick(View v) {
		dialog.dismiss();
	}
}
