/*
 * Forwards restore-button clicks to the fragment, which reads the current selection and options
 * itself.
 */
package com.eldebex.smsparser3.backup2;

import android.view.View;

final class RestoreClickListener implements View.OnClickListener
{
	private final RestoreFragment fragment;

	RestoreClickListener(RestoreFragment restoreFragment)
	{
		this.fragment = restoreFragment;
	}

	@Override
	public void onClick(View v)
	{
		this.fragment.restoreSelected();
	}
}
