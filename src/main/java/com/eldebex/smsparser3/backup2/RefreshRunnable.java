/*
 * Refresh callback that reloads the backup list of the delete listener's fragment.
 */
package com.eldebex.smsparser3.backup2;

final class RefreshRunnable implements Runnable
{
	private final DeleteConfirmListener callback;

	RefreshRunnable(DeleteConfirmListener callback)
	{
		this.callback = callback;
	}

	@Override
	public void run()
	{
		callback.fragment.reload();
	}
}
