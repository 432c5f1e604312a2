/*
 * Opens a new help dialog on the host activity each time the info button on the profile screen is
 * tapped.
 */
package com.eldebex.smsparser3.fragments.profile;

import android.view.View;

import com.eldebex.smsparser3.dialogs.HelpDialog;

final class InfoClickListener implements View.OnClickListener
{
	private final ProfileFragment2 fragment;

	InfoClickListener(ProfileFragment2 fragment)
	{
		this.fragment = fragment;
	}

	@Override
	public void onClick(View v)
	{
		HelpDialog.newInstance().showDialog(fragment.getActivity());
	}
}
