/*
 * Done handler for HelpDialog: closes the dialog; nothing is reported to any listener.
 */
package com.eldebex.smsparser3.dialogs;

import android.view.View;

final class HelpCloseClick implements View.OnClickListener {
	private final HelpDialog dialog;
	
	HelpCloseClick(HelpDialog dialog) {
		this.dialog = dialog;
	}
	
	@Override
	public final void onClick(View v) {
		dialog.dismiss();
	}
}
