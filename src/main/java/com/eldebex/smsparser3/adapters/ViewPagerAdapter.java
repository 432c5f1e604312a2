/*
 * Pager adapter over a fixed list of prebuilt views and a matching list of titles. Each page is
 * the view at its position: it is added to the container when instantiated and removed when
 * destroyed. The titles list needs an entry for each view, or getPageTitle throws.
 */
package com.eldebex.smsparser3.adapters;

import android.view.View;
import android.view.ViewGroup;

import java.util.List;

public final class ViewPagerAdapter extends android.support.v4.view.PagerAdapter {

    private final List<View> views;
    private final List<String> titles;

    public ViewPagerAdapter(List<View> views, List<String> titles) {
        this.views = views;
        this.titles = titles;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = views.get(position);
        // The view is inserted at index 0 of the container, and its position in the pager comes
        // from the adapter, not from the order of the container's children.
        container.addView(view, 0);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object view) {
        container.removeView((View) view);
    }

    @Override
    public int getCount() {
        return views.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the view itself as the page key, so a page matches when the key
        // equals the view.
        return view.equals(object);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles.get(position);
    }
}
