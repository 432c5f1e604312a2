/*
 * Edits a task that plays a ringtone: a caption plus the chosen ringtone's title and uri.
 * onCreateView shows progress and starts RingtonesLoadTask. When loading ends,
 * PlayMelodyLoadCallback fills items and calls updateAdapter, which lists the ringtones and
 * reselects the one whose uri is stored. Picking a ringtone stores its title and uri and at once
 * runs the task through App.getTaskActionRunner. Validation requires a stored uri.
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
import com.eldebex.smsparser3.model.type.ParameterKey;
import com.eldebex.smsparser3.domain.App;
import com.eldebex.smsparser3.model.SimpleEntity;
import com.eldebex.smsparser3.model2.Entity;
import com.eldebex.smsparser3.model2.Extension;
import com.eldebex.smsparser3.model2.Parameter;
import com.eldebex.smsparser3.model2.Task2;
import com.eldebex.smsparser3.util.ToastNotifier;
import com.eldebex.smsparser3.viewModels.TaskViewModel;
import com.eldebex.smsparser3.views.EmptyRecyclerView;
import com.eldebex.smsparser3.views.BottomToolbar;

import java.util.ArrayList;

public final class PlayMelodyFragment extends BaseTaskFragment
{
    /**
     * Package-private so that PlayMelodyLoadCallback can replace it; it stays null until the
     * ringtones have loaded.
     */
    ArrayList<Entity> items;
    private Task2 task;
    private ListTextAdapter adapter;
    private EmptyRecyclerView recyclerView;
    private EditText captionField;

    public static PlayMelodyFragment newInstance(Task2 task)
    {
        PlayMelodyFragment fragment = new PlayMelodyFragment();

        Bundle args = new Bundle();
        args.putParcelable("com.eldebex.smsparser3.extra.ENTITY", task);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // This key must match the one used in newInstance.
        task = getArguments().getParcelable("com.eldebex.smsparser3.extra.ENTITY");
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        inflater.inflate(R.menu.menu_preview, menu);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View layoutList = createContentView(inflater, container, R.layout.fragment_task_list,
                new BottomToolbar.State(false, false, true, null), 0, 0);

        captionField = layoutList.findViewById(R.id.editTextCaption);
        recyclerView = setupRecyclerView(layoutList, 0);

        captionField.setText(task.caption);

        // The progress shown here is hidden by PlayMelodyLoadCallback once loading finishes.
        showProgress();

        // загрузка мелодий в фоне
        new TaskViewModel.RingtonesLoadTask(taskViewModel.getApplication(), new PlayMelodyLoadCallback(this))
                .execute(new Void[0]);

        return layoutList;
    }

    @Override
    protected Task2 buildTask()
    {
        // Only the caption is written here; the ringtone parameters are set in onMenuItemSelected.
        task.caption = captionField.getText().toString();

        if (task.extension == null) {
            task.extension = new Extension();
        }

        return task;
    }

    @Override
    public void onMenuItemSelected(BaseListAdapter adapter, int position, MenuItem item, Entity entity)
    {
        // The cast expects the list entries to be SimpleEntity items, with name as the title and
        // value as the uri.
        SimpleEntity ringtone = (SimpleEntity) entity;

        if (task.extension == null) {
            task.extension = new Extension();
        }

        // Stored as soon as an item is picked, so validate() sees the choice even before
        // buildTask() runs.
        task.extension.addParameter(ParameterKey.RINGTONE_TITLE, ringtone.name, true);
        task.extension.addParameter(ParameterKey.RINGTONE_URI, ringtone.value, true);

        // Picking a ringtone also runs the task with the values just stored, and hideProgress is
        // passed to the runner as the callback.
        showProgress();

        App.getTaskActionRunner().execute(getActivity(), task, this::hideProgress);
    }

    @Override
    public boolean validateRequiredFields()
    {
        boolean result = super.validateRequiredFields();

        if (result) {
            // A missing extension yields null, which fails the same way as a missing uri.
            result = (task.extension == null
                    ? null : task.extension.getParameter(ParameterKey.RINGTONE_URI)) != null;

            if (!result) {
                ToastNotifier.getInstance().showResourceError(R.string.error_no_melody);
            }
        }

        return result;
    }

    @Override
    public String getScreenTitle()
    {
        return getActivity().getResources().getString(R.string.title_task_play_melody);
    }

    final void updateAdapter()
    {
        // A new adapter is built on each call over the freshly loaded items.
        adapter = new ListTextAdapter(getActivity(), this, recyclerView, items);
        recyclerView.setAdapter(adapter);

        if (task.extension != null) {
            Parameter ringtone = task.extension.getParameter(ParameterKey.RINGTONE_URI);

            if (ringtone != null) {
                int index = 0;

                for (Entity m : items) {
                    SimpleEntity en = (SimpleEntity) m;

                    // The match is by uri, not title. For example, a stored uri equal to the
                    // second entry's value selects and scrolls to position 1.
                    if (en.value.equals(ringtone.value)) {
                        adapter.selectPosition(index);
                        recyclerView.getRecyclreView().scrollToPosition(index);
                        break;
                    }

                    index++;
                }
            }
        }
    }
}
