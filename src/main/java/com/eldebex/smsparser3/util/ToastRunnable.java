/*
 * Runs on the main thread after ToastNotifier.showToast posts it, and shows the message as a long
 * toast using the notifier's current context.
 */
package com.eldebex.smsparser3.util;

import android.widget.Toast;

final class ToastRunnable implements Runnable {
    private final ToastNotifier owner;
    private final String message;

    ToastRunnable(ToastNotifier owner, String message) {
        this.owner = owner;
        this.message = message;
    }

    @Override
    public final void run() {
        ToastNotifier owner = this.owner;
        String message = this.message;
        Toast.makeText(owner.getContext(), message, Toast.LENGTH_LONG).show();
    }
}
