/*
 * Lists a parser's groups in a recycler list and routes edit, copy, delete, add, reorder, back and
 * next to a GroupsListener. The parser comes in through the arguments. refreshList builds a
 * GroupAdapter from its groups sorted by GroupOrderComparator, and getEntity writes the adapter's
 * current order back as order numbers before the parser is passed on. Copy and delete first run
 * ParserViewModel.checkItem with a progress indicator; copy appends the cloned group, and delete
 * is finished by DeleteEntityCallback.
 */
package com.eldebex.smsparser3.fragments.variable;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.eldebex.smsparser3.R;
import com.eldebex.smsparser3.adapters.GroupAdapter;
import com.eldebex.smsparser3.adapters.base.BaseListAdapter;
import com.eldebex.smsparser3.async.CloneTask;
import com.eldebex.smsparser3.model.type.EditorAction;
import com.eldebex.smsparser3.model2.Entity;
import com.eldebex.smsparser3.model2.Group2;
import com.eldebex.smsparser3.model2.Parser2;
import com.eldebex.smsparser3.sort.GroupOrderComparator;
import com.eldebex.smsparser3.viewModels.ParserViewModel;
import com.eldebex.smsparser3.views.BottomToolbar;
import com.eldebex.smsparser3.views.EmptyRecyclerView;

import java.util.ArrayList;
import java.util.Collections;

public final class GroupsFragment extends BaseEditorFragment {
    public interface GroupsListener {
        void onBack(Parser2 parser);

        void onNext(Parser2 parser);

        void onEditEntry(Group2 group);

        void onAddEntry(Parser2 parser);

        void onChanged(Parser2 parser);
    }

    private EmptyRecyclerView recyclerView;
    /**
     * Package-visible so DeleteEntityCallback can remove a group from its list.
     */
    Parser2 entity;

    /**
     * Replaced on every refreshList; getEntity reads its items, so refreshList must have run
     * before getEntity.
     */
    private BaseListAdapter adapter;

    public GroupsListener listener;

    public GroupsFragment() { }

    public static GroupsFragment newInstance(Parser2 entity) {
        GroupsFragment fragment = new GroupsFragment();
        Bundle args = new Bundle();
        args.putParcelable("com.eldebex.smsparser3.extra.ENTITY", entity);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onMenuItemSelected(BaseListAdapter adapter, int position, MenuItem menuItem, Entity entity) {
        // The entity parameter hides the field of the same name, so the parser is reached through
        // this.entity below.
        Group2 group = (Group2) entity;

        switch (menuItem.getItemId()) {
            case R.id.menu_edit:
                if (listener != null) {
                    GroupsListener currentListener = listener;
                    // Stores the current list order into the parser before editing
                    getEntity();
                    currentListener.onEditEntry(group);
                }
                break;

            case R.id.menu_copy:
                // The progress shown here is hidden by the clone callback or by
                // DeleteEntityCallback.
                showProgress();
                ParserViewModel.checkItem(group,
                    (CloneTask.CloneListener) cloned -> {
                        Group2 item = (Group2) cloned;
                        // The copy keeps the source caption with the copied_caption text appended.
                        item.caption = item.caption + getActivity().getResources().getText(R.string.copied_caption);
                        this.entity.addGroup(item);
                        hideProgress();
                        // The list is rebuilt so the new group appears, and getEntity then
                        // renumbers all rows before onChanged.
                        refreshList();
                        if (listener != null) {
                            listener.onChanged((Parser2) getEntity());
                        }
                });
                break;

            case R.id.menu_delete:
                showProgress();
                // Whether the group is deleted or its references are shown is decided in
                // DeleteEntityCallback once the check returns.
                ParserViewModel.checkItem(group, new DeleteEntityCallback(this, group));
                break;
        }
    }

    @Override
    public void onAction(EditorAction action, String param) {
        // BACK and NEXT both pass the parser with its groups renumbered in list order; other
        // actions are ignored.
        switch (action) {
            case BACK:
                if (listener != null) {
                    listener.onBack((Parser2) getEntity());
                }
                break;

            case NEXT:
                if (listener != null) {
                    listener.onNext((Parser2) getEntity());
                }
                break;

            default:
                break;
        }
    }

    @Override
    public void onItemsReordered() {
        if (listener != null) {
            listener.onChanged((Parser2) getEntity());
        }
    }

    @Override
    protected void onHomePressed() {
        // Gives the same result as the BACK action.
        listener.onBack((Parser2) getEntity());
    }

    @Override
    public String getScreenTitle() {
        return getActivity().getResources().getString(R.string.title_groups);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        entity = (Parser2) getArguments().getParcelable("com.eldebex.smsparser3.extra.ENTITY");
    }

    // Renumbers the groups in their list order and stores them in the parser
    @Override
    protected Entity getEntity() {
        // Order numbers start at 1 and follow adapter position; items A, B and C get 1, 2 and 3.
        // Each group is then passed to addGroup on the parser.
        int n = 1;
        for (Entity item : adapter.getItems()) {
            Group2 group = (Group2) item;
            group.orderNumber = n;
            entity.addGroup(group);
            n++;
        }
        return entity;
    }

    final void refreshList() {
        // The parser's list is copied before sorting, so the sort does not change the parser's own
        // list. A null group list gives an empty adapter.
        ArrayList<Group2> groups = new ArrayList<>();
        ArrayList<Entity> items = new ArrayList<>();

        if (entity.groups != null) {
            groups.addAll(entity.groups);
            Collections.sort(groups, new GroupOrderComparator());
            items.addAll(groups);
        }
        // A new adapter is created on each call, and the recycler view and the base class's list
        // are both pointed at it.
        adapter = new GroupAdapter(getActivity(), this, recyclerView, items);
        recyclerView.setAdapter(adapter);
        replaceInList(items, adapter);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Adds the add item, which onOptionsItemSelected handles.
        inflater.inflate(R.menu.menu_add, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = createContentView(inflater, container, R.layout.fragment_entities,
                    new BottomToolbar.State(true, true, false, null),
                        R.menu.menu_parser,
                        1);

        // refreshList must come after this, because it sets its adapter on recyclerView.
        recyclerView = setupRecyclerView(view, 0);

        refreshList();

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Stops callbacks to a host the fragment is no longer attached to.
        listener = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            // The add item counts as handled even when no listener is set.
            case R.id.menu_add:
                if (listener != null) {
                    listener.onAddEntry((Parser2) getEntity());
                }
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
