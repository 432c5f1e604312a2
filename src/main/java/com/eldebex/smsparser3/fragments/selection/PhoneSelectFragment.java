/*
 * Shows phone contacts from one ContactSource in a list and reports the chosen ones to a
 * PhoneSelectListener. Each start triggers a refresh that restarts loader 0 with the source code.
 * The loaded list is copied and wrapped in either a single-choice or a multi-choice adapter. On
 * DONE the selected positions are mapped back to Phone2 items, home reports cancel, and detaching
 * drops the listener.
 */
package com.eldebex.smsparser3.fragments.selection;

import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.eldebex.smsparser3.R;
import com.eldebex.smsparser3.adapters.base.MultiChoiceAdapter;
import com.eldebex.smsparser3.adapters.base.SingleChoiceAdapter;
import com.eldebex.smsparser3.adapters.PhoneSelectAdapter;
import com.eldebex.smsparser3.adapters.SimplePhoneAdapter;
import com.eldebex.smsparser3.model2.Entity;
import com.eldebex.smsparser3.model2.Phone2;
import com.eldebex.smsparser3.fragments.BaseFragment;
import com.eldebex.smsparser3.loader.PhoneContactsLoader;
import com.eldebex.smsparser3.model.type.ContactSource;
import com.eldebex.smsparser3.model.type.EditorAction;
import com.eldebex.smsparser3.views.BottomToolbar;
import com.eldebex.smsparser3.views.EmptyRecyclerView;

import java.util.ArrayList;
import java.util.List;

public final class PhoneSelectFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<List<Phone2>> {

    private ContactSource source;

    private boolean singleChoice;

    public PhoneSelectListener listener;
    private EmptyRecyclerView recyclerView;
    private ArrayList<Entity> phones;
    private MultiChoiceAdapter multiChoiceAdapter;
    private SingleChoiceAdapter singleChoiceAdapter;

    public interface PhoneSelectListener {

        void onSelected(ArrayList<Phone2> phones);

        void onCancel();

    }

    public static PhoneSelectFragment newInstance(ContactSource source) {
        PhoneSelectFragment fragment = new PhoneSelectFragment();
        Bundle args = new Bundle();

        // Always false here, so fragments made through newInstance use multi-choice; the source is
        // stored by its code and read back in onCreate.
        args.putBoolean("com.eldebex.smsparser3.extra.CHOICE_TYPE", false);
        args.putInt("com.eldebex.smsparser3.extra.PHONE_SOURCE", source.code);

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Loader<List<Phone2>> onCreateLoader(int id, Bundle args) {
        return new PhoneContactsLoader(getActivity(), args);
    }

    @Override
    public void onLoadFinished(Loader<List<Phone2>> loader, List<Phone2> list) {
        // A fresh list replaces the previous one on every load, and the new adapter is built over
        // it, so adapter positions index this list.
        phones = new ArrayList<>();
        phones.addAll(list);

        if (singleChoice) {
            singleChoiceAdapter = new PhoneSelectAdapter(getActivity(), this, recyclerView, phones);
            recyclerView.setAdapter(singleChoiceAdapter);
        } else {
            multiChoiceAdapter = new SimplePhoneAdapter(getActivity(), recyclerView, phones);
            recyclerView.setAdapter(multiChoiceAdapter);
        }
    }

    @Override
    public void onLoaderReset(Loader<List<Phone2>> loader) {
        loader.reset();
    }

    @Override
    public void onAction(EditorAction action, String name) {
        switch (action) {
            case DONE:
                if (listener != null) {
                    PhoneSelectListener listener = this.listener;
                    ArrayList<Phone2> result = new ArrayList<>();
                    if (singleChoice) {
                        // A selectedPosition below zero means nothing is chosen, and the adapter
                        // stays null until the first load finishes; either case gives an empty
                        // result.
                        if (singleChoiceAdapter != null && singleChoiceAdapter.selectedPosition >= 0)
                            result.add((Phone2) phones.get(singleChoiceAdapter.selectedPosition));
                    } else if (multiChoiceAdapter != null) {
                        // Each checked position indexes phones, the list the adapter was built
                        // over, so the result follows the order of getCheckedPositions.
                        for (Integer position : multiChoiceAdapter.getCheckedPositions()) {
                            result.add((Phone2) phones.get(position));
                        }
                    }
                    // Called even when nothing is selected, with an empty list.
                    listener.onSelected(result);
                }
                break;
        }
    }

    @Override
    protected void onHomePressed() {
        if (this.listener != null) this.listener.onCancel();
    }

    @Override
    public String getScreenTitle() {
        return getActivity().getResources().getString(R.string.title_phones_select);
    }

    protected void loadPhones() {
        Bundle args = new Bundle();

        args.putInt("com.eldebex.smsparser3.extra.PHONE_SOURCE", source.code);

        // restartLoader drops any running load for id 0 and starts a new one with these args, so
        // each refresh begins a fresh load.
        getLoaderManager().restartLoader(0, args, this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        singleChoice = getArguments().getBoolean("com.eldebex.smsparser3.extra.CHOICE_TYPE", false);
        // The stored code is used as an index into values(), so it must equal the constant's
        // ordinal, or this picks the wrong source or throws.
        source = ContactSource.values()[getArguments().getInt("com.eldebex.smsparser3.extra.PHONE_SOURCE")];

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View parent = createContentView(inflater, container, R.layout.fragment_entities,
                new BottomToolbar.State(false, false, true, null), 0, 0);
        recyclerView = setupRecyclerView(parent, R.string.list_phones_not_found);
        // Pull-to-refresh reloads the same source through loadPhones.
        recyclerView.setOnRefresh(this::loadPhones);

        return parent;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that a DONE or home press after detaching reports to nobody instead of to a
        // stale host.
        this.listener = null;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Runs on every start, so returning to the screen reloads the phones; recyclerView is set
        // in onCreateView, which runs earlier.
        recyclerView.startRefresh(this::loadPhones);
    }
}
