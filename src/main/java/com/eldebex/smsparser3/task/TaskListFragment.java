/*
 * Edits a task that targets one app chosen from a list. onCreateView fills the caption, shows
 * progress and starts TaskViewModel.AppsLoadTask. LoadCallback then stores the results in items
 * and calls scrollToSelectedApp, which builds the adapter and selects the app matching the stored
 * APP_PACKAGE_NAME. Tapping a row writes its name and value as APP_TITLE and APP_PACKAGE_NAME.
 * Validation requires that package parameter, and buildTask copies only the caption from the
 * screen.
 */
package com.eldebex.smsparser3.task;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.eldebex.smsparser3.R;
import com.eldebex.smsparser3.adapters.ListTextAdapter;
import com.eldebex.smsparser3.adapters.base.BaseListAdapter;
import com.eldebex.smsparser3.model.NameValuePair;
import com.eldebex.smsparser3.model.type.ParameterKey;
import com.eldebex.smsparser3.model2.Entity;
import com.eldebex.smsparser3.model2.Extension;
import com.eldebex.smsparser3.model2.Parameter;
import com.eldebex.smsparser3.model2.Task2;
import com.eldebex.smsparser3.util.ToastNotifier;
import com.eldebex.smsparser3.viewModels.TaskViewModel;
import com.eldebex.smsparser3.views.BottomToolbar;
import com.eldebex.smsparser3.views.EmptyRecyclerView;

import java.util.ArrayList;

public final class TaskListFragment extends BaseTaskFragment {
    private EditText captionField;
    private EmptyRecyclerView recyclerView;
    private ListTextAdapter adapter;

    private Task2 task;

    /**
     * Package-private so LoadCallback can fill it. It stays null until the apps task reports back.
     */
    ArrayList<Entity> items;

    public static TaskListFragment newInstance(Task2 task) {
        TaskListFragment fragment = new TaskListFragment();
        Bundle args = new Bundle();
        args.putParcelable("com.eldebex.smsparser3.extra.ENTITY", task);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onMenuItemSelected(BaseListAdapter adapter, int position, MenuItem item, Entity object) {
        // Each list entry is a NameValuePair: name is stored as the app title and value as the
        // package. The extension is created first if the task has none.
        NameValuePair leaf = (NameValuePair) object;
        if (task.extension == null) {
            task.extension = new Extension();
        }
        task.extension.addParameter(ParameterKey.APP_TITLE, leaf.name, true);
        task.extension.addParameter(ParameterKey.APP_PACKAGE_NAME, leaf.value, true);
    }

    @Override
    public boolean validateRequiredFields() {
        boolean valid = super.validateRequiredFields();
        if (valid) {
            // A missing extension and a missing package parameter both fail the check, for example
            // on a new task where no row was ever tapped.
            if ((task.extension != null ? task.extension.getParameter(ParameterKey.APP_PACKAGE_NAME) : null) == null) {
                valid = false;
                ToastNotifier.getInstance().showResourceError(R.string.error_no_app);
            }
        }
        return valid;
    }

    @Override
    public String getScreenTitle() {
        return getActivity().getResources().getString(R.string.title_task_run_app);
    }

    @Override
    protected Task2 buildTask() {
        // The app choice is already stored by onMenuItemSelected, so only the caption is read
        // here.
        task.caption = captionField.getText().toString();

        if (task.extension == null) {
            task.extension = new Extension();
        }
        return task;
    }

    void scrollToSelectedApp() {
        // A new adapter is built from items each time this runs, which replaces any earlier one.
        adapter = new ListTextAdapter(getActivity(), this, recyclerView, items);
        recyclerView.setAdapter(adapter);
        if (task.extension != null) {
            Parameter param = task.extension.getParameter(ParameterKey.APP_PACKAGE_NAME);
            if (param != null) {
                // Selects the first entry whose value equals the stored package and stops there.
                // For example, with items A, B and C where B matches, i is 1, so position 1 is
                // selected and scrolled to. With no match, nothing is selected.
                int i = 0;
                for (Entity object : items) {
                    NameValuePair pair = (NameValuePair) object;
                    if (pair.value.equals(param.value)) {
                        adapter.selectPosition(i);
                        recyclerView.getRecyclreView().scrollToPosition(i);
                        return;
                    }
                    i++;
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        task = getArguments().getParcelable("com.eldebex.smsparser3.extra.ENTITY");
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_preview, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = createContentView(inflater, container, R.layout.fragment_task_list, new BottomToolbar.State(false, false, true, null), 0, 0);

        captionField = view.findViewById(R.id.editTextCaption);
        recyclerView = setupRecyclerView(view, 0);

        captionField.setText(task.caption);
        // This screen does not use runWhenReady. Progress stays up until LoadCallback hides it.
        showProgress();
        // The loaded list reaches the fragment only through LoadCallback.onAppsLoaded. Until then,
        // items and the adapter are unset.
        new TaskViewModel.AppsLoadTask(taskViewModel.getApplication(), new LoadCallback(this)).execute();
        return view;
    }
}
