/*
 * Passes the view model's finish signal back to a waiting ProfileFragment: it hides that
 * fragment's progress indicator first, then runs the deferred work.
 */
package com.eldebex.smsparser3.fragments.profile;

import com.eldebex.smsparser3.viewModels.ProfileViewModel;

final class ProfileReadyCallback implements ProfileViewModel.Callback {

    private final ProfileFragment owner;
    private final Runnable callback;

    ProfileReadyCallback(ProfileFragment owner, Runnable callback) {
        this.owner = owner;
        this.callback = callback;
    }

    @Override
    public void onFinished() {
        owner.hideProgress();
        callback.run();
    }
}
