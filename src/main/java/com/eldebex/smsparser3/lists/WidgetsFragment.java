/*
 * Shows widgets in two tabs, active and deleted, split by each widget's deleted flag when the
 * loader delivers. Each tab has its own recycler view and WidgetAdapter, and the adapter a menu
 * request comes from decides which popup and listener class are used. After the split, the widgets
 * go to MainViewModel.resolveItems, and WidgetUpdateListener puts the resolved copies in place.
 * Actions that change a widget show progress and end in loadData, which rebuilds both lists from
 * the loader.
 */
package com.eldebex.smsparser3.lists;

import android.os.Bundle;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;

import com.eldebex.smsparser3.R;
import com.eldebex.smsparser3.adapters.ViewPagerAdapter;
import com.eldebex.smsparser3.adapters.WidgetAdapter;
import com.eldebex.smsparser3.adapters.base.BaseListAdapter;
import com.eldebex.smsparser3.model.type.EntityType;
import com.eldebex.smsparser3.model2.Entity;
import com.eldebex.smsparser3.model2.Widget;
import com.eldebex.smsparser3.viewModels.MainViewModel;
import com.eldebex.smsparser3.views.EmptyRecyclerView;

import java.util.ArrayList;
import java.util.List;

public final class WidgetsFragment extends MainFragment {
    public interface WidgetListener {
        void onNewWidget();
        void onEditWidget(Widget item);
    }

    /**
     * Kept apart from the inherited listener; it handles new widget from the home button and edit
     * from the active menu, and is cleared in onDetach.
     */
    public WidgetListener listener4;

    private ViewPager viewPager;
    private EmptyRecyclerView activeView;
    private EmptyRecyclerView deletedView;

    /**
     * Package-private so WidgetUpdateListener can replace items in them; onMenuItemSelected
     * compares adapters by identity to tell the tabs apart.
     */
    WidgetAdapter activeAdapter;
    WidgetAdapter deletedAdapter;

    /**
     * Typed as Entity lists so they can go straight to WidgetAdapter; both are rebuilt on every
     * load.
     */
    ArrayList<Entity> activeWidgets;
    ArrayList<Entity> deletedWidgets;

    public static WidgetsFragment newInstance() {
        return new WidgetsFragment();
    }

    @Override
    public void onLoadFinished(Loader<List<Entity>> loader, List<Entity> data) {
        // Fresh lists on every load, so stale entries from an earlier load never remain.
        activeWidgets = new ArrayList<>();
        deletedWidgets = new ArrayList<>();

        ArrayList<Widget> widgets = new ArrayList<>();

        for(Entity item : data) {
            // Entities that are not widgets are skipped, so they show in neither tab and are not
            // resolved.
            if(item instanceof Widget) {
                Widget widget = (Widget) item;

                (widget.deleted ? deletedWidgets : activeWidgets).add(item);

                widgets.add(widget);
            }
        }

        activeAdapter = new WidgetAdapter(getActivity(),this,recyclerView,activeWidgets);
        activeView.setAdapter(activeAdapter);

        deletedAdapter = new WidgetAdapter(getActivity(),this,recyclerView,deletedWidgets);
        deletedView.setAdapter(deletedAdapter);

        // Resolving starts only after both adapters exist, because WidgetUpdateListener calls
        // replaceItem on them.
        MainViewModel.resolveItems(widgets, new WidgetUpdateListener(this));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set in onCreate so the type code exists before onStart can trigger loadData.
        entityType = EntityType.WIDGET;
    }

    /**
     * Empty on purpose, so the add menu that MainFragment inflates is not shown on this screen.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = createContentView(inflater,container,R.layout.fragment_tabs,null,R.menu.menu_main,4);

        viewPager = view.findViewById(R.id.viewPager);

        ArrayList<String> titles = new ArrayList<>();
        titles.add(getResources().getString(R.string.title_widgets_active));
        titles.add(getResources().getString(R.string.title_widgets_deleted));

        ArrayList<View> views = new ArrayList<>();

        View tabView = inflater.inflate(R.layout.fragment_entities,viewPager,false);
        activeView = tabView.findViewById(R.id.viewEntities);
        activeView = setupRecyclerView(tabView,R.string.list_widgets_not_found);
        views.add(tabView);

        tabView = inflater.inflate(R.layout.fragment_entities,viewPager,false);
        deletedView = tabView.findViewById(R.id.viewEntities);
        deletedView = setupRecyclerView(tabView,R.string.list_widgets_not_found);
        views.add(tabView);

        // Tab 0 is active and tab 1 deleted, matching the order of the titles.
        ViewPagerAdapter adapter = new ViewPagerAdapter(views,titles);

        viewPager.setAdapter(adapter);
        viewPager.setCurrentItem(0);

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener4 = null;
    }

    @Override
    protected void onHomePressed() {
        // On this screen the home action starts a new widget, and does nothing while listener4 is
        // null.
        if(listener4 != null)
            listener4.onNewWidget();
    }

    @Override
    public String getScreenTitle() {
        return getActivity().getResources().getString(R.string.title_widgets);
    }

    @Override
    public void onMenuItemSelected(BaseListAdapter adapter, int i, MenuItem menuItem, Entity entity) {
        // The cast assumes both adapters only hold widgets, which onLoadFinished ensures.
        Widget widget = (Widget) entity;

        if(adapter == activeAdapter) {
            // The popup is anchored to the row view at position i, as laid out by the recycler's
            // layout manager.
            PopupMenu menu = new PopupMenu(getActivity(),activeView.getRecyclreView().getLayoutManager().findViewByPosition(i));
            menu.inflate(R.menu.menu_widget_active);
            menu.setOnMenuItemClickListener(new ActiveWidgetMenuListener(this,widget));
            menu.show();
        } else if(adapter == deletedAdapter) {
            PopupMenu menu = new PopupMenu(getActivity(),deletedView.getRecyclreView().getLayoutManager().findViewByPosition(i));
            menu.inflate(R.menu.menu_widget_deleted);
            menu.setOnMenuItemClickListener(new DeletedWidgetMenuListener(this,widget));
            menu.show();
        }
    }

    @Override
    protected void loadData() {
        Bundle args = new Bundle();
        args.putIntArray("com.eldebex.smsparser3.extra.ENTITY_ARRAY",new int[]{ entityType.code });

        getLoaderManager().restartLoader(0,args,this);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Both tabs refresh through the same loadData, so a refresh started in either tab reloads
        // both lists.
        activeView.startRefresh(this::loadData);
        deletedView.startRefresh(this::loadData);
    }

    /**
     * Used after undo: it hides the progress the menu listener showed, then reloads both tabs.
     */
    final void refreshWidgets() {
        hideProgress();
        loadData();
    }
}
