/*
 * After the parser view model completes, hides the progress overlay and then calls finishSaving on
 * owner.this$0.
 */
package com.eldebex.smsparser3.activities;

import com.eldebex.smsparser3.viewModels.ParserViewModel;

final class ParserSubtaskListener implements ParserViewModel.CompleteListener {
	private final ParserActivity$9 owner;

	ParserSubtaskListener(ParserActivity$9 owner) {
		this.owner = owner;
	}

	@Override
	public void onComplete() {
		owner.this$0.hideProgress();
		owner.this$0.finishSaving();
	}
}
