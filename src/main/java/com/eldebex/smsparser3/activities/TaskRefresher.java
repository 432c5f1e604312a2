package com.eldebex.smsparser3.activities;

/**
 * Posted back once the task screen's background work finishes, to hide progress and rebuild the
 * content.
 */
final class TaskRefresher implements Runnable {

    private final TaskActivityTask owner;

    TaskRefresher(TaskActivityTask owner) {
        this.owner = owner;
    }

    public final void run() {
        owner.activity.hideProgress();
        TaskActivity.initContent(owner.activity);
    }
}
