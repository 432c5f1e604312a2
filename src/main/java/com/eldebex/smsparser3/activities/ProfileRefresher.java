package com.eldebex.smsparser3.activities;

/**
 * Posted back once the profile task finishes, to take down the progress indicator and rebuild the
 * screen.
 */
final class ProfileRefresher implements Runnable {

    private final ProfileActivityTask owner;

    ProfileRefresher(ProfileActivityTask owner) {
        this.owner = owner;
    }

    /**
     * Hides progress first, so the indicator is gone before the content is rebuilt.
     */
    public final void run() {
        owner.activity.hideProgress();
        ProfileActivity.initContent(owner.activity);
    }
}
