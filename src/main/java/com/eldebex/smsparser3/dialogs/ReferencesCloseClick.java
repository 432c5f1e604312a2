/*
 * Done handler for ReferencesDialog: closes the dialog; it is the dialog's only button handler.
 */
package com.eldebex.smsparser3.dialogs;

import android.view.View;

final class ReferencesCloseClick implements View.OnClickListener {
	private final ReferencesDialog dialog;
	
	ReferencesCloseClick(ReferencesDialog dialog) {
		this.dialog = dialog;
	}
	
	@Override
	public final void onClick(View v) {
		dialog.dismiss();
	}
}
