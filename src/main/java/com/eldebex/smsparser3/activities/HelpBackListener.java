/*
 * Steps the help web view one page back when its history has an earlier entry. On the first page
 * the click does nothing, so it never leaves the activity.
 */
package com.eldebex.smsparser3.activities;

import android.view.View;
import android.webkit.WebBackForwardList;

final class HelpBackListener implements View.OnClickListener {
	private final HelpActivity activity;

	HelpBackListener(HelpActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		WebBackForwardList history = activity.webView.copyBackForwardList();
		if (history.getCurrentIndex() > 0) {
			activity.webView.goBack();
		}
	}
}
