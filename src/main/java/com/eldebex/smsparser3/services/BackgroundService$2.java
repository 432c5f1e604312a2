package com.eldebex.smsparser3.services;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.eldebex.smsparser3.model2.Profile;
import com.eldebex.smsparser3.util.ActionDispatcher;

import java.util.ArrayList;

/**
 * Dispatches a profile's actions with the given items on the worker thread. dispatchSchedule is
 * static.
 */
public final class BackgroundService$2 extends Handler {
    final BackgroundService service;
    final Profile profile;
    final ArrayList items;

    public BackgroundService$2(BackgroundService backgroundService, Looper backgroundServiceLooper, Profile p, ArrayList items) {
        super(backgroundServiceLooper);
        service = backgroundService;
        profile = p;
        this.items = items;
    }

    @Override
    public final void handleMessage(Message msg) {
        new ActionDispatcher();
        ActionDispatcher.dispatchSchedule(profile, items);
    }
}
