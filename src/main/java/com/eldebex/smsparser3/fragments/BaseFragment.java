/*
 * Gives each screen a common frame of action-bar toolbar, drawer and optional bottom toolbar
 * around its content layout. It also supplies empty defaults for the list, dropdown, menu and
 * toolbar callbacks it implements, so subclasses override only what they use. Subclasses call
 * createContentView from onCreateView; it sets titleText, drawerLayout, drawerToggle and
 * contentToolbar, which onBack and onOptionsItemSelected read later. In both of those,
 * onHomePressed runs only after the bottom toolbar's toggle has declined the event, and for menu
 * items the drawer toggle as well. validateRequiredFields walks the whole view tree to flag blank
 * required fields.
 */
package com.eldebex.smsparser3.fragments;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.eldebex.smsparser3.R;
import com.eldebex.smsparser3.activities.BaseActivity;
import com.eldebex.smsparser3.adapters.base.BaseListAdapter;
import com.eldebex.smsparser3.adapters.base.ExpandableItemAdapter;
import com.eldebex.smsparser3.model2.Entity;
import com.eldebex.smsparser3.model.type.EditorAction;
import com.eldebex.smsparser3.tree2.Menu2;
import com.eldebex.smsparser3.views.BackClickListener;
import com.eldebex.smsparser3.views.BottomToolbar;
import com.eldebex.smsparser3.views.DoneClickListener;
import com.eldebex.smsparser3.views.DropdownPicker;
import com.eldebex.smsparser3.views.EmptyRecyclerView;
import com.eldebex.smsparser3.views.NextClickListener;
import com.eldebex.smsparser3.views.RequiredEditTextView;
import com.eldebex.smsparser3.views.ToggleMenuClickListener;

import java.util.ArrayList;

public abstract class BaseFragment extends Fragment implements ExpandableItemAdapter.MenuItemListener, BaseListAdapter.ActionListener2, BaseActivity.BackListener, DropdownPicker.SelectionListener, BottomToolbar.ActionListener2 {

    protected CharSequence titleText;
    protected DrawerLayout drawerLayout;
    protected BottomToolbar contentToolbar;
    protected ActionBarDrawerToggle drawerToggle;

    /**
     * Depth-first over the view tree, descending into every ViewGroup. Only required fields whose
     * own visibility is VISIBLE are kept, so a visible field inside a hidden parent is still
     * collected.
     */
    private ArrayList<RequiredEditTextView> collectRequiredFields(ViewGroup context) {
        ArrayList<RequiredEditTextView> fields = new ArrayList<>();
        for (int i = 0; i < context.getChildCount(); i++) {
            View view = context.getChildAt(i);
            if (view instanceof ViewGroup) {
                ArrayList<RequiredEditTextView> f = collectRequiredFields((ViewGroup) view);
                fields.addAll(f);
            } else if (view instanceof RequiredEditTextView) {
                RequiredEditTextView f = (RequiredEditTextView) view;
                if (f.getRequired() && f.getVisibility() == View.VISIBLE) {
                    fields.add(f);
                }
            }
        }
        return fields;
    }

    protected final View createContentView(LayoutInflater inflater, ViewGroup container, int contentLayout,
                                           BottomToolbar.State toolbarState, int navigationRes, int navigationOffset) {
        // A non-null toolbarState picks the layout with a slot for the bottom toolbar;
        // main_content_toolbar is only looked up in that case.
        int layout = toolbarState != null ? R.layout.fragment_main_toolbar : R.layout.fragment_main;
        View view = inflater.inflate(layout, container, false);

        // getScreenTitle is called while the view is being built, before any subclass views exist.
        titleText = getScreenTitle();
        Toolbar toolbar = view.findViewById(R.id.toolbar);
        toolbar.setTitleTextColor(ContextCompat.getColor(getActivity(), R.color.white));
        toolbar.setTitle(R.string.app_name);
        toolbar.setTitle(titleText);
        ((AppCompatActivity) getActivity()).getDelegate().setSupportActionBar(toolbar);
        ((AppCompatActivity) getActivity()).getDelegate().getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        drawerLayout = view.findViewById(R.id.drawer_layout);
        drawerToggle = new ActionBarDrawerToggle(getActivity(), drawerLayout, R.string.drawer_open, R.string.drawer_close);
        drawerLayout.setDrawerListener(drawerToggle);
        // syncState sets the drawer indicator to match whether the drawer is open.
        drawerToggle.syncState();
        if (navigationRes != 0) {
            final NavigationView navigationView = view.findViewById(R.id.menu_content_left);
            navigationView.inflateMenu(navigationRes);

            // add header
            LayoutInflater inflaternv = LayoutInflater.from(getActivity());
            final View headerView = inflaternv.inflate(R.layout.layout_menu_header, null);
            try {
                String info = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
                TextView textViewVersion = headerView.findViewById(R.id.textViewVersion);
                textViewVersion.setText(info);
            } catch (PackageManager.NameNotFoundException e) {
            }
            navigationView.addHeaderView(headerView);

            // navigationOffset is the index of this screen's entry and must lie within the
            // inflated menu, or getItem throws.
            navigationView.getMenu().getItem(navigationOffset).setChecked(true);
            navigationView.setNavigationItemSelectedListener(item -> {
                // The drawer closes before the subclass sees the item, whatever
                // onDrawerItemSelected returns.
                drawerLayout.closeDrawers();
                return onDrawerItemSelected(item);
            });

            configureNavigation(navigationView);
        } else {
            // With no menu resource the indicator is hidden and the drawer cannot be swiped open.
            drawerToggle.setDrawerIndicatorEnabled(false);
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }


        // The bottom toolbar is built in code, pinned to the bottom of its slot, and reports
        // actions to this fragment. Back, next and done are each shown and wired only when the
        // state enables them.
        if (toolbarState != null) {
            contentToolbar = new BottomToolbar(getActivity());
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            contentToolbar.setLayoutParams(layoutParams);

            ViewGroup toolbarContainer = view.findViewById(R.id.main_content_toolbar);
            toolbarContainer.addView(contentToolbar);

            contentToolbar.listener = this;
            boolean backEnabled = toolbarState.backEnabled;
            boolean nextEnabled = toolbarState.nextEnabled;
            boolean doneEnabled = toolbarState.doneEnabled;
            ArrayList<Menu2> groups = toolbarState.groups;
            if (backEnabled) {
                contentToolbar.backButton.setVisibility(View.VISIBLE);
                contentToolbar.backButton.setOnClickListener(new BackClickListener(contentToolbar));
            }
            if (nextEnabled) {
                contentToolbar.nextButton.setVisibility(View.VISIBLE);
                contentToolbar.nextButton.setOnClickListener(new NextClickListener(contentToolbar));
            }
            if (doneEnabled) {
                contentToolbar.doneButton.setVisibility(View.VISIBLE);
                contentToolbar.doneButton.setOnClickListener(new DoneClickListener(contentToolbar));
            }
            // With no groups, the menu button and its shadow are hidden and expanded is
            // cleared.
            if (groups != null && groups.size() != 0) {
                contentToolbar.setItems(groups);
                contentToolbar.menuButton.setOnClickListener(new ToggleMenuClickListener(contentToolbar));
            } else {
                contentToolbar.shadowView.setVisibility(View.GONE);
                contentToolbar.menuButton.setVisibility(View.GONE);
                contentToolbar.expanded = false;
            }
        }

        ViewGroup content = view.findViewById(R.id.main_content);
        // The content layout is attached inside main_content last, after the frame is complete.
        inflater.inflate(contentLayout, content);
        return view;
    }

    protected final EmptyRecyclerView setupRecyclerView(View view, int emptyTextRes) {
        EmptyRecyclerView recyclerView = view.findViewById(R.id.viewEntities);
        // With no viewEntities in the view this returns null; emptyTextRes 0 keeps the default
        // empty text.
        if (recyclerView != null) {
            recyclerView.getRecyclreView().setHasFixedSize(true);
            recyclerView.getRecyclreView().setLayoutManager(new LinearLayoutManager(getActivity()));
            recyclerView.getRecyclreView().setItemAnimator(null);
            if (emptyTextRes != 0) {
                recyclerView.setEmptyText(emptyTextRes);
            }
        }
        return recyclerView;
    }

    @Override
    public final void onBack() {
        boolean result = false;
        if (contentToolbar != null) {
            // A true result means the bottom toolbar used the back press itself, so the screen
            // stays.
            result = contentToolbar.toggle();
        }
        if (!result) {
            onHomePressed();
        }
    }

    /**
     * Used for setup of drawer-content
     */
    public void configureNavigation(NavigationView navigationview) {
    }


    @Override
    public void onMenuItemSelected(MenuItem item, Entity entity) {
    }

    @Override
    public void onMenuItemSelected(BaseListAdapter adapter, int position, MenuItem item, Entity entity) {
    }

    @Override
    public final void onItemSelected2(EditorAction action) {
        // Dropdown selections end up in onAction with no extra string.
        onAction(action, null);
    }

    @Override
    public void onAction(EditorAction action, String extra) {
    }

    public boolean onDrawerItemSelected(MenuItem item) {
        return false;
    }

    @Override
    public void onItemsReordered() {
    }

    // validate fields
    public boolean validateRequiredFields() {
        boolean valid = true;
        // getView is cast and walked directly, so this must run only after the view exists.
        ArrayList<RequiredEditTextView> fields = collectRequiredFields((ViewGroup) getView());
        for (int i = 0; i < fields.size(); i++) {
            RequiredEditTextView field = fields.get(i);
            // Whitespace-only text counts as blank. Every field is visited, so all blank ones get
            // the error at once and filled ones have an old error cleared.
            if (field.getText().toString().trim().equalsIgnoreCase("")) {
                field.setError(getResources().getString(R.string.error_required_field));
                valid = false;
            } else {
                field.setError(null);
            }
        }
        return valid;
    }

    protected abstract void onHomePressed();

    public abstract String getScreenTitle();

    public final void showProgress() {
        // Does nothing while the fragment is detached; when attached, the activity has to be a
        // BaseActivity for the cast.
        if (getActivity() != null) {
            ((BaseActivity) getActivity()).showProgress();
        }
    }

    public final void hideProgress() {
        if (getActivity() != null) {
            ((BaseActivity) getActivity()).hideProgress();
        }
    }

    @Override
    public void onCreate(android.os.Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this the framework would not route option items, including home, to
        // onOptionsItemSelected.
        setHasOptionsMenu(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The drawer toggle gets the item first, then the bottom toolbar's toggle. Only a home
        // item that neither consumes calls onHomePressed, and any other item returns false so it
        // is passed on.
        if (drawerToggle != null) {
            if (drawerToggle.onOptionsItemSelected(item)) {
                return true;
            }
        }
        if (contentToolbar != null && contentToolbar.toggle()) {
            return true;
        }
        if (item.getItemId() == android.R.id.home) {
            onHomePressed();
            return true;
        }

        return false;
    }

}
