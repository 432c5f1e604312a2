package com.eldebex.smsparser3.services;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.eldebex.smsparser.api.types.ReasonType;
import com.eldebex.smsparser3.model.type.ScriptToken;
import com.eldebex.smsparser3.database.DatabaseManager;
import com.eldebex.smsparser3.domain.App;
import com.eldebex.smsparser3.model2.ExpressionOperand;
import com.eldebex.smsparser3.model2.Group2;
import com.eldebex.smsparser3.model2.GroupHistory;
import com.eldebex.smsparser3.model2.Profile;
import com.eldebex.smsparser3.model2.Schedule;
import com.eldebex.smsparser3.model2.ScheduleItem;
import com.eldebex.smsparser3.model2.Variable2;
import com.eldebex.smsparser3.model2.VariableHistory;
import com.eldebex.smsparser3.f.events.EventKind;
import com.eldebex.smsparser3.util.ActionDispatcher;
import com.eldebex.smsparser3.util.AlarmScheduler;
import com.eldebex.smsparser3.util.ExtensionHelper;
import com.eldebex.smsparser3.util.FormulaEvaluator;
import com.eldebex.smsparser3.util.StatisticsCalculator;
import com.eldebex.smsparser3.util.TextCache;
import com.eldebex.smsparser3.widgets.BaseWidgetProvider;

import java.util.ArrayList;

/**
 * Handles a fired schedule entry for the given uuid.
 */
final class BackgroundService$4 extends Handler {
    final BackgroundService service;
    final String profileUuid;

    BackgroundService$4(BackgroundService backgroundService, Looper backgroundServiceLooper, String uuid) {
        super(backgroundServiceLooper);
        service = backgroundService;
        profileUuid = uuid;
    }

    @Override
    public final void handleMessage(Message msg) {
        AlarmScheduler alarmScheduler = App.getTemplateDao();

        // The entry is deleted before its items are handled, so it is consumed even if handling
        // fails.
        Schedule job = DatabaseManager.getInstance().findScheduleEntry(profileUuid);
        if (job != null) {
            DatabaseManager.getInstance().deleteScheduleEntry(job);
        }

        if (job != null && job.scheduleItems != null) {
            for (ScheduleItem scheduleItem : job.scheduleItems) {
                // The stored type is an EventKind ordinal. Reordering the enum changes what stored
                // values mean. An out-of-range value throws.
                EventKind type = EventKind.values()[scheduleItem.type];
                switch (type) {
                    case PROFILE_ALARM:
                        Profile profile = DatabaseManager.getInstance().findScheduledJobByExpression(scheduleItem.entityId);
                        // An inactive or missing profile gets no new alarm, so its chain stops
                        // here.
                        if (profile != null && profile.isActive) {
                            ArrayList<ExpressionOperand> elements = new ArrayList<>();
                            elements.addAll(profile.scheduleExpression.operands);

                            {
                                ExpressionOperand r = null;
                                for (ExpressionOperand e : elements) {
                                    if (e.getUuid().equals(scheduleItem.entityId)) {
                                        r = e;
                                        break;
                                    }
                                }

                                if (r != null) {
                                    // The next alarm is registered before the actions are
                                    // dispatched.
                                    alarmScheduler.scheduleAlarm(profile, r);

                                    {
                                        FormulaEvaluator expressionHelper = new FormulaEvaluator();

                                        ArrayList<String> groupIds = new ArrayList<>();
                                        // Collects the group and variable ids referenced by the
                                        // profile's task expression.
                                        expressionHelper.collectIdsByType(profile.taskExpression, groupIds, ScriptToken.GROUP);

                                        ArrayList<String> variableIds = new ArrayList<>();
                                        expressionHelper.collectIdsByType(profile.taskExpression, variableIds, ScriptToken.VARIABLE);

                                        ArrayList<GroupHistory> involvedGroups = new ArrayList<>();
                                        ArrayList<VariableHistory> involvedVariables = new ArrayList<>();

                                        // Fall back to the default value when nothing was parsed yet.
                                        for (String g : groupIds) {
                                            // Index 0 is read here, while value-change checks
                                            // elsewhere compare against index 1.
                                            GroupHistory gi = DatabaseManager.getInstance().findGroupItem(g, 0);
                                            if (gi == null) {
                                                Group2 group = DatabaseManager.getInstance().findGroup(g);
                                                gi = new GroupHistory();
                                                gi.groupId = g;
                                                gi.value = group.defaultValue;
                                            }
                                            involvedGroups.add(gi);
                                        }

                                        for (String v : variableIds) {
                                            VariableHistory vi = DatabaseManager.getInstance().findLogValue(v, 0);
                                            if (vi == null) {
                                                Variable2 variable = DatabaseManager.getInstance().findVariable(v);
                                                vi = new VariableHistory();
                                                vi.value = variable.defaultValue;
                                            }
                                            involvedVariables.add(vi);
                                        }

                                        new ActionDispatcher();
                                        ActionDispatcher.dispatchSchedule(profile, involvedGroups);
                                    }
                                }

                            }

                        }
                        break;
                    // Clears cached text, refreshes widgets and notifies extensions. It then
                    // schedules the next recalculation, so the cycle keeps repeating.
                    case STATISTICS_RECALCULATED:
                        TextCache.getInstance();
                        TextCache.clearAll();
                        BaseWidgetProvider.refreshAllWidgets(alarmScheduler.context);
                        ExtensionHelper.sendDataUpdated(alarmScheduler.context, ReasonType.STATISTICS_RECALCULATED, null);
                        StatisticsCalculator.scheduleRecalculation();
                        break;
                    // Other kinds are ignored, but their entry has already been deleted.
                    default:
                        break;
                }
            }
        }
    }
}
