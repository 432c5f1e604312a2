/*
 * Lists saved widgets and hands selections to a Listener. onStart and the list's refresh callback
 * both call loadItems, which restarts loader 0 for the widget entity type. onLoadFinished shows
 * the loaded entities at once, then asks WidgetViewModel.loadAll for each widget in full and swaps
 * every result into the list and adapter as it arrives. Menu item selection reports the widget
 * through onWidgetSelected, and the home action calls onAddWidget; both are skipped when no
 * listener is set.
 */
package com.eldebex.smsparser3.widgeteditor;

import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.eldebex.smsparser3.R;
import com.eldebex.smsparser3.adapters.WidgetAdapter;
import com.eldebex.smsparser3.adapters.base.BaseListAdapter;
import com.eldebex.smsparser3.model2.Entity;
import com.eldebex.smsparser3.model2.Widget;
import com.eldebex.smsparser3.loader.EntityListLoader;
import com.eldebex.smsparser3.model.type.EntityType;
import com.eldebex.smsparser3.viewModels.WidgetViewModel;
import com.eldebex.smsparser3.views.EmptyRecyclerView;

import java.util.ArrayList;
import java.util.List;

public final class WidgetListFragment extends ViewModelFragment implements LoaderManager.LoaderCallbacks<List<Entity>>
{
    protected BaseListAdapter   adapter;
    /**
     * Set by the host and may be null, in which case selections and the add action do nothing.
     */
    public Listener             listener;
    private EmptyRecyclerView   widgetList;
    /**
     * Passed to the adapter; the loadAll callback replaces entries in it by UUID.
     */
    private ArrayList<Entity> widgets;

    // -----------------------------------------------------------------------------------------------------------------------------------
    // Static
    // -----------------------------------------------------------------------------------------------------------------------------------

    public static WidgetListFragment newInstance()
    {
        WidgetListFragment fragment = new WidgetListFragment();
        return fragment;
    }

    // -----------------------------------------------------------------------------------------------------------------------------------
    // Interfaces
    // -----------------------------------------------------------------------------------------------------------------------------------

    public interface Listener
    {
        void onWidgetSelected(Widget entity);
        void onAddWidget();
    }

    // -----------------------------------------------------------------------------------------------------------------------------------
    // LoaderManager.LoaderCallbacks
    // -----------------------------------------------------------------------------------------------------------------------------------

    @Override
    public final android.support.v4.content.Loader<List<Entity>> onCreateLoader(final int id, final Bundle args)
    {
        // args carries the entity type array that loadItems puts in the bundle.
        return new EntityListLoader(getActivity(), args);
    }

    @Override
    public final void onLoaderReset(final android.support.v4.content.Loader<List<Entity>> loader)
    {
        loader.reset();
    }

    @Override
    public final void onLoadFinished(final android.support.v4.content.Loader<List<Entity>> loader, final List<Entity> data)
    {
        // A new list and a new adapter are built on every load, so whatever an earlier load showed
        // is replaced.
        widgets = new ArrayList<>();
        widgets.addAll(data);
        adapter = new WidgetAdapter(getActivity(), this, widgetList, widgets);
        widgetList.setAdapter(adapter);

        ArrayList<Widget> load = new ArrayList<>();
        for(Entity w : data)
        {
            // Each entity is cast to Widget, which relies on loadItems requesting only the WIDGET
            // type.
            load.add((Widget) w);
        }

        // Replace each widget in the list once its full data is loaded
        WidgetViewModel.loadAll(load, (Widget widget) -> {
            // Finds the loaded widget by UUID. If it is no longer in the list, idx stays -1 and
            // the list is left unchanged, but the adapter is still asked to replace the item.
            // Example: with widgets [A, B], a loaded B gives idx 1 and replaces entry 1.
            int idx = -1;
            for(int i = 0; i < widgets.size(); i++)
            {
                if(widgets.get(i).getUuid().equals(widget.getUuid()))
                {
                    idx = i;
                    break;
                }
            }
            if(idx >= 0)
            {
                widgets.set(idx, widget);
            }
            adapter.replaceItem(widget);
        });
    }

    @Override
    public final void onMenuItemSelected(final BaseListAdapter adapter,
                                         final int menuItemResource,
                                         final MenuItem item,
                                         final Entity data)
    {
        try
        {

            // If data is not a Widget, the ClassCastException is printed by the catch and
            // otherwise ignored. menuItemResource and item are never read, so every menu item
            // selects the widget.
            Widget widget = (Widget) data;
            if(listener != null)
            {
                listener.onWidgetSelected(widget);
            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }

    @Override
    protected final void onHomePressed()
    {
        // The home action stands for adding a widget, which is left to the listener.
        if(listener != null)
        {
            listener.onAddWidget();
        }
    }

    @Override
    public final String getScreenTitle()
    {
        return getActivity().getResources().getString(R.string.title_widgets);
    }

    protected final void loadItems()
    {
        Bundle bundle = new Bundle();
        // Requests only widget entities. Loader id 0 is reused, so restartLoader replaces any load
        // still in progress instead of starting a second one.
        int[] entities = {EntityType.WIDGET.code};
        bundle.putIntArray("com.eldebex.smsparser3.extra.ENTITY_ARRAY", entities);
        getLoaderManager().restartLoader(0, bundle, this);
    }

    @Override
    public final View onCreateView(final LayoutInflater inflater,
                                   final ViewGroup container,
                                   final Bundle savedInstanceState)
    {
        View layout = createContentView(inflater, container, R.layout.fragment_entities, null, 0, 0);
        widgetList = setupRecyclerView(layout, R.string.list_widgets_not_found);
        // Refresh reloads through the same loadItems path that onStart uses.
        widgetList.setOnRefresh(this::loadItems);
        return layout;
    }

    @Override
    public final void onStart()
    {
        super.onStart();
        // widgetList is null until onCreateView has run; past that point the list reloads every
        // time the fragment starts.
        if(widgetList != null)
        {
            widgetList.startRefresh(this::loadItems);
        }
    }
}
