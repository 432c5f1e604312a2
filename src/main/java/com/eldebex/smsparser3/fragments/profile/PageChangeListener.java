/*
 * Keeps the fragment's tab index in step with the pager and swaps the toolbar menu whenever a page
 * is selected.
 */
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
	public void onPageScrollStateChanged(int state)
	{
	}

	@Override
	public void onPageScrolled(int i, float v, int pixels)
	{
	}

	@Override
	public void onPageSelected(int i)
	{
		// Position must be set first because refreshMenu reads it to pick the menu.
		fragment.position = i;
		fragment.refreshMenu();
	}
}
