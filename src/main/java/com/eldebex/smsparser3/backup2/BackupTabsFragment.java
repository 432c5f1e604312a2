/*
 * Hosts the backup screen as a ViewPager with three tabs: full-data backup, single-parser backup
 * and restore. The frame comes from createContentView with no bottom toolbar and no drawer menu.
 * The home action is passed to the public OnDoneListener, so whoever shows this screen decides how
 * to leave it.
 */
package com.eldebex.smsparser3.backup2;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.eldebex.smsparser3.R;
import com.eldebex.smsparser3.adapters.TabPagerAdapter;
import com.eldebex.smsparser3.fragments.BaseFragment;

import java.util.ArrayList;

public final class BackupTabsFragment extends BaseFragment {
    public static BackupTabsFragment newInstance() {
        BackupTabsFragment fragment = new BackupTabsFragment();
        return fragment;
    }

    private ViewPager viewPager;
    /**
     * Set from outside after newInstance; while null, pressing home does nothing.
     */
    public OnDoneListener listener;

    public interface OnDoneListener {
        void onDone();
    }

    @Override
    public final void onHomePressed() {
        if (listener != null) {
            listener.onDone();
        }
    }

    @Override
    public final String getScreenTitle() {
        return getActivity().getResources().getString(R.string.title_backup);
    }

    @Override
    public final View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A null toolbar state and navigation resource 0 give the plain layout with the drawer
        // locked closed.
        View view = createContentView(inflater, container, R.layout.fragment_tabs, null, 0, 0);

        viewPager = view.findViewById(R.id.viewPager);

        ArrayList<String> labels = new ArrayList<>();
        labels.add(getResources().getString(R.string.title_backup_data));
        labels.add(getResources().getString(R.string.title_backup_parser));
        labels.add(getResources().getString(R.string.title_restore));

        ArrayList<Fragment> fragments = new ArrayList<>();
        fragments.add(new BackupDataFragment());
        fragments.add(new BackupParserFragment());
        fragments.add(new RestoreFragment());

        // Tabs are child fragments of this one; labels and fragments pair up by index, so both
        // lists must keep the same order.
        TabPagerAdapter adapter = new TabPagerAdapter(getChildFragmentManager(), fragments, labels);
        viewPager.setAdapter(adapter);
        viewPager.setCurrentItem(0);

        return view;
    }
}
