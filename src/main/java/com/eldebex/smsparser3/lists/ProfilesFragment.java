/*
 * List screen for profiles, built on MainFragment: it loads profile entities, shows them through a
 * ProfileListAdapter and handles the list and item menus. Add, edit and home go to the host
 * through the Callbacks field. Copy and delete show progress and then run an asynchronous check in
 * MainViewModel whose result goes to CopyProfileListener or DeleteProfileListener. The on/off item
 * saves the profile directly and reloads the list.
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
import com.eldebex.smsparser3.adapters.ProfileListAdapter;
import com.eldebex.smsparser3.adapters.base.BaseListAdapter;
import com.eldebex.smsparser3.model2.Entity;
import com.eldebex.smsparser3.model2.Profile;
import com.eldebex.smsparser3.model.type.EntityType;
import com.eldebex.smsparser3.viewModels.MainViewModel;

import java.util.List;

public final class ProfilesFragment extends MainFragment {

    /**
     * Host callbacks; onDetach sets this to null, and each use checks it, so requests made while
     * detached are ignored.
     */
    @Nullable
    public Callbacks listener6;

    @NonNull
    public static ProfilesFragment newInstance() {
        return new ProfilesFragment();
    }

    @Override
    public final void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set in onCreate, which runs before onCreateView, so the type is known before the list is
        // set up and loaded.
        entityType = EntityType.PROFILE;
    }

    @NonNull
    @Override
    public final View onCreateView(@NonNull final LayoutInflater inflater,
            final ViewGroup parent,
            @Nullable final Bundle savedInstanceState) {
        final View view = createContentView(inflater, parent, R.layout.fragment_entities, null,
                R.menu.menu_main, 2);

        recyclerView = setupRecyclerView(view, R.string.list_empty_profiles);
        // Pull-to-refresh uses loadData, the same reload path as after saves and deletes.
        recyclerView.setOnRefresh(this::loadData);

        return view;
    }

    @Override
    public final void onDetach() {
        super.onDetach();
        // Dropped on detach so that later menu actions cannot call the previous host.
        listener6 = null;
    }

    @Override
    public final void onLoadFinished(@NonNull final Loader<List<Entity>> loader,
            final List<Entity> data) {
        super.onLoadFinished(loader, data);

        // Each completed load replaces the adapter with a new one built from the entities field
        // once super has processed the result.
        adapter = new ProfileListAdapter(getActivity(), this, recyclerView, entities);
        recyclerView.setAdapter(adapter);
    }

    @Override
    public final boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_add:
                if (listener6 != null) {
                    listener6.onAdd();
                }
                // Returns true for menu_add even when no listener is attached; other ids fall
                // through to the base class.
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
        // Every row here is a profile; any other entity type would fail this cast.
        final Profile profile = (Profile)entity;

        switch (item.getItemId()) {
            case R.id.menu_edit:
                if (listener6 != null) {
                    listener6.onEdit(profile);
                }
                break;
            case R.id.menu_copy:
                // Progress stays on through the clone and the save until CopyProfileListener calls
                // reload().
                showProgress();
                MainViewModel.checkItem(profile, new CopyProfileListener(this));
                break;
            case R.id.menu_delete:
                // DeleteProfileListener hides this progress as soon as the related items come
                // back.
                showProgress();
                MainViewModel.checkItem(profile, new DeleteProfileListener(this, profile));
                break;
            case R.id.menu_on_ff:
                showProgress();
                // Flips the flag on the listed object itself before saving, so an active profile
                // is saved inactive and an inactive one is saved active.
                profile.isActive = !profile.isActive;
                // After the save, progress is hidden and the list reloads from storage.
                MainViewModel.saveItem(profile, () -> {
                    hideProgress();
                    loadData();
                });
                break;
            default:
                break;
        }
    }

    @Override
    protected final void onHomePressed() {
        if (listener6 != null) {
            listener6.onHome();
        }
    }

    @NonNull
    @Override
    public final String getScreenTitle() {
        return getActivity().getResources().getString(R.string.title_profiles);
    }

    /**
     * Called by CopyProfileListener once the copy is saved; it hides the progress from before
     * checkItem and reloads the list.
     */
    final void reload() {
        hideProgress();
        loadData();
    }

    /**
     * Navigation requests this screen passes to whatever is assigned to listener6.
     */
    public interface Callbacks {
        void onAdd();

        void onEdit(@NonNull Profile profile);

        void onHome();
    }
}
