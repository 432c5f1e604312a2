/*
 * Base class for the main list screens. It adds plugin entries to the navigation drawer and sends
 * drawer picks to the host's Actions. It also loads the entities of one EntityType through a
 * loader. Subclasses set entityType and supply the recycler view and adapter. onStart starts a
 * refresh whose action calls loadData, which restarts loader 0 with the type code. onLoadFinished
 * copies the result and passes it to MainViewModel.saveItems, whose callback puts each reported
 * item back by uuid into both the list and the adapter.
 */
package com.eldebex.smsparser3.lists;

import android.arch.lifecycle.ViewModelProviders;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.eldebex.smsparser3.R;
import com.eldebex.smsparser3.adapters.base.BaseListAdapter;
import com.eldebex.smsparser3.fragments.BaseFragment;
import com.eldebex.smsparser3.loader.EntityListLoader;
import com.eldebex.smsparser3.model.type.EntityType;
import com.eldebex.smsparser3.model.AppItem;
import com.eldebex.smsparser3.model2.Entity;
import com.eldebex.smsparser3.util.ExtensionHelper;
import com.eldebex.smsparser3.viewModels.MainViewModel;
import com.eldebex.smsparser3.views.EmptyRecyclerView;

import java.util.ArrayList;
import java.util.List;

public abstract class MainFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<List<Entity>> {
    public interface Actions {
        void openParsers();
        void openProfiles();
        void openStatistics();
        void openWidgets();
        void openSettings();
        void backup();
        void openHelp();
        void openAbout();
        void exit();
        void runPlugin(AppItem plugin);

        void openTasks();
    }

    /**
     * Host callbacks; dropped in onDetach.
     */
    public Actions listener;

    protected MainViewModel viewModel;

    /**
     * Set by the subclass before loadData runs; its code is the only element of the type array
     * sent to the loader.
     */
    protected EntityType entityType;

    protected EmptyRecyclerView recyclerView;
    protected BaseListAdapter adapter;

    protected ArrayList<Entity> entities;
    /**
     * Null until configureNavigation runs; onDrawerItemSelected checks for that before matching
     * plugin ids.
     */
    private ArrayList<AppItem> plugins;

    @Override
    public void configureNavigation(NavigationView view) {
        plugins = ExtensionHelper.getInstance().findExtensions();

        if(plugins.size() > 0) {
            Menu menu = view.getMenu();

            // Plugins get the orders 100, 101, 102 and so on, in the order they were found; for
            // example, three plugins take 100, 101 and 102.
            int index = 100;

            for(AppItem item : plugins) {
                // The item id is the plugin's sortIndex, which onDrawerItemSelected compares
                // against to find the plugin to run.
                menu.add(R.id.group_plugins,item.sortIndex,index++,item.label).setIcon(item.icon);
            }
        }
    }

    @Override
    public Loader<List<Entity>> onCreateLoader(int id, Bundle args) {
        return new EntityListLoader(getActivity(), args);
    }

    @Override
    public void onLoaderReset(Loader<List<Entity>> loader) {
        loader.reset();
    }

    @Override
    public void onLoadFinished(Loader<List<Entity>> loader, List<Entity> data) {
        // The lambda below reads the field entities when it runs, not the list built here, so a
        // callback that arrives after a later load has finished updates the newer list.
        entities = new ArrayList<>();
        entities.addAll(data);

        // Replace each resolved item in the list and in the adapter
        MainViewModel.saveItems(entities, (item) -> {
            // Linear search by uuid; the index stays -1 when no entry matches, and then the list
            // is left as it is.
            int index = -1;

            for(int i=0;i<entities.size();i++) {
                if(entities.get(i).getUuid().equals(item.getUuid())) {
                    index = i;
                    break;
                }
            }

            if(index >= 0) {
                entities.set(index,item);
            }

            // The adapter is asked to replace the item even when the list had no matching uuid.
            adapter.replaceItem(item);
        });
    }

    @Override
    public boolean onDrawerItemSelected(MenuItem item) {
        // Screen items return true, settings and exit return false, and backup, help and about
        // break out to the plugin check and the call to super.
        switch (item.getItemId()) {
            case R.id.menu_tasks:
                listener.openTasks();

                return true;

            case R.id.menu_parsers:
                listener.openParsers();

                return true;

            case R.id.menu_profiles:
                listener.openProfiles();

                return true;

            case R.id.menu_statistics:
                listener.openStatistics();

                return true;

            case R.id.menu_widgets:
                listener.openWidgets();

                return true;

            case R.id.menu_settings:
                listener.openSettings();
                return false;

            case R.id.menu_backup:
                listener.backup();
                break;

            case R.id.menu_help:
                listener.openHelp();
                break;

            case R.id.menu_about:
                listener.openAbout();
                break;

            case R.id.menu_exit:
                listener.exit();
                return false;
        }

        // Ids not matched above are compared with each plugin's sortIndex, and only the first
        // match runs.
        if(plugins != null) {
            for(AppItem plugin : plugins) {
                if(item.getItemId() == plugin.sortIndex) {
                    listener.runPlugin(plugin);
                    break;
                }
            }
        }

        return super.onDrawerItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Activity scope, so all fragments of the activity share one MainViewModel.
        viewModel = ViewModelProviders.of(getActivity()).get(MainViewModel.class);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Subclasses can override this to drop the add menu; WidgetsFragment does so with an empty
        // method.
        inflater.inflate(R.menu.menu_add,menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onStart() {
        super.onStart();

        // The null check skips the refresh for subclasses that never assign recyclerView.
        if(recyclerView != null) {
            recyclerView.startRefresh(this::loadData);
        }
    }

    protected void loadData() {
        Bundle args = new Bundle();
        // The extra holds a one-element array with the type code, and onCreateLoader passes these
        // args to EntityListLoader.
        args.putIntArray("com.eldebex.smsparser3.extra.ENTITY_ARRAY",new int[]{ entityType.code });

        // restartLoader drops any earlier load with id 0 and starts a new one, which ends in
        // onLoadFinished.
        getLoaderManager().restartLoader(0,args,this);
    }
}
