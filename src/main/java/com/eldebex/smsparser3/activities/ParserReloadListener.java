/*
 * On completion of the parser view model, hides the progress overlay first and then calls
 * finishSaving on owner.this$0.
 */
package com.eldebex.smsparser3.activities;

import com.eldebex.smsparser3.viewModels.ParserViewModel;

final class ParserReloadListener implements ParserViewModel.CompleteListener {
	private final ParserActivity$1 owner;

	ParserReloadListener(ParserActivity$1 owner) {
		this.owner = owner;
	}

	@Override
	public void onComplete() {
		owner.this$0.hideProgress();
		owner.this$0.finishSaving();
	}
}
