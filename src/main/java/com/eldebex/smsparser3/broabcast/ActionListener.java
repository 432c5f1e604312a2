/*
 * Receives two custom broadcast actions and forwards each to BackgroundService. A widget action
 * vibrates briefly, then asks for a task run keyed by its entity id extra. An alarm action asks
 * for a profile run keyed by its UUID extra. Any other action is ignored.
 */
package com.eldebex.smsparser3.broabcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;

import com.eldebex.smsparser3.services.BackgroundService;

public class ActionListener extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals("com.eldebex.smsparser3.action.WIDGET")) {
            String uuid = intent.getExtras().getString("com.eldebex.smsparser3.extra.ENTITY_ID");

            Vibrator v = (Vibrator)context.getSystemService(
                    Context.VIBRATOR_SERVICE);
            // The 100 millisecond vibration happens before the task request is sent, so it fires
            // even if the request does nothing.
            v.vibrate(100);
            BackgroundService.requestRunTask(context, uuid);
        }
        else if (intent.getAction().equals("com.eldebex.smsparser3.action.ALARM")) {
            BackgroundService.requestRunProfile(context,
                    intent.getStringExtra("com.eldebex.smsparser3.extra.UUID"));
        }
    }
}
