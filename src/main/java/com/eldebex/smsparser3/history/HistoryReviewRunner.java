/*
 * Runnable handed to HistoryViewModel.exportEntity; when run, it asks the fragment's view model to
 * reload the history.
 */
package com.eldebex.smsparser3.history;

final class HistoryReviewRunner implements Runnable {
    private final HistoryFragment fragment;

    HistoryReviewRunner(HistoryFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        fragment.viewModel.reload();
    }
}
