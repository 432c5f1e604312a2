package com.eldebex.smsparser3.services;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.eldebex.smsparser3.model.type.ScriptToken;
import com.eldebex.smsparser3.database.DatabaseManager;
import com.eldebex.smsparser3.model2.ExpressionOperand;
import com.eldebex.smsparser3.model2.GroupHistory;
import com.eldebex.smsparser3.model2.Parser2;
import com.eldebex.smsparser3.model2.ParserHistory;
import com.eldebex.smsparser3.model2.Profile;
import com.eldebex.smsparser3.model2.VariableHistory;
import com.eldebex.smsparser3.util.ActionDispatcher;
import com.eldebex.smsparser3.util.ServiceConnector;
import com.eldebex.smsparser3.util.ServiceTargetSender;

import java.util.ArrayList;

/**
 * After a parse result, finds the active profiles that this result triggers and enqueues one
 * sender per triggered profile.
 */
public final class BackgroundService$13 extends Handler {
    final BackgroundService service;
    final ParserHistory parserHistory;

    public BackgroundService$13(BackgroundService backgroundService, Looper backgroundServiceLooper, ParserHistory parserHistory) {
        super(backgroundServiceLooper);
        service = backgroundService;
        this.parserHistory = parserHistory;
    }

    @Override
    public final void handleMessage(Message msg) {
        ActionDispatcher taskDispatcher = new ActionDispatcher();

        ParserHistory pi = parserHistory;
        // Holds the parser id plus every parsed group and variable id. It drives both the profile
        // lookup and the PARSER_PARSED/GROUP_PARSED match.
        ArrayList<String> entityList = new ArrayList<>();
        entityList.add(pi.parserId);
        if (pi.groupHistories != null) {
            for (GroupHistory g : pi.groupHistories) {
                entityList.add(g.groupId);
            }
        }
        if (pi.variableHistories != null) {
            for (VariableHistory v : pi.variableHistories) {
                entityList.add(v.variableId);
            }
        }

        {
            // A copy of the parsed groups goes to each sender. It is empty when the result has no
            // groups.
            ArrayList<GroupHistory> sourceGroups = new ArrayList<>();
            if (pi.groupHistories != null)
                sourceGroups.addAll(pi.groupHistories);

            ArrayList<Profile> profiles = DatabaseManager.getInstance().findActiveScheduledJobs(entityList);
            for (Profile p : profiles) {
                // A profile stays skipped unless one of its operands matches.
                boolean shouldSkip = true;

                // A profile is triggered by the first schedule operand that matches this parse result.
                {
                    if (p.scheduleExpression != null && p.scheduleExpression.operands != null) {
                        for (ExpressionOperand e : p.scheduleExpression.operands) {
                            if (e.getType() == ScriptToken.PARSER_PARSED || e.getType() == ScriptToken.GROUP_PARSED) {
                                if (entityList.contains(e.entityId)) {
                                    shouldSkip = false;
                                    break;
                                }
                            } else if (e.getType() == ScriptToken.ALL_GROUPS_PARSED) {
                                Parser2 parser = DatabaseManager.getInstance().findParser(e.entityId);
                                // Fires when the result carries as many group entries as the
                                // parser defines. Example: a parser with 3 groups fires only on a
                                // result holding 3 group histories.
                                if (parser != null && parser.groups.size() == sourceGroups.size()) {
                                    shouldSkip = false;
                                    break;
                                }
                            } else if (e.getType() == ScriptToken.GROUP_VALUE_CHANGED) {
                                // The parsed value is compared with the record that findGroupItem
                                // returns at index 1.
                                GroupHistory previous = DatabaseManager.getInstance().findGroupItem(e.entityId, 1);
                                GroupHistory selected = null;
                                for (GroupHistory x : sourceGroups) {
                                    if (x.groupId.equals(e.entityId)) {
                                        selected = x;
                                        break;
                                    }
                                }

                                // A group this result does not carry has not changed; later
                                // operands of this profile are still checked.
                                if (selected == null)
                                    continue;

                                // A group with no stored record counts as changed.
                                if (previous == null || !previous.value.equals(selected.value)) {
                                    shouldSkip = false;
                                    break;
                                }
                            } else if (e.getType() == ScriptToken.VARIABLE_VALUE_CHANGED) {
                                // When the result has no variable entries, this operand never
                                // matches.
                                if (pi.variableHistories != null) {
                                    VariableHistory previous = DatabaseManager.getInstance().findLogValue(e.entityId, 1);
                                    VariableHistory selected = null;
                                    for (VariableHistory x : pi.variableHistories) {
                                        if (x.variableId.equals(e.entityId)) {
                                            selected = x;
                                            break;
                                        }
                                    }

                                    // A variable this result does not carry has not changed.
                                    if (selected != null && (previous == null || !previous.value.equals(selected.value))) {
                                        shouldSkip = false;
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }

                if (shouldSkip) {
                    continue;
                }

                // Enqueued through ServiceConnector rather than run here.
                ServiceConnector.getInstance().enqueue(new ServiceTargetSender(p, sourceGroups));
            }
        }
    }
}
