/*
 * Stored by StatisticFragment.whenLoaded in the view model; when loading finishes, onFinished
 * hides the fragment's progress indicator and then runs the deferred action.
 */
package com.eldebex.smsparser3.h.statistic;

import com.eldebex.smsparser3.viewModels.StatisticViewModel;

final class ResumeCallback implements StatisticViewModel.Callback {
    private final StatisticFragment fragment;
    private final Runnable action;

    ResumeCallback(final StatisticFragment fragment, final Runnable action) {
        this.fragment = fragment;
        this.action = action;
    }

    @Override
    public final void onFinished() {
        fragment.hideProgress();
        action.run();
    }
}
