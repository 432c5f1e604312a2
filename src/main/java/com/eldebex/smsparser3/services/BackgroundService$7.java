package com.eldebex.smsparser3.services;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.eldebex.smsparser3.domain.App;

/**
 * Updates one widget by id on the worker thread. The id is 0 when the extra was missing.
 */
final class BackgroundService$7 extends Handler {
    final BackgroundService service;
    final int entityId;

    BackgroundService$7(BackgroundService backgroundService, Looper backgroundServiceLooper, int guuid) {
        super(backgroundServiceLooper);
        service = backgroundService;
        entityId = guuid;
    }

    @Override
    public final void handleMessage(Message msg) {
        App.getNotifier().updateWidget(entityId);
    }
}
