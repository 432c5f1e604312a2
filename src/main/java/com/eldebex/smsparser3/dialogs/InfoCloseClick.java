/*
 * Done handler for InfoDialog: closes the dialog without opening the store page.
 */
package com.eldebex.smsparser3.dialogs;

import android.view.View;

final class InfoCloseClick implements View.OnClickListener {
	private final InfoDialog dialog;
	
	InfoCloseClick(InfoDialog dialog) {
		this.dialog = dialog;
	}
	
	@Override
	public final void onClick(View v) {
		dialog.dismiss();
	}
}
