/*
 * Used while the first history load is pending; on completion it hides the progress shown in
 * onCreateView and fills both tabs.
 */
package com.eldebex.smsparser3.history;

import com.eldebex.smsparser3.viewModels.HistoryViewModel;

final class HistoryReloadListener implements HistoryViewModel.DoneListener {
    private final HistoryFragment fragment;

    HistoryReloadListener(HistoryFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onDone() {
        fragment.hideProgress();
        fragment.refreshLists();
    }
}
