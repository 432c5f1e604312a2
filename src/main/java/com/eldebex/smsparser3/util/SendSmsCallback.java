/*
 * Sends an SMS with the phone and text rendered in the background, using the SIM id stored on the
 * task, then runs the completion hook.
 */
package com.eldebex.smsparser3.util;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.eldebex.smsparser3.domain.App;
import com.eldebex.smsparser3.model.type.ParameterKey;
import com.eldebex.smsparser3.model2.Parameter;
import com.eldebex.smsparser3.model2.Task2;

import java.util.ArrayList;

final class SendSmsCallback implements TaskActionRunner.ResultCallback {
    private final Task2 task;
    private final Runnable onDone;

    SendSmsCallback(Task2 task, Runnable onDone) {
        this.task = task;
        this.onDone = onDone;
    }

    @Override
    public void onResult(ArrayList<String> res) {
        try {
            Parameter param = task.extension.getParameter(ParameterKey.SIM_ID);
            // A missing SIM_ID selects SIM 0. A non-numeric value throws into the catch below, and
            // onDone is then skipped.
            int id = param != null ? Integer.valueOf(param.value) : 0;

            // Nothing is sent unless the result holds exactly a phone and a text.
            if (res.size() == 2) {
                App.getSmsGateway().sendSms(res.get(0), res.get(1), id);
            }
            onDone.run();
        } catch (Exception ex) {
            ThrowableExtension.printStackTrace(ex);
        }
    }
}
