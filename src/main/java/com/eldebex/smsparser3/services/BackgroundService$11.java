package com.eldebex.smsparser3.services;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.eldebex.smsparser3.database.DatabaseManager;
import com.eldebex.smsparser3.domain.App;
import com.eldebex.smsparser3.model2.ExpressionOperand;
import com.eldebex.smsparser3.model2.Profile;

import java.util.ArrayList;

/**
 * Re-registers the alarm for each schedule operand of a profile. A null profile or expression does
 * nothing.
 */
public final class BackgroundService$11 extends Handler {
    final BackgroundService service;
    final Profile profile;

    public BackgroundService$11(BackgroundService backgroundService, Looper backgroundServiceLooper, Profile profile) {
        super(backgroundServiceLooper);
        service = backgroundService;
        this.profile = profile;
    }

    @Override
    public final void handleMessage(Message msg) {
        if (profile != null && profile.scheduleExpression != null) {
            ArrayList<ExpressionOperand> statements = new ArrayList<>();
            // Iterates over a copy of the operands.
            statements.addAll(profile.scheduleExpression.operands);
            for (ExpressionOperand stmt : statements) {
                // Existing schedules for the operand are removed first, so repeated runs do not
                // stack entries.
                DatabaseManager.getInstance().deleteSchedulesByEntity(stmt.getUuid());
                App.getTemplateDao().scheduleAlarm(profile, stmt);
            }
        }
    }
}
