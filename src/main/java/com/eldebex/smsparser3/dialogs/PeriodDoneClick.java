/*
 * Done handler for PeriodDialog: delegates to submit, which checks the range and closes only on
 * success.
 */
package com.eldebex.smsparser3.dialogs;

import android.view.View;

final class PeriodDoneClick implements View.OnClickListener {
	private final PeriodDialog dialog;
	
	PeriodDoneClick(PeriodDialog dialog) {
		this.dialog = dialog;
	}
	
	@Override
	public final void onClick(View v) {
		dialog.submit();
	}
}
