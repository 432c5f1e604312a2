/*
 * List screen for statistics, built on MainFragment: it loads statistic entities, shows them
 * through a StatisticListAdapter and dispatches menu choices. Add, edit, view and home are
 * forwarded to the host through the Callbacks field. Copy and delete show progress and hand an
 * asynchronous check in MainViewModel to CopyStatisticListener or DeleteStatisticListener. Those
 * listeners finish the operation and call back into this fragment to hide progress and reload.
 */
package com.eldebex.smsparser3.lists;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.eldebex.smsparser3.R;
import com.eldebex.smsparser3.adapters.StatisticListAdapter;
import com.eldebex.smsparser3.adapters.base.BaseListAdapter;
import com.eldebex.smsparser3.model2.Entity;
import com.eldebex.smsparser3.model2.Statistic2;
import com.eldebex.smsparser3.model.type.EntityType;
import com.eldebex.smsparser3.viewModels.MainViewModel;

import java.util.List;

public final class StatisticsFragment extends MainFragment {

    /**
     * Host callbacks; onDetach clears this field and each call site tests for null, so actions
     * after detaching do nothing.
     */
    @Nullable
    public Callbacks listener7;

    @NonNull
    public static StatisticsFragment newInstance() {
        return new StatisticsFragment();
    }

    @Override
    public final void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Assigned in onCreate, before onCreateView, so it is set before the list is created and
        // filled.
        entityType = EntityType.STATISTIC;
    }

    @NonNull
    @Override
    public final View onCreateView(@NonNull final LayoutInflater inflater,
            final ViewGroup parent,
            @Nullable final Bundle savedInstanceState) {
        final View view = createContentView(inflater, parent, R.layout.fragment_entities, null,
                R.menu.menu_main, 3);

        recyclerView = setupRecyclerView(view, R.string.list_empty_statistics);
        // Pull-to-refresh reuses loadData, the same reload that follows saves and deletes.
        recyclerView.setOnRefresh(this::loadData);

        return view;
    }

    @Override
    public final void onDetach() {
        super.onDetach();
        // Cleared so the old host is not called after the fragment detaches.
        listener7 = null;
    }

    @Override
    public final void onLoadFinished(@NonNull final Loader<List<Entity>> loader,
            final List<Entity> data) {
        super.onLoadFinished(loader, data);

        // A new adapter is created from the entities field after every finished load, once super
        // has handled the data, and it replaces the current adapter.
        adapter = new StatisticListAdapter(getActivity(), this, recyclerView, entities);
        recyclerView.setAdapter(adapter);
    }

    @Override
    public final boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_add:
                if (listener7 != null) {
                    listener7.onAdd();
                }
                // menu_add counts as handled even with no listener; other ids are passed to the
                // base class.
                break;
            default:
                return super.onOptionsItemSelected(item);
        }

        return true;
    }

    @Override
    public final void onMenuItemSelected(final BaseListAdapter adapter,
            final int position,
            @NonNull final MenuItem item,
            @NonNull final Entity entity) {
        // Items on this screen are statistics; a different entity type would break this cast.
        final Statistic2 statistic = (Statistic2)entity;

        switch (item.getItemId()) {
            case R.id.menu_edit:
                if (listener7 != null) {
                    listener7.onEdit(statistic);
                }
                break;
            case R.id.menu_view:
                if (listener7 != null) {
                    listener7.onView(statistic);
                }
                break;
            case R.id.menu_copy:
                // The indicator stays visible until CopyStatisticListener's save completes and
                // reload() hides it.
                showProgress();
                MainViewModel.checkItem(statistic, new CopyStatisticListener(this));
                break;
            case R.id.menu_delete:
                // DeleteStatisticListener hides this progress when the related items arrive.
                showProgress();
                MainViewModel.checkItem(statistic, new DeleteStatisticListener(this,
                        statistic));
                break;
            default:
                break;
        }
    }

    @Override
    protected final void onHomePressed() {
        if (listener7 != null) {
            listener7.onHome();
        }
    }

    @NonNull
    @Override
    public final String getScreenTitle() {
        return getActivity().getResources().getString(R.string.title_statistics);
    }

    /**
     * Called by CopyStatisticListener after the copy is saved: it hides the progress from before
     * checkItem and reloads the list.
     */
    final void reload() {
        hideProgress();
        loadData();
    }

    /**
     * Navigation requests this screen passes to whatever is assigned to listener7.
     */
    public interface Callbacks {
        void onAdd();

        void onEdit(@NonNull Statistic2 statistic);

        void onHome();

        void onView(@NonNull Statistic2 statistic);
    }
}
