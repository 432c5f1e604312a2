/*
 * Forwards every broadcast it receives to BackgroundService.startOnBoot without checking the
 * intent's action or extras.
 */
package com.eldebex.smsparser3.broabcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.eldebex.smsparser3.services.BackgroundService;

public class BootListener extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        BackgroundService.startOnBoot(context);
    }
}
