package com.eldebex.smsparser3.services;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.eldebex.smsparser3.util.StatisticsCalculator;

/**
 * Posted on boot. It only schedules the statistics recalculation from the worker thread.
 */
final class BackgroundService$1 extends Handler {
    final BackgroundService service;

    BackgroundService$1(BackgroundService backgroundService, Looper backgroundServiceLooper) {
        super(backgroundServiceLooper);
        service = backgroundService;
    }

    @Override
    public final void handleMessage(Message msg) {
        StatisticsCalculator.scheduleRecalculation();
    }
}
