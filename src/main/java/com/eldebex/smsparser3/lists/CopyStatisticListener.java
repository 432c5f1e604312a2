/*
 * Finishes a copy started from the Statistics list. It gives the cloned statistic the
 * copied-caption suffix and saves it, and the fragment hides its progress and reloads once the
 * save reports back.
 */
package com.eldebex.smsparser3.lists;

import android.support.annotation.NonNull;

import com.eldebex.smsparser3.R;
import com.eldebex.smsparser3.async.CloneTask;
import com.eldebex.smsparser3.model2.Entity;
import com.eldebex.smsparser3.model2.Statistic2;
import com.eldebex.smsparser3.viewModels.MainViewModel;

final class CopyStatisticListener implements CloneTask.CloneListener {

    /**
     * The list screen that started the copy; it supplies the resources for the suffix and is
     * reloaded afterwards.
     */
    @NonNull
    private final StatisticsFragment fragment;

    CopyStatisticListener(@NonNull final StatisticsFragment fragment) {
        this.fragment = fragment;
    }

    // Marks the copy's caption and saves it.
    @Override
    public final void onCloned(@NonNull final Entity clone) {
        // Only valid for clones of Statistic2; any other entity type fails this cast.
        final Statistic2 statistic = (Statistic2)clone;

        statistic.caption = statistic.caption + fragment.getActivity()
                .getResources()
                .getText(R.string.copied_caption);

        // The fragment showed progress before calling checkItem, and nothing here hides it;
        // reload() does that after the save.
        MainViewModel.saveItem(statistic, () -> fragment.reload());
    }
}
