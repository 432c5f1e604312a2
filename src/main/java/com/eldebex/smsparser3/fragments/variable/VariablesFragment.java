/*
 * Lists the variables of the parser being edited and lets the user reorder, edit, copy, delete or
 * otherwise act on them. The list is rebuilt from entity.variables, and getEntity writes the
 * on-screen order back as orderNumber before the Parser2 goes to the host. Slow actions show
 * progress, run through ParserViewModel, and then hide progress and rebuild the list in their
 * callbacks; deletion goes through VariableDeleteCallback. The host sets listener and receives the
 * entity on change, back, next and add.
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
import com.eldebex.smsparser3.adapters.VariableAdapter;
import com.eldebex.smsparser3.adapters.base.BaseListAdapter;
import com.eldebex.smsparser3.async.CloneTask;
import com.eldebex.smsparser3.model2.Entity;
import com.eldebex.smsparser3.model2.Parser2;
import com.eldebex.smsparser3.model2.Variable2;
import com.eldebex.smsparser3.sort.VariableOrderComparator;
import com.eldebex.smsparser3.model.type.EditorAction;
import com.eldebex.smsparser3.viewModels.ParserViewModel;
import com.eldebex.smsparser3.views.BottomToolbar;
import com.eldebex.smsparser3.views.EmptyRecyclerView;

import java.util.ArrayList;
import java.util.Collections;

public final class VariablesFragment extends BaseEditorFragment {

    public static VariablesFragment newInstance(Parser2 entity) {
        VariablesFragment fragment = new VariablesFragment();

        Bundle args = new Bundle();
        args.putParcelable("com.eldebex.smsparser3.extra.ENTITY", entity);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Package-private because VariableDeleteCallback removes variables from it directly.
     */
    Parser2 entity;

    private EmptyRecyclerView recyclerView;
    private BaseListAdapter adapter;

    /**
     * Rebuilds the list from entity.variables, sorted by VariableOrderComparator. The sort
     * runs on a copy, so entity.variables keeps its own order. A null list gives an empty adapter.
     * A new adapter replaces the old one on every call.
     */
    final void rebuildAdapter() {
        final ArrayList<Entity> items = new ArrayList<>();
        final ArrayList<Entity> tmp = new ArrayList<>();

        if (entity.variables != null) {
            tmp.addAll(entity.variables);
            Collections.sort(tmp, new VariableOrderComparator());
            items.addAll(tmp);
        }

        // The adapter is created after the copy has been sorted, so the screen starts in
        // VariableOrderComparator order until the user reorders it.
        adapter = new VariableAdapter(this.getActivity(), this, recyclerView, items);
        recyclerView.setAdapter(adapter);

        replaceInList(items, adapter);
    }

    public interface Listener {
        void onChanged(Parser2 entity);

        void onBack(Parser2 entity);

        void onNext(Parser2 entity);

        void onAdd(Parser2 entity);

        void onVariableEdit(Variable2 variable);
    }

    public Listener listener;

    /**
     * entity is cast to Variable2 for every menu item; the cases that start an async check show
     * progress first and hide it in their callbacks.
     */
    @Override
    public final void onMenuItemSelected(BaseListAdapter adapter, int position, MenuItem item, Entity entity) {
        final Variable2 variable = (Variable2) entity;

        switch (item.getItemId()) {
            case R.id.menu_delete:
                showProgress();

                // VariableDeleteCallback hides the progress and decides between confirming the
                // delete and showing references.
                ParserViewModel.checkItem(variable, new VariableDeleteCallback(this, variable));

                break;

            case R.id.menu_edit:
                if (listener != null) {
                    final Listener current = listener;
                    // Writes the current order back into the entity before editing
                    getEntity();
                    current.onVariableEdit(variable);
                }
                break;

            case R.id.menu_clear:
                showProgress();

                // The list is rebuilt only after the callback runs, so changes made by
                // exportEntity show up once it reports back.
                ParserViewModel.exportEntity(variable, () -> {
                    hideProgress();
                    rebuildAdapter();
                });

                break;
            case R.id.menu_copy:
                showProgress();

                // The cast gives the lambda the CloneListener type, and that type decides which
                // checkItem the call goes to.
                ParserViewModel.checkItem(variable, (CloneTask.CloneListener) copied -> {
                    // If the fragment has been detached by the time the copy arrives, the callback
                    // returns before adding the copy and before hiding progress.
                    if (getActivity() == null) {
                        return;
                    }
                    final Variable2 copy = (Variable2) copied;
                    // The copy's caption gets the copied_caption text appended, so "Amount"
                    // becomes "Amount" followed by that string.
                    copy.caption = copy.caption + getActivity().getResources().getText(R.string.copied_caption);

                    // The copy is added to the entity first, so the rebuild below reads it from
                    // entity.variables.
                    VariablesFragment.this.entity.addVariable(copy);

                    hideProgress();
                    rebuildAdapter();

                    if (listener != null) {
                        listener.onChanged((Parser2) getEntity());
                    }
                });
        }
    }

    @Override
    public final void onAction(EditorAction action, String value) {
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
        }
    }

    /**
     * Called after a drag reorder; getEntity writes the new order into orderNumber before the host
     * is told.
     */
    @Override
    public final void onItemsReordered() {
        if (listener != null) {
            listener.onChanged((Parser2) getEntity());
        }
    }

    @Override
    protected final void onHomePressed() {
        listener.onBack((Parser2) getEntity());
    }

    @Override
    public final String getScreenTitle() {
        return getActivity().getResources().getString(R.string.title_variables);
    }

    /**
     * Numbers the adapter's items from 1 in display order and passes each one to addVariable. For
     * example, a screen showing [b, a] gives b orderNumber 1 and a orderNumber 2. The adapter must
     * already exist, which means onCreateView must have run.
     */
    @Override
    protected final Entity getEntity() {
        // Numbering starts at 1, not 0.
        int index = 1;

        for (Entity entity : adapter.getItems()) {
            ((Variable2) entity).orderNumber = index;
            this.entity.addVariable((Variable2) entity);

            index++;
        }

        // The same Parser2 instance is returned, with order numbers updated in place.
        return this.entity;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        entity = (Parser2) getArguments().getParcelable("com.eldebex.smsparser3.extra.ENTITY");
    }

    @Override
    public final void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_add, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The toolbar state flags and the trailing 2 below are interpreted by BaseEditorFragment.
        BottomToolbar.State state = new BottomToolbar.State(true, true, false, null);

        final View view = createContentView(inflater, container, R.layout.fragment_entities, state, R.menu.menu_parser, 2);
        // A text resource of 0 is what setupRecyclerView gets for the empty-list message on this
        // screen.
        final int text = 0;

        recyclerView = setupRecyclerView(view, text);
        // The list is built here, once recyclerView exists, because rebuildAdapter calls
        // setAdapter on it.
        rebuildAdapter();

        return view;
    }

    @Override
    public final void onDetach() {
        super.onDetach();
        // Clearing listener makes async callbacks that arrive later skip their host notifications.
        listener = null;
    }

    /**
     * The add item sends the entity, with its order written back by getEntity, to the host; other
     * menu items go to the superclass.
     */
    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_add) {
            if (listener != null) {
                listener.onAdd((Parser2) getEntity());
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
