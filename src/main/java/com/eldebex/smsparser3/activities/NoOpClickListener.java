/*
 * A single shared, stateless click listener that does nothing, used to make a view absorb taps
 * without reacting to them.
 */
package com.eldebex.smsparser3.activities;

import android.view.View;

final class NoOpClickListener implements View.OnClickListener {
	static final View.OnClickListener noOpClickListener = new NoOpClickListener();

	private NoOpClickListener() {

	}

	@Override
	public void onClick(View v) {

	}
}
