package com.eldebex.smsparser3.activities;

/**
 * Posted back once the profile task finishes, to take down the progress indicator and close the
 * editor.
 */
final class ProfileRefresher implements Runnable {

    private final ProfileActivity owner;

    ProfileRefresher(ProfileActivity owner) {
        this.owner = owner;
    }

    /**
     * Hides progress first, so the indicator is gone before the editor closes.
     */
    public final void run() {
        owner.hideProgress();
        owner.entityListener.onCancel();
    }
}
