/*
 * Brings the view model's finished signal back to a BaseTaskFragment. It hides the progress that
 * runWhenReady showed, then runs the deferred action.
 */
package com.eldebex.smsparser3.task;

import com.eldebex.smsparser3.viewModels.TaskViewModel;

final class OwnerCallback implements TaskViewModel.Callback {
    private final BaseTaskFragment owner;
    private final Runnable action;

    OwnerCallback(BaseTaskFragment owner, Runnable action) {
        this.owner = owner;
        this.action = action;
    }

    @Override
    public void onFinished() {
        owner.hideProgress();
        action.run();
    }
}
