/*
 * Lazily created singleton that builds toast text, optionally from string resources with the error
 * text as a prefix. It posts each toast to the main looper through ToastRunnable. The context
 * field must be set before any show call, because getContext dereferences it.
 */
package com.eldebex.smsparser3.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.eldebex.smsparser3.R;

import java.lang.ref.WeakReference;

public class ToastNotifier {
    private volatile static ToastNotifier instance;
    public WeakReference<Context> context;

    private ToastNotifier() {
    }

    public static ToastNotifier getInstance() {
        if (instance == null) {
            synchronized (ToastNotifier.class) {
                if (instance == null)
                    instance = new ToastNotifier();
            }
        }
        return instance;
    }

    public final void showResourceMessage(int resource) {
        showToast(getContext().getResources().getText(resource).toString());
    }

    public final void showError(String message) {
        showToast(getContext().getResources().getText(R.string.error) + " " + message);
    }

    /**
     * Yields null once the weakly held context has been collected.
     */
    final Context getContext() {
        return context.get();
    }

    public final void showResourceError(int resource) {
        showToast(getContext().getResources().getText(R.string.error) + " " + getContext().getResources().getText(resource));
    }

    /**
     * Posting to the main looper lets callers on any thread show a toast, since Toast needs a
     * looper thread.
     */
    public final void showToast(String text) {
        new Handler(Looper.getMainLooper()).post(new ToastRunnable(this, text));
    }
}
