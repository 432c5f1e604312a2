/*
 * List screen for tasks, built on MainFragment: it loads task entities, shows them through a
 * TaskListAdapter and handles the list and item menus. Add, edit and home go to the host through
 * the Callbacks field. Copy and delete show progress and run an asynchronous check in
 * MainViewModel whose result goes to CopyTaskListener or DeleteTaskListener. The run item executes
 * a task through App's task action runner, after checks that depend on the task type: USSD support
 * and availability for USSD tasks, and the SEND_SMS permission for SMS tasks.
 */
package com.eldebex.smsparser3.lists;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.eldebex.smsparser.api.types.TaskType;
import com.eldebex.smsparser3.R;
import com.eldebex.smsparser3.adapters.TaskListAdapter;
import com.eldebex.smsparser3.adapters.base.BaseListAdapter;
import com.eldebex.smsparser3.model2.Entity;
import com.eldebex.smsparser3.model2.Task2;
import com.eldebex.smsparser3.dialogs.ConfirmDialog;
import com.eldebex.smsparser3.dialogs.MessageDialog;
import com.eldebex.smsparser3.domain.App;
import com.eldebex.smsparser3.model.type.EntityType;
import com.eldebex.smsparser3.util.PermissionHelper;
import com.eldebex.smsparser3.util.UssdSender;
import com.eldebex.smsparser3.viewModels.MainViewModel;

import java.util.List;

public final class TasksFragment extends MainFragment {

    /**
     * Host callbacks; onDetach nulls this field and each use checks for null, so requests made
     * while detached are dropped.
     */
    @Nullable
    public Callbacks listener8;

    @NonNull
    public static TasksFragment newInstance() {
        return new TasksFragment();
    }

    @Override
    public final void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set in onCreate, which runs before onCreateView, so the type is in place before the list
        // is built and loaded.
        entityType = EntityType.TASK;
    }

    @NonNull
    @Override
    public final View onCreateView(@NonNull final LayoutInflater inflater,
            final ViewGroup parent,
            @Nullable final Bundle savedInstanceState) {
        final View view = createContentView(inflater, parent, R.layout.fragment_entities, null,
                R.menu.menu_main, 1);

        recyclerView = setupRecyclerView(view, R.string.list_empty_tasks);
        // Pull-to-refresh goes through loadData, the same path as the reloads after saves and
        // deletes.
        recyclerView.setOnRefresh(this::loadData);

        return view;
    }

    @Override
    public final void onDetach() {
        super.onDetach();
        // Cleared so that a detached fragment does not call its old host.
        listener8 = null;
    }

    @Override
    public final void onLoadFinished(@NonNull final Loader<List<Entity>> loader,
            final List<Entity> data) {
        super.onLoadFinished(loader, data);

        // Every finished load builds a new adapter from the entities field after super has
        // processed the result, replacing the previous one.
        adapter = new TaskListAdapter(getActivity(), this, recyclerView, entities);
        recyclerView.setAdapter(adapter);
    }

    @Override
    public final boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_add:
                if (listener8 != null) {
                    listener8.onAdd();
                }
                // menu_add is reported as handled even without a listener; other ids go to the
                // base class.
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
        // All rows on this screen are tasks; another entity type would fail this cast.
        final Task2 task = (Task2)entity;

        switch (item.getItemId()) {
            case R.id.menu_edit:
                if (listener8 != null) {
                    listener8.onEdit(task);
                }
                break;
            case R.id.menu_copy:
                showProgress();
                // Progress stays visible until CopyTaskListener has saved the copy and reload()
                // hides it.
                MainViewModel.checkItem(task, new CopyTaskListener(this));
                break;
            case R.id.menu_delete:
                showProgress();
                // DeleteTaskListener hides this progress once the related items are known.
                MainViewModel.checkItem(task, new DeleteTaskListener(this, task));
                break;
            case R.id.menu_run:
                // USSD tasks are checked in three steps: support first, then availability, and
                // only then are they run; if the sender is not available, the user is offered a
                // way to the settings.
                if (task.getType() == TaskType.SEND_USSD) {
                    if (!UssdSender.getInstance().isUssdSupported()) {
                        // When USSD is unsupported, only this message dialog is shown and the task
                        // is not run.
                        MessageDialog.newInstanceFromRes().showDialog(getActivity());
                    }
                    else if (UssdSender.getInstance().isAvailable()) {
                        showProgress();
                        // hideProgress is given to the runner as its completion callback, so the
                        // indicator stays until the task reports back.
                        App.getTaskActionRunner().execute(task, this::hideProgress);
                    }
                    else {
                        // The USSD sender needs the accessibility service to be enabled
                        final ConfirmDialog confirmDialog = ConfirmDialog.newInstance(
                                getResources().getString(R.string.message_accessibility_service_disabled));
                        // Confirming opens the system accessibility settings screen;
                        // TasksFragment.this names the fragment from inside the anonymous
                        // listener.
                        confirmDialog.listener = new ConfirmDialog.ConfirmListener() {

                            @Override
                            public void onConfirm() {
                                final Intent intent = new Intent(
                                        Settings.ACTION_ACCESSIBILITY_SETTINGS);
                                TasksFragment.this.startActivity(intent);
                            }

                            @Override
                            public void onCancel() {
                                // nothing to do
                            }
                        };
                        confirmDialog.showDialog(getActivity());
                    }
                }
                else if (task.getType() != TaskType.SEND_SMS && task.getType()
                        != TaskType.SEND_PARAMETERIZED_SMS
                        || PermissionHelper.getInstance()
                        .requestPermission(Manifest.permission.SEND_SMS, this)) {
                    // This branch is reached for every non-USSD type that is neither SEND_SMS nor
                    // SEND_PARAMETERIZED_SMS, because && binds tighter than ||. For those two SMS
                    // types, requestPermission is evaluated only then, and the task runs only if
                    // it returns true. If it returns false, this method does nothing more.
                    showProgress();
                    // As for USSD tasks, the runner's completion callback hides the progress.
                    App.getTaskActionRunner().execute(task, this::hideProgress);
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected final void onHomePressed() {
        if (listener8 != null) {
            listener8.onHome();
        }
    }

    @NonNull
    @Override
    public final String getScreenTitle() {
        return getActivity().getResources().getString(R.string.title_tasks);
    }

    /**
     * Called by CopyTaskListener after the copy is saved: it hides the progress from before
     * checkItem and reloads the list.
     */
    final void reload() {
        hideProgress();
        loadData();
    }

    /**
     * Navigation requests this screen passes to whatever is assigned to listener8.
     */
    public interface Callbacks {
        void onAdd();

        void onEdit(@NonNull Task2 task);

        void onHome();
    }
}
