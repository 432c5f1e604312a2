/*
 * Ends the clear flow started from the variable menu: once the view model reports done, it hides
 * the progress indicator and rebuilds both history lists.
 */
package com.eldebex.smsparser3.history;

import com.eldebex.smsparser3.viewModels.HistoryViewModel;

final class HistoryRefreshListener implements HistoryViewModel.DoneListener {
    private final HistoryFragment fragment;

    HistoryRefreshListener(HistoryFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onDone() {
        fragment.hideProgress();
        fragment.refreshLists();
    }
}
