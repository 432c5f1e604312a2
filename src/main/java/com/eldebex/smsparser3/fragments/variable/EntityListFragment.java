/*
 * Shows a parser's rows as a sorted list and passes user requests to an EntityListListener host.
 * The parser arrives as a parcelable argument and is read in onCreate. onCreateView must create
 * the recycler view before setupList fills it. Copy and delete both start with
 * ParserViewModel.checkItem while progress is shown: copy appends a clone directly, and delete
 * goes through DeleteCheckCallback and DeleteConfirmListener. Every Parser2 handed to the host
 * comes from getEntity, which rewrites order numbers from the adapter's current order.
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
import com.eldebex.smsparser3.adapters.base.BaseListAdapter;
import com.eldebex.smsparser3.adapters.RowListAdapter;
import com.eldebex.smsparser3.async.CloneTask;
import com.eldebex.smsparser3.model2.Entity;
import com.eldebex.smsparser3.model2.Parser2;
import com.eldebex.smsparser3.model2.Row2;
import com.eldebex.smsparser3.model.type.EditorAction;
import com.eldebex.smsparser3.sort.RowOrderComparator;
import com.eldebex.smsparser3.viewModels.ParserViewModel;
import com.eldebex.smsparser3.views.BottomToolbar;
import com.eldebex.smsparser3.views.EmptyRecyclerView;

import java.util.ArrayList;
import java.util.Collections;

public final class EntityListFragment extends BaseEditorFragment
{
    private EmptyRecyclerView recyclerView;
    /**
     * Host callbacks. Set to null in onDetach, and most call sites check for null before use.
     */
    public EntityListListener listener;
    /**
     * The parser being edited. It is package-private so DeleteConfirmListener can remove rows from
     * it and call setupList.
     */
    Parser2 entity;
    /**
     * Replaced on every setupList call; getEntity reads the row order from it, so setupList must
     * have run first.
     */
    private BaseListAdapter adapter;

    public static EntityListFragment newInstance(Parser2 source)
    {
        // The parser is stored in the arguments bundle under the same key that onCreate reads
        // back.
        EntityListFragment fragment = new EntityListFragment();
        Bundle args = new Bundle();
        args.putParcelable("com.eldebex.smsparser3.extra.ENTITY", source);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onItemsReordered()
    {
        // Reports a reorder to the host; getEntity stores the new positions in the rows' order
        // numbers before the parser is passed on.
        if (listener != null)
        {
            listener.onChanged((Parser2) getEntity());
        }
    }

    @Override
    public void onMenuItemSelected(BaseListAdapter adapter, int menuId, MenuItem item, Entity entity)
    {
        Row2 row = (Row2) entity;
        switch (item.getItemId())
        {
            case R.id.menu_copy:
                showProgress();
                // checkItem takes a CloneListener here and a RelatedItemsListener for delete;
                // onCloned receives the copy of the row.
                ParserViewModel.checkItem(row, new CloneTask.CloneListener()
                {
                    @Override
                    public void onCloned(Entity cloned)
                    {
                        Row2 clone = (Row2) cloned;
                        // The clone's caption gets the copied_caption text appended, for example a
                        // row captioned Fee becomes Fee followed by that text.
                        clone.caption += getActivity().getResources().getText(R.string.copied_caption);
                        // The clone is added before setupList so the rebuilt list includes it, and
                        // hideProgress ends the progress started for the copy.
                        EntityListFragment.this.entity.addRow(clone);
                        hideProgress();
                        setupList();

                        if (listener != null)
                        {
                            listener.onChanged((Parser2) getEntity());
                        }
                    }
                });
                break;

            case R.id.menu_delete:
                showProgress();
                // Deletion waits for the reference check; DeleteCheckCallback hides the progress
                // and then chooses between the confirmation and the references dialog.
                ParserViewModel.checkItem(row, new DeleteCheckCallback(this, row));
                break;

            case R.id.menu_edit:
                if (listener != null)
                {
                    EntityListListener editListener = listener;
                    // The returned parser is discarded; the call only writes the adapter order
                    // into the rows before the host opens the row editor.
                    getEntity();
                    editListener.onEdit(row);
                }
                break;
        }
    }

    /**
     * Sorts a copy of the parser's rows with RowOrderComparator and installs a new RowListAdapter
     * over it; the parser's own row collection is not reordered. It uses recyclerView, so it must
     * run after setupRecyclerView in onCreateView.
     */
    final void setupList()
    {
        // A raw list is used so RowOrderComparator can sort it. Null rows give an empty
        // list.
        ArrayList list = new ArrayList<>();
        ArrayList<Entity> entityList = new ArrayList<>();

        if (entity.rows != null)
        {
            list.addAll(entity.rows);
            Collections.sort(list, new RowOrderComparator());
            entityList.addAll(list);
        }

        adapter = new RowListAdapter(getActivity(), this, recyclerView, entityList);
        recyclerView.setAdapter(adapter);
        replaceInList(entityList, adapter);
    }

    @Override
    protected void onHomePressed()
    {
        // Home hands back the parser in on-screen order, like the BACK action.
        listener.onBackRequested((Parser2) getEntity());
    }

    @Override
    public String getScreenTitle()
    {
        return getActivity().getResources().getString(R.string.title_rows);
    }

    @Override
    public void onAction(EditorAction action, String data)
    {
        // Only BACK and NEXT are handled here, and any other action is ignored.
        if (action == EditorAction.BACK)
        {
            if (listener != null)
            {
                listener.onBackRequested((Parser2) getEntity());
            }
        }
        else if (action == EditorAction.NEXT)
        {
            if (listener != null)
            {
                listener.onNextRequested((Parser2) getEntity());
            }
        }
    }

    @Override
    protected Entity getEntity()
    {
        // Numbers rows by adapter position starting at 1. For example, if the rows are shown as C,
        // A, B, then C gets 1, A gets 2 and B gets 3. Each row is passed to addRow, and the method
        // returns the same parser object it holds.
        int order = 1;
        for (Object item : adapter.getItems())
        {
            Row2 row = (Row2) item;
            row.orderNumber = order;
            entity.addRow(row);
            order++;
        }
        return entity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Lifecycle order runs onCreate before onCreateView, so entity is set before setupList
        // reads it.
        entity = getArguments().getParcelable("com.eldebex.smsparser3.extra.ENTITY");
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        // The add action from this menu is handled in onOptionsItemSelected.
        inflater.inflate(R.menu.menu_add, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        BottomToolbar.State state = new BottomToolbar.State(true, true, false, null);
        View view = createContentView(inflater, container, R.layout.fragment_entities, state, R.menu.menu_parser, 3);

        // recyclerView must be assigned before setupList, which gives it the new adapter.
        recyclerView = setupRecyclerView(view, 0);

        setupList();

        return view;
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        // After detach, asynchronous copy and delete callbacks find no host and skip their
        // onChanged call.
        listener = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case R.id.menu_add:
                if (listener != null)
                {
                    // Hands the renumbered parser to the host so a row can be added; the menu item
                    // counts as handled even without a host.
                    listener.onAdd((Parser2) getEntity());
                }
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Host-side callbacks. Each Parser2 argument comes from getEntity, so its rows carry the
     * current on-screen order.
     */
    public interface EntityListListener
    {
        void onBackRequested(Parser2 entity);

        void onEdit(Row2 entity);

        void onNextRequested(Parser2 entity);

        void onAdd(Parser2 entity);

        void onChanged(Parser2 entity);
    }
}
