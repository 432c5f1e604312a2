package com.eldebex.smsparser3.activities;

/**
 * Posted back once the task screen's background work finishes, to hide progress and close the
 * editor.
 */
final class TaskRefresher implements Runnable {

    private final TaskActivity owner;

    TaskRefresher(TaskActivity owner) {
        this.owner = owner;
    }

    public final void run() {
        owner.hideProgress();
        owner.actionListener.onCancel();
    }
}
