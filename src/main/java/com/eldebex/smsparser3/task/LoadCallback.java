/*
 * Passes the list loaded by TaskViewModel's apps task to TaskListFragment, and then triggers the
 * adapter build and the selection of the stored app.
 */
package com.eldebex.smsparser3.task;

import com.eldebex.smsparser3.viewModels.TaskViewModel;

import java.util.ArrayList;

final class LoadCallback implements TaskViewModel.AppsCallback {
    private final TaskListFragment fragment;

    LoadCallback(TaskListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onAppsLoaded(ArrayList data) {
        fragment.hideProgress();
        // The loaded data is copied into a new list, so the fragment's items list does not share
        // structure with data.
        fragment.items = new ArrayList<>();
        fragment.items.addAll(data);
        fragment.scrollToSelectedApp();
    }

}
