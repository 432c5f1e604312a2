/*
 * Feeds a ViewPager's tabs from two parallel lists kept by reference. The page count and each
 * page's fragment come from fragments, and the tab title at the same position comes from titles,
 * so titles needs an entry for every fragment.
 */
package com.eldebex.smsparser3.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import java.util.List;

public final class TabPagerAdapter extends android.support.v4.app.FragmentPagerAdapter {

    private final List<Fragment> fragments;
    private final List<String> titles;


    public TabPagerAdapter(FragmentManager fm, List<Fragment> fragments, List<String> titles) {
        super(fm);
        this.fragments = fragments;
        this.titles = titles;
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles.get(position);
    }
}
