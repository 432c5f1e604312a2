/*
 * Decides whether a profile's tasks may run now, and starts them. It gathers the group ids
 * referenced by the profile's task expression and requires each one to appear in the given history
 * list. It then walks the task operands of the same expression, loads each Task2 by id, and either
 * runs it at once through the app's task runner or hands it to a DelayedSend thread. When at least
 * one task ran at once, the profile row's Executed column is set to the current time.
 */
package com.eldebex.smsparser3.util;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.eldebex.smsparser3.database.DatabaseManager;
import com.eldebex.smsparser3.domain.App;
import com.eldebex.smsparser3.model.type.ParameterKey;
import com.eldebex.smsparser3.model.type.ScriptToken;
import com.eldebex.smsparser3.model2.ExpressionOperand;
import com.eldebex.smsparser3.model2.GroupHistory;
import com.eldebex.smsparser3.model2.Parameter;
import com.eldebex.smsparser3.model2.Profile;
import com.eldebex.smsparser3.model2.Task2;

import java.util.ArrayList;
import java.util.Calendar;

public final class ActionDispatcher {
    public static void dispatchSchedule(Profile profile, ArrayList<GroupHistory> lastSentList) {

        FormulaEvaluator evaluator = new FormulaEvaluator();
        ArrayList<String> profileGroupUuids = new ArrayList<>();

        evaluator.collectIdsByType(profile.taskExpression, profileGroupUuids, ScriptToken.GROUP);

        ArrayList<String> lastSentGroupUuids = new ArrayList<>();
        for (GroupHistory group : lastSentList)
            lastSentGroupUuids.add(group.groupId);

        // Keeps only the history ids that the profile references. Example: profile groups A and B
        // with history A, B, C leaves A and B, so the sizes match and dispatch goes on. History A
        // alone leaves one id against two, so the method returns without running anything.
        lastSentGroupUuids.retainAll(profileGroupUuids);

        // Условие: все аккаунты профайла должны быть названы в прошлых значениях
        if (profileGroupUuids.size() != lastSentGroupUuids.size())    return;
        SpannedRenderer spannedRenderer = new SpannedRenderer();

        boolean isScheduled = false;
        ArrayList<ExpressionOperand> tasks = spannedRenderer.collectCells(profile.taskExpression);
        for (ExpressionOperand taskOperand : tasks) {
            // Each task has its own try block, so a failed lookup or a non-numeric DELAY value
            // logs and skips that task while the others still run.
            try {
                // Отправим сообщение о том, что нужно рассылку выполнить
                Dao<Task2, String> taskDao = DatabaseManager.getInstance().getTaskDao();
                Task2 item = taskDao.queryForId(taskOperand.entityId);

                // Если время у данного сообщения не указано, то не планируем посыла
                int delay = 0;
                Parameter delayParam = taskOperand.extension.getParameter(ParameterKey.DELAY);
                if (delayParam != null) {
                    delay = Integer.valueOf(delayParam.value);
                }

                // A zero, negative or missing delay runs the task on the calling thread. A
                // positive value is taken as seconds and given to a new thread that sleeps first.
                if (delay <= 0) {
                    App.getTaskActionRunner().execute(item);

                    // Меняем флаг постановки на выполнение
                    isScheduled = true;
                } else {
                    Thread delayer = new Thread(new DelayedSend(delay, item));
                    delayer.start();
                }
            } catch (Exception e) {
                ThrowableExtension.printStackTrace(e);
            }
        }

        // Only tasks run immediately set the flag, so a profile whose tasks are all delayed keeps
        // its previous Executed time.
        if (isScheduled) {
            // Затем время выполнения профайла
            DatabaseManager databaseManager = DatabaseManager.getInstance();
            String profileUuid = profile.getUuid();
            try {
                UpdateBuilder<Profile, String> builder = databaseManager.getProfileDao().updateBuilder();
                builder.where().eq("id", profileUuid);
                builder.updateColumnValue("Executed", Calendar.getInstance().getTimeInMillis());
                builder.update();
            } catch (Exception e) {
                ThrowableExtension.printStackTrace(e);
            }
        }
    }
}
