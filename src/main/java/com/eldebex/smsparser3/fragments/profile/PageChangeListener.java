package com.eldebex.smsparser3.fragments.profile;

import android.support.v4.view.ViewPager;

final class PageChangeListener implements ViewPager.OnPageChangeListener
{
	final ProfileFragment2 fragment;

	PageChangeListener(ProfileFragment2 fragment)
	{
		this.fragment = fragment;
	}

	@Override
	public void b(int state)
	{
	}

	@Override
	public void a(int i, float v)
	{
	}

	@Override
	public void a(int i)
	{
		// Keeps the fragment's tab index in step with the pager, then swaps the menu to match that
		// tab.
		fragment.position = i;
		fragment.refreshMenu();
	}
}
