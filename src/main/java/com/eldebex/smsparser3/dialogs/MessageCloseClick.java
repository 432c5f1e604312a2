/*
 * Done handler for MessageDialog: closes the dialog; it reports nothing to a listener.
 */
package com.eldebex.smsparser3.dialogs;

import android.view.View;

final class MessageCloseClick implements View.OnClickListener {
	private final MessageDialog dialog;
	
	MessageCloseClick(MessageDialog dialog) {
		this.dialog = dialog;
	}
	
	@Override
	public final void onClick(View v) {
		dialog.dismiss();
	}
}
