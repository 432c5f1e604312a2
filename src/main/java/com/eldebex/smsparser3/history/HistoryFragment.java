/*
 * Shows a parser's history in two swipeable tabs: received messages in a recycler list and
 * variables in an expandable list, both filled from the activity-scoped HistoryViewModel. The
 * parser comes in through the fragment arguments and is read back in onCreate. refreshLists builds
 * both tabs. It runs at once when the view model is already loaded; otherwise it runs later from a
 * DoneListener set on the view model while a progress indicator shows. The toolbar history item
 * opens an export popup handled by ExportMenuListener. The clear action on a variable passes it to
 * HistoryViewModel.exportEntity with a runnable that reloads the view model.
 */
package com.eldebex.smsparser3.history;

import android.arch.lifecycle.ViewModelProviders;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;

import com.eldebex.smsparser3.R;
import com.eldebex.smsparser3.adapters.VariableListAdapter;
import com.eldebex.smsparser3.adapters.HistoryAdapter;
import com.eldebex.smsparser3.adapters.ViewPagerAdapter;
import com.eldebex.smsparser3.fragments.BaseFragment;
import com.eldebex.smsparser3.model2.Entity;
import com.eldebex.smsparser3.model2.Parser2;
import com.eldebex.smsparser3.model2.Variable2;
import com.eldebex.smsparser3.viewModels.HistoryViewModel;
import com.eldebex.smsparser3.views.EmptyExpandableListView;
import com.eldebex.smsparser3.views.EmptyRecyclerView;

import java.util.ArrayList;

public final class HistoryFragment extends BaseFragment {
    /**
     * Called from onHomePressed; the reference is dropped in onDetach, so the host has to set it
     * again after each attach.
     */
    public interface Callback {
        void onChanged();
    }

    public Callback listener;

    /**
     * Package-private so the listener and runner classes in this package can reach it; it is
     * scoped to the activity, so it outlives this fragment's view.
     */
    HistoryViewModel viewModel;

    private ViewPager viewPager;
    private EmptyRecyclerView recyclerView;
    private EmptyExpandableListView expandableView;
    /**
     * Holds the VariableListAdapter of the variables tab; a new one replaces it on every
     * refreshLists call.
     */
    private com.eldebex.smsparser3.adapters.base.ExpandableItemAdapter adapter;

    /**
     * Parser read from the arguments; refreshLists hands it to HistoryAdapter as the only element
     * of the parser list.
     */
    private Parser2 entity;

    public static HistoryFragment newInstance(Parser2 entity) {
        HistoryFragment fragment =  new HistoryFragment();

        Bundle args = new Bundle();
        // onCreate reads the parser back under this same key, so the two strings must stay
        // identical.
        args.putParcelable("com.eldebex.smsparser3.extra.ENTITY", entity);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getArguments() is only filled when the fragment was built through newInstance.
        entity = getArguments().getParcelable("com.eldebex.smsparser3.extra.ENTITY");

        // Using the activity as scope returns the same view model instance to every fragment of
        // that activity.
        viewModel = ViewModelProviders.of(getActivity()).get(HistoryViewModel.class);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_history, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = createContentView(inflater,container,R.layout.fragment_tabs,null,0,0);

        viewPager = view.findViewById(R.id.viewPager);

        ArrayList<String> titles = new ArrayList<>();
        titles.add(getResources().getString(R.string.title_history_sms));
        titles.add(getResources().getString(R.string.title_history_variables));

        ArrayList<View> views = new ArrayList<>();

        View tabView = inflater.inflate(R.layout.fragment_entities, viewPager, false);
        recyclerView = setupRecyclerView(tabView,0);
        views.add(tabView);

        tabView = inflater.inflate(R.layout.tab_history_variables,viewPager,false);
        expandableView = tabView.findViewById(R.id.expandableViewEntities);
        views.add(tabView);

        ViewPagerAdapter adapter = new ViewPagerAdapter(views,titles);

        viewPager.setAdapter(adapter);
        // Tab 0 is the message list and tab 1 the variables list, in the same order as the titles.
        viewPager.setCurrentItem(0);

        // Show the lists right away if the history is already loaded, otherwise wait for it
        if(viewModel.loaded) {
            refreshLists();
        } else {
            showProgress();
            // The view model keeps a single listener, so this replaces any earlier one; on
            // completion it hides the progress shown above and fills both tabs.
            viewModel.listener = new HistoryReloadListener(this);
        }

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the host callback here means onHomePressed does nothing until a new listener is
        // set.
        listener = null;
    }

    @Override
    public String getScreenTitle() {
        return getActivity().getResources().getString(R.string.title_history);
    }

    @Override
    protected void onHomePressed() {
        if(listener != null)
            listener.onChanged();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == R.id.menu_history) {
            // The popup is anchored to the toolbar view that has the same id as the selected menu
            // item.
            PopupMenu menu = new PopupMenu(getActivity(),getView().findViewById(R.id.menu_history));

            menu.inflate(R.menu.menu_history_export);
            menu.setOnMenuItemClickListener(new ExportMenuListener(this));
            menu.show();
        }

        // The result of super is returned even when the history item was handled here.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onMenuItemSelected(MenuItem menuItem, Entity entity) {
        switch (menuItem.getItemId()) {
            case R.id.menu_clear:
                // The cast assumes the clear item is only offered for variables; any other entity
                // type here throws ClassCastException.
                Variable2 item = (Variable2) entity;
                showProgress();
                // The listener is set before the export starts, so when the view model reports
                // done, HistoryRefreshListener hides the progress and rebuilds both lists.
                viewModel.listener = new HistoryRefreshListener(this);
                HistoryViewModel.exportEntity(item,new HistoryReviewRunner(this));

                break;
        }
    }

    /**
     * Needs onCreateView to have run, since it writes to recyclerView and expandableView; each
     * call makes new adapters rather than updating the old ones.
     */
    final void refreshLists() {
        ArrayList<Entity> items = new ArrayList<>();
        // Copies the entries so the adapter gets its own list and not the view model's.
        items.addAll(viewModel.entries);

        ArrayList<Parser2> parsers = new ArrayList<>();
        parsers.add(entity);

        HistoryAdapter adapter = new HistoryAdapter(getActivity(),this,recyclerView,items,parsers);
        recyclerView.setAdapter(adapter);

        ArrayList<Entity> data = new ArrayList<>();
        // The variables are copied the same way before the VariableListAdapter gets them.
        data.addAll(viewModel.entities);

        this.adapter = new VariableListAdapter(getActivity(),this,data);
        expandableView.setAdapter(this.adapter);
    }
}
