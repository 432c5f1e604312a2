/*
 * Clears the activity's exitPending flag when run, ending whatever pending-exit state the activity
 * had set.
 */
package com.eldebex.smsparser3.activities;

final class ResetFlagRunnable implements Runnable {
	private final MainActivity activity;

	ResetFlagRunnable(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		activity.exitPending = false;
	}
}
