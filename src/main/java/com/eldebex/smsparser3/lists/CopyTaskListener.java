/*
 * Finishes a copy started from the Tasks list. The cloned task gets the copied-caption suffix
 * appended and is saved, and then the fragment hides its progress and reloads the list.
 */
package com.eldebex.smsparser3.lists;

import android.support.annotation.NonNull;

import com.eldebex.smsparser3.R;
import com.eldebex.smsparser3.async.CloneTask;
import com.eldebex.smsparser3.model2.Entity;
import com.eldebex.smsparser3.model2.Task2;
import com.eldebex.smsparser3.viewModels.MainViewModel;

final class CopyTaskListener implements CloneTask.CloneListener {

    /**
     * The list screen that started the copy; it supplies the suffix text and its reload runs after
     * the save.
     */
    @NonNull
    private final TasksFragment fragment;

    CopyTaskListener(@NonNull final TasksFragment fragment) {
        this.fragment = fragment;
    }

    // Marks the copy's caption and saves it.
    @Override
    public final void onCloned(@NonNull final Entity clone) {
        // Relies on TasksFragment passing only Task2 clones; any other type would throw
        // ClassCastException.
        final Task2 task = (Task2)clone;

        // The concatenation converts the resource's CharSequence to plain text, so a caption
        // "Daily" becomes "Daily" plus the suffix.
        task.caption = task.caption + fragment.getActivity()
                .getResources()
                .getText(R.string.copied_caption);
        MainViewModel.saveItem(task, () -> fragment.reload());
    }
}
