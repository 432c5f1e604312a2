package com.eldebex.smsparser3.dialogs;

import android.view.View;

final class PeriodCancelClick implements View.OnClickListener {
	private final PeriodDialog dialog;
	
	PeriodCancelClick(PeriodDialog dialog) {
		this.dialog = dialog;
	}
	
	@Override
	public final void onClick(View v) {
		// Closes without calling listener, so no period is reported.
		dialog.dismiss();
	}
}
