/*
 * Shared base for task editor screens. In onCreate it fetches the activity-scoped TaskViewModel,
 * and runWhenReady holds view setup back until that model reports loaded. Results reach the host
 * through Listener: DONE validates the input and passes buildTask() to onSave, and the home button
 * asks for confirmation before calling onCancel. The prepare menu item runs the built task
 * straight away.
 */
package com.eldebex.smsparser3.task;

import android.arch.lifecycle.ViewModelProviders;
import android.os.Bundle;
import android.view.MenuItem;

import com.eldebex.smsparser3.R;
import com.eldebex.smsparser3.domain.App;
import com.eldebex.smsparser3.fragments.BaseFragment;
import com.eldebex.smsparser3.dialogs.ConfirmDialog;
import com.eldebex.smsparser3.model.type.EditorAction;
import com.eldebex.smsparser3.model2.Task2;
import com.eldebex.smsparser3.util.TextCache;
import com.eldebex.smsparser3.viewModels.TaskViewModel;

public abstract class BaseTaskFragment extends BaseFragment {
    /**
     * Set by the host. While it is null, DONE and a confirmed back press do nothing.
     */
    public Listener listener;

    protected TaskViewModel taskViewModel;

    @Override
    public void onAction(EditorAction action, String data) {
        // Only DONE is handled. The save happens only when validation passes and a listener is
        // present.
        switch (action) {
            case DONE:
                if (validateRequiredFields() && listener != null) {
                    listener.onSave(buildTask());
                }
                break;
        }
    }

    // Runs the action right away when the view model has loaded, otherwise once loading finishes.
    protected final void runWhenReady(Runnable runnable) {
        if (taskViewModel.loaded) {
            runnable.run();
        } else {
            showProgress();
            // Only one callback is held at a time, so a second call made before loading finishes
            // replaces the first action.
            taskViewModel.callback = new OwnerCallback(this, runnable);
        }
    }

    @Override
    protected final void onHomePressed() {
        // Leaving needs confirmation. Cancelling the dialog keeps the user on the screen with
        // nothing changed.
        ConfirmDialog dialog = ConfirmDialog.newInstance(getResources().getString(R.string.confirm_back));
        dialog.listener = new ConfirmDialog.ConfirmListener() {
            @Override
            public void onConfirm() {
                if (listener != null) {
                    listener.onCancel();
                }
            }

            @Override
            public void onCancel() {
            }
        };
        dialog.showDialog(getActivity());
    }

    protected abstract Task2 buildTask();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Scoped to the activity, so every task fragment in the same activity shares one model. It
        // must be set before runWhenReady is called.
        taskViewModel = ViewModelProviders.of(getActivity()).get(TaskViewModel.class);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_prepare) {
            showProgress();
            // The text cache is emptied before the task runs. Progress is hidden by the completion
            // callback passed to the runner.
            TextCache.getInstance().clearAllTexts();
            App.getTaskActionRunner().execute(getActivity(), buildTask(), this::hideProgress);
        }
        // Returns the base result even when the prepare item was handled here.
        return super.onOptionsItemSelected(item);
    }

    public interface Listener {
        void onSave(Task2 task);

        void onCancel();
    }

}
