/*
 * Base class for editor screens. It keeps an activity-scoped ParserViewModel and sends drawer menu
 * choices to the host's EditorListener. Most choices are sent only after validateRequiredFields
 * passes, and those pass along the entity from getEntity cast to Parser2. replaceInList saves a
 * list through the view model and swaps each saved entity back into that list and into its
 * adapter.
 */
package com.eldebex.smsparser3.fragments.variable;

import android.arch.lifecycle.ViewModelProviders;
import android.os.Bundle;
import android.view.MenuItem;

import com.eldebex.smsparser3.R;
import com.eldebex.smsparser3.adapters.base.BaseListAdapter;
import com.eldebex.smsparser3.async.ValueLoadTask;
import com.eldebex.smsparser3.fragments.BaseFragment;
import com.eldebex.smsparser3.model2.Entity;
import com.eldebex.smsparser3.model2.Parser2;
import com.eldebex.smsparser3.viewModels.ParserViewModel;

import java.util.ArrayList;

public abstract class BaseEditorFragment extends BaseFragment {
    /**
     * Saves every item through ParserViewModel.saveItems. For each entity the callback receives,
     * it finds the list entry with the same uuid by a linear scan and replaces it. Example: for
     * list [A, B, C] and a returned B' carrying B's uuid, the scan stops at index 1 and slot 1
     * becomes B'. adapter.replaceItem is called even when no entry matches.
     */
    protected static void replaceInList(final ArrayList<Entity> list, final BaseListAdapter adapter) {
        ParserViewModel.saveItems(list, new ValueLoadTask.ValueLoadListener(){
            @Override public void onValueLoaded(Entity entity) {
                // -1 means no uuid matched, and then the list is left as it was.
                int index = -1;

                for(int i = 0; i < list.size(); i++) {
                    Entity item = list.get(i);
                    if(item.getUuid().equals(entity.getUuid())) {
                        index = i;
                        break;
                    }
                }

                if(index >= 0) {
                    list.set(index, entity);
                }

                adapter.replaceItem(entity);
            }
        });
    }

    /**
     * Null until onCreate runs. It is taken from the activity, so editor fragments of the same
     * activity share one instance.
     */
    protected ParserViewModel viewModel;

    /**
     * Set by the host and cleared in onDetach, so each use below checks it for null first.
     */
    public EditorListener editorListener;

    /**
     * The navigation items, start through finish, consume the event and return true even when
     * validation fails. Close-without-saving skips validation and breaks to the superclass
     * handling. Close-with-saving returns false after its callback.
     */
    @Override public boolean onDrawerItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_start:
                if (validateRequiredFields()) {
                    if (this.editorListener != null) {
                        this.editorListener.onStart((Parser2) getEntity());
                    }
                }
                return true;
            case R.id.menu_groups:
                if (validateRequiredFields()) {
                    if (this.editorListener != null) {
                        this.editorListener.onGroups((Parser2) getEntity());
                    }
                }
                return true;
            case R.id.menu_variables:
                if (validateRequiredFields()) {
                    if (this.editorListener != null) {
                        this.editorListener.onVariables((Parser2) getEntity());
                    }
                }
                return true;
            case R.id.menu_rows:
                if (validateRequiredFields()) {
                    if (this.editorListener != null) {
                        this.editorListener.onRows((Parser2) getEntity());
                    }
                }
                return true;
            case R.id.menu_finish:
                if (validateRequiredFields()) {
                    if (this.editorListener != null) {
                        this.editorListener.onFinish((Parser2) getEntity());
                    }
                }
                return true;
            // No validation here, because this choice passes no entity on.
            case R.id.menu_close_not_save:
                if (this.editorListener != null) {
                    this.editorListener.onCloseWithoutSaving();
                }
                break;
            case R.id.menu_close_save:
                if (validateRequiredFields()) {
                    if (this.editorListener != null) {
                        this.editorListener.onSaveAndClose((Parser2) getEntity());
                    }
                }
                return false;
        }
        return super.onDrawerItemSelected(item);
    }

    @Override public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.viewModel = ViewModelProviders.of(getActivity()).get(ParserViewModel.class);
    }

    /**
     * Dropping the listener stops drawer choices from calling a host the fragment is no longer
     * attached to.
     */
    @Override public void onDetach() {
        super.onDetach();

        this.editorListener = null;
    }

    /**
     * Returns the entity being edited. The drawer handler calls it only after
     * validateRequiredFields has passed.
     */
    protected abstract Entity getEntity();

    public interface EditorListener {
        void onSaveAndClose(Parser2 parser);
        void onCloseWithoutSaving();

        void onStart(Parser2 parser);
        void onGroups(Parser2 parser);
        void onVariables(Parser2 parser);
        void onRows(Parser2 parser);
        void onFinish(Parser2 parser);
    }
}
