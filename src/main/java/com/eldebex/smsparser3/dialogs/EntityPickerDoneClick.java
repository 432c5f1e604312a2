/*
 * Done handler for EntityPickerDialog: delegates to submit, which validates, reports the selection
 * and closes.
 */
package com.eldebex.smsparser3.dialogs;

import android.view.View;

final class EntityPickerDoneClick implements View.OnClickListener {
	private final EntityPickerDialog dialog;
	
	EntityPickerDoneClick(EntityPickerDialog dialog) {
		this.dialog = dialog;
	}
	
	@Override
	public final void onClick(View v) {
		dialog.submit();
	}
}
