/*
 * List screen for parsers, built on MainFragment: it loads parser entities, shows them through a
 * ParserAdapter in the recycler view, and routes menu actions. Add, edit, history and home go to
 * the host through the Callbacks field. Copy and delete first show progress and start an
 * asynchronous check through MainViewModel with CopyParserListener or DeleteParserListener. Those
 * listeners later call back into reload(), hideProgress() and loadData().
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
import com.eldebex.smsparser3.adapters.ParserAdapter;
import com.eldebex.smsparser3.adapters.base.BaseListAdapter;
import com.eldebex.smsparser3.model2.Entity;
import com.eldebex.smsparser3.model2.Parser2;
import com.eldebex.smsparser3.model.type.EntityType;
import com.eldebex.smsparser3.viewModels.MainViewModel;

import java.util.List;

public final class ParsersFragment extends MainFragment {

    /**
     * Host callbacks; onDetach nulls this field, and every use checks for null, so navigation
     * requests are dropped while the fragment is detached.
     */
    @Nullable
    public Callbacks listener5;

    @NonNull
    public static ParsersFragment newInstance() {
        return new ParsersFragment();
    }

    @Override
    public final void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // onCreate runs before onCreateView, so the entity type is in place before the list is
        // built and loaded.
        entityType = EntityType.PARSER;
    }

    @NonNull
    @Override
    public final View onCreateView(@NonNull final LayoutInflater inflater,
            final ViewGroup parent,
            @Nullable final Bundle savedInstanceState) {
        final View view = createContentView(inflater, parent, R.layout.fragment_entities, null,
                R.menu.menu_main, 0);

        recyclerView = setupRecyclerView(view, R.string.list_empty_parsers);
        // Pull-to-refresh reloads through the same loadData path that runs after saves and
        // deletes.
        recyclerView.setOnRefresh(this::loadData);

        return view;
    }

    @Override
    public final void onDetach() {
        super.onDetach();
        // Cleared so that menu actions after detaching do not reach the old host.
        listener5 = null;
    }

    @Override
    public final void onLoadFinished(@NonNull final Loader<List<Entity>> loader,
            final List<Entity> data) {
        super.onLoadFinished(loader, data);

        // Every finished load builds a new adapter from the entities field, after super has
        // handled the result, and replaces the previous adapter.
        adapter = new ParserAdapter(getActivity(), this, recyclerView, entities);
        recyclerView.setAdapter(adapter);
    }

    @Override
    public final boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_add:
                if (listener5 != null) {
                    listener5.onAdd();
                }
                // menu_add is reported as handled even when no listener is set; all other ids go
                // to the base class.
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
        // Rows on this screen hold parsers; the cast fails for any other entity.
        final Parser2 parser = (Parser2)entity;

        switch (item.getItemId()) {
            case R.id.menu_edit:
                if (listener5 != null) {
                    listener5.onEdit(parser);
                }
                break;
            case R.id.menu_history:
                if (listener5 != null) {
                    listener5.onHistory(parser);
                }
                break;
            case R.id.menu_copy:
                // Progress is shown before the asynchronous check; CopyParserListener leaves it
                // visible until reload() hides it after the save.
                showProgress();
                MainViewModel.checkItem(parser, new CopyParserListener(this));
                break;
            case R.id.menu_delete:
                // DeleteParserListener hides this progress when the related items arrive.
                showProgress();
                MainViewModel.checkItem(parser, new DeleteParserListener(this, parser));
                break;
            default:
                break;
        }
    }

    @Override
    protected final void onHomePressed() {
        if (listener5 != null) {
            listener5.onHome();
        }
    }

    @NonNull
    @Override
    public final String getScreenTitle() {
        return getActivity().getResources().getString(R.string.title_parsers);
    }

    /**
     * Called by CopyParserListener after the copy is saved: it hides the progress shown before
     * checkItem, then loads the list again.
     */
    final void reload() {
        hideProgress();
        loadData();
    }

    /**
     * Navigation requests this screen passes to whatever is assigned to listener5.
     */
    public interface Callbacks {
        void onAdd();

        void onEdit(@NonNull Parser2 parser);

        void onHistory(@NonNull Parser2 parser);

        void onHome();
    }
}
