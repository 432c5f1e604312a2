/*
 * Persists and queries the parser model through ORMLite DAOs, as one shared object obtained from
 * getInstance. Save methods write a parent row, remove stored children that are no longer in the
 * in-memory collections, and batch-write the remaining children. They recurse through expressions,
 * operands, extensions and parameters, while delete methods walk the same graph and remove
 * children before parents. Parser history logs are created with their group and variable histories
 * and then trimmed to the configured history size. resetVariable builds a new log in which one
 * variable returns to its default and the variables depending on it are evaluated again. Each DAO
 * is fetched lazily from dbHelper and cached in a field, and almost every method catches its own
 * exceptions, prints them and returns null, an empty list or nothing.
 */
package com.eldebex.smsparser3.database;

import android.content.Context;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.eldebex.smsparser.api.models.ExternalParserData;
import com.eldebex.smsparser.api.types.ReasonType;
import com.eldebex.smsparser3.model2.Entity;
import com.eldebex.smsparser3.model2.Expression;
import com.eldebex.smsparser3.model2.ExpressionOperand;
import com.eldebex.smsparser3.model2.Extension;
import com.eldebex.smsparser3.model2.Group2;
import com.eldebex.smsparser3.model2.GroupHistory;
import com.eldebex.smsparser3.model2.Parameter;
import com.eldebex.smsparser3.model2.Parser2;
import com.eldebex.smsparser3.model2.ParserHistory;
import com.eldebex.smsparser3.model2.Period;
import com.eldebex.smsparser3.model2.Phone2;
import com.eldebex.smsparser3.model2.Profile;
import com.eldebex.smsparser3.model2.Row2;
import com.eldebex.smsparser3.model2.Schedule;
import com.eldebex.smsparser3.model2.ScheduleItem;
import com.eldebex.smsparser3.model2.Statistic2;
import com.eldebex.smsparser3.model2.Task2;
import com.eldebex.smsparser3.model2.Variable2;
import com.eldebex.smsparser3.model2.VariableHistory;
import com.eldebex.smsparser3.model2.Widget;
import com.eldebex.smsparser3.sort.VariableOrderComparator;
import com.eldebex.smsparser3.domain.App;
import com.eldebex.smsparser3.domain.Settings2;
import com.eldebex.smsparser3.model.type.MessageType;
import com.eldebex.smsparser3.model.type.ScriptToken;
import com.eldebex.smsparser3.services.BackgroundService;
import com.eldebex.smsparser3.util.AlarmScheduler;
import com.eldebex.smsparser3.util.FormulaEvaluator;
import com.eldebex.smsparser3.util.ServiceConnector;
import com.eldebex.smsparser3.util.SmsGateway;
import com.eldebex.smsparser3.util.TextCache;
import com.eldebex.smsparser3.widgets.BaseWidgetProvider;

import java.lang.ref.WeakReference;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * Because lookups swallow SQL and runtime errors, a null or empty result can mean that nothing
 * matched or that the query failed.
 */
public class DatabaseManager {
    /**
     * Volatile so that the double-checked locking in getInstance hands other threads a fully
     * constructed object.
     */
    private static volatile DatabaseManager instance;
    /**
     * A weak reference, so getContext returns null once the context has been collected, and
     * callers receive that null as is.
     */
    public WeakReference<Context> contextRef;
    /**
     * Must be assigned before any DAO getter runs, because each getter calls dbHelper.getDao on
     * first use.
     */
    public DatabaseHelper dbHelper;
    /**
     * Cached DAOs, one per model class and keyed by String ids; each stays null until its lazy
     * getter first fills it.
     */
    private Dao<Parser2, String> parserDao = null;
    private Dao<Phone2, String> phoneDao = null;
    private Dao<Group2, String> groupDao = null;
    private Dao<Expression, String> expressionDao = null;
    private Dao<ExpressionOperand, String> expressionPartDao = null;
    private Dao<Extension, String> extensionDao = null;
    private Dao<Parameter, String> extensionPartDao = null;
    private Dao<Variable2, String> variableDao = null;
    private Dao<Row2, String> rowDao = null;
    private Dao<ParserHistory, String> logDao = null;
    private Dao<GroupHistory, String> groupItemDao = null;
    private Dao<VariableHistory, String> logValueDao = null;
    private Dao<Period, String> periodDao = null;
    private Dao<Profile, String> profileDao = null;
    private Dao<Task2, String> taskDao = null;
    private Dao<Widget, String> widgetDao = null;
    private Dao<Schedule, String> scheduleEntryDao = null;
    private Dao<ScheduleItem, String> scheduleItemDao = null;
    private Dao<Statistic2, String> statisticDao = null;

    /**
     * Private, so instances come only from getInstance.
     */
    private DatabaseManager() {
    }

    /**
     * The first call asks dbHelper for the DAO and caches it, and later calls return the cached
     * one; a SQLException from getDao reaches the caller's catch.
     */
    private Dao<GroupHistory, String> getGroupItemDao() throws SQLException {
        if (groupItemDao == null) {
            groupItemDao = dbHelper.getDao(GroupHistory.class);
        }
        return groupItemDao;
    }

    private Dao<VariableHistory, String> getLogValueDao() throws SQLException {
        if (logValueDao == null) {
            logValueDao = dbHelper.getDao(VariableHistory.class);
        }
        return logValueDao;
    }

    private Dao<Period, String> getPeriodDao() throws SQLException {
        if (periodDao == null) {
            periodDao = dbHelper.getDao(Period.class);
        }
        return periodDao;
    }

    private Dao<Statistic2, String> getStatisticDao() throws SQLException {
        if (statisticDao == null) {
            statisticDao = dbHelper.getDao(Statistic2.class);
        }
        return statisticDao;
    }

    /**
     * The unlocked first test keeps later calls free of locking. The second test inside the lock
     * stops two threads that both saw null from creating two instances.
     */
    public static DatabaseManager getInstance() {
        if (instance == null) {
            synchronized (DatabaseManager.class) {
                if (instance == null) {
                    instance = new DatabaseManager();
                }
            }
        }
        return instance;
    }

    /**
     * Writes an expression and its operand subtree. The expression row is written first. Operands
     * whose ids are gone from the in-memory list are then removed together with their extensions.
     * Finally the current operands are written, and each operand's extension is saved, which in
     * turn saves that extension's own expression and parameters. A null expression is ignored.
     */
    private void saveExpression(Expression expression) {
        if (expression != null) {
            try {
                getExpressionDao().createOrUpdate(expression);
                String parent = expression.getUuid();
                Collection<ExpressionOperand> children = expression.operands;
                try {
                    // The pruning queries are skipped when the operand table holds no rows at all,
                    // since nothing could be left to remove.
                    if (getExpressionPartDao().queryBuilder().countOf() > 0) {
                        if (children != null) {
                            // Example: stored operands o1, o2 and o3 for this expression and
                            // in-memory operands o1 and o3 give idList [o1, o3], so only o2 is
                            // removed.
                            ArrayList<String> idList = Entity.collectIds(children);
                            List<ExpressionOperand> toRemove = getExpressionPartDao().queryBuilder().where().eq("idExpression", parent).and().notIn("id", idList).query();
                            Iterator<ExpressionOperand> it = toRemove.iterator();
                            while (it.hasNext()) {
                                removeExpressionPart(it.next());
                            }
                        } else {
                            // A null operand collection removes every stored operand of this
                            // expression.
                            List<ExpressionOperand> toRemove2 = getExpressionPartDao().queryBuilder().where().eq("idExpression", parent).query();
                            Iterator<ExpressionOperand> it2 = toRemove2.iterator();
                            while (it2.hasNext()) {
                                removeExpressionPart(it2.next());
                            }
                        }
                    }
                    if (children != null) {
                        // Operands are written before their extensions are saved; each extension
                        // save has its own try, so one failing extension does not stop the others.
                        getExpressionPartDao().callBatchTasks(new ExtensionBatchSave(this, children));
                        Iterator<ExpressionOperand> it3 = children.iterator();
                        while (it3.hasNext()) {
                            ExpressionOperand item = it3.next();
                            try {
                                saveExtension(item.extension);
                            } catch (Exception e) {
                                ThrowableExtension.printStackTrace(e);
                            }
                        }
                    }
                } catch (Exception e2) {
                    // A failure while pruning or writing operands is logged here and leaves the
                    // expression row that was already written in place.
                    ThrowableExtension.printStackTrace(e2);
                }
            } catch (Exception e3) {
                ThrowableExtension.printStackTrace(e3);
            }
        }
    }

    /**
     * Deletes the operand's extension subtree first and the operand row after it; a null operand
     * is ignored.
     */
    private void removeExpressionPart(ExpressionOperand expressionPart) {
        if (expressionPart != null) {
            try {
                deleteExtension(expressionPart.extension);
                getExpressionPartDao().delete(expressionPart);
            } catch (Exception e) {
                ThrowableExtension.printStackTrace(e);
            }
        }
    }

    /**
     * Works one level below saveExpression. The extension's expression is saved first, then stale
     * parameters are pruned, current parameters are written and each parameter's expression is
     * saved. Only then is the extension row itself written. Because the inner catch swallows child
     * failures, the extension row is still written when parameter handling fails.
     */
    private void saveExtension(Extension extension) {
        if (extension != null) {
            try {
                saveExpression(extension.expression);
                String parent = extension.getUuid();
                Collection<Parameter> children = extension.parameters;
                try {
                    if (getExtensionPartDao().queryBuilder().countOf() > 0) {
                        if (children != null) {
                            ArrayList<String> idList = Entity.collectIds(children);
                            // Removes parameters of this extension that are not in the in-memory
                            // list, each together with its expression.
                            List<Parameter> toRemove = getExtensionPartDao().queryBuilder().where().eq("idExtension", parent).and().notIn("id", idList).query();
                            for (Parameter extensionPart : toRemove) {
                                removeExtensionPart(extensionPart);
                            }
                        } else {
                            // With no parameter collection in memory, all stored parameters of
                            // this extension are removed.
                            List<Parameter> toRemove2 = getExtensionPartDao().queryBuilder().where().eq("idExtension", parent).query();
                            for (Parameter extensionPart2 : toRemove2) {
                                removeExtensionPart(extensionPart2);
                            }
                        }
                    }
                    if (children != null) {
                        getExtensionPartDao().callBatchTasks(new ParameterBatchSave(this, children));
                        Iterator<Parameter> it = children.iterator();
                        while (it.hasNext()) {
                            Parameter item = it.next();
                            try {
                                saveExpression(item.expression);
                            } catch (Exception e) {
                                ThrowableExtension.printStackTrace(e);
                            }
                        }
                    }
                } catch (Exception e2) {
                    ThrowableExtension.printStackTrace(e2);
                }
                // Written last, after all child work, whereas saveExpression writes its own row
                // first.
                getExtensionDao().createOrUpdate(extension);
            } catch (Exception e3) {
                ThrowableExtension.printStackTrace(e3);
            }
        }
    }

    /**
     * Writes the group's expression and its replace expression; the group row itself is not
     * written here. A null group throws a NullPointerException, which the catch logs.
     */
    private void removeGroup(Group2 group) {
        try {
            saveExpression(group.expression);
            saveExpression(group.replaceExpression);
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
    }

    /**
     * Deletes one group history row; null is ignored.
     */
    private void removeGroupItem(GroupHistory groupItem) {
        if (groupItem != null) {
            try {
                getGroupItemDao().delete(groupItem);
            } catch (Exception e) {
                ThrowableExtension.printStackTrace(e);
            }
        }
    }

    /**
     * Deletes the parameter row before its expression. There is no null check, so a null parameter
     * raises a NullPointerException that the catch logs.
     */
    private void removeExtensionPart(Parameter extensionPart) {
        try {
            getExtensionPartDao().delete(extensionPart);
            deleteExpression(extensionPart.expression);
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
    }

    /**
     * Deletes only the phone condition row; nothing else is removed with it.
     */
    private void removeCondition(Phone2 condition) {
        if (condition != null) {
            try {
                getPhoneDao().delete(condition);
            } catch (Exception e) {
                ThrowableExtension.printStackTrace(e);
            }
        }
    }

    /**
     * Writes only the row's expression; the Row2 record itself is written elsewhere, for example
     * by the batch task in saveParser.
     */
    private void removeOutput(Row2 output) {
        try {
            saveExpression(output.expression);
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
    }

    /**
     * Deletes a single schedule item row; null is ignored.
     */
    private void removeScheduleItem(ScheduleItem scheduleItem) {
        if (scheduleItem != null) {
            try {
                getScheduleItemDao().delete(scheduleItem);
            } catch (Exception e) {
                ThrowableExtension.printStackTrace(e);
            }
        }
    }

    /**
     * Writes only the variable's expression; the variable row comes from the batch task in
     * saveParser.
     */
    private void removeVariable(Variable2 variable) {
        try {
            saveExpression(variable.expression);
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
    }

    /**
     * Returns up to limit logs of one parser, newest first, because Date is sorted descending
     * before the limit applies. Example: limit 3 over logs dated days 1 to 5 returns the logs of
     * days 5, 4 and 3.
     */
    private ArrayList<ParserHistory> findLogsWithLimit(String parserUuid, long limit) {
        ArrayList<ParserHistory> ret = new ArrayList<>();
        try {
            List<ParserHistory> objects = getLogDao().queryBuilder().orderBy("Date", false).limit(Long.valueOf(limit)).where().eq("idParser", parserUuid).query();
            ret.addAll(objects);
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
        return ret;
    }

    /**
     * Returns every log of the parser whose Date is at or after sinceDate, since ge is inclusive;
     * no order is requested.
     */
    private ArrayList<ParserHistory> findLogsSince(String parserUuid, Date sinceDate) {
        ArrayList<ParserHistory> ret = new ArrayList<>();
        try {
            List<ParserHistory> objects = getLogDao().queryBuilder().where().eq("idParser", parserUuid).and().ge("Date", sinceDate).query();
            ret.addAll(objects);
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
        return ret;
    }

    /**
     * Deletes the operands first, each with its extension subtree, and the expression row last.
     * Only operands present in the loaded collection are reached.
     */
    private void deleteExpression(Expression expression) {
        if (expression != null) {
            try {
                if (expression.operands != null) {
                    Iterator<ExpressionOperand> it = expression.operands.iterator();
                    while (it.hasNext()) {
                        removeExpressionPart(it.next());
                    }
                }
                getExpressionDao().delete(expression);
            } catch (Exception e) {
                ThrowableExtension.printStackTrace(e);
            }
        }
    }

    /**
     * Deletes the extension's expression, then each loaded parameter together with its expression,
     * and finally the extension row.
     */
    private void deleteExtension(Extension extension) {
        if (extension != null) {
            try {
                deleteExpression(extension.expression);
                if (extension.parameters != null) {
                    Iterator<Parameter> it = extension.parameters.iterator();
                    while (it.hasNext()) {
                        removeExtensionPart(it.next());
                    }
                }
                getExtensionDao().delete(extension);
            } catch (Exception e) {
                ThrowableExtension.printStackTrace(e);
            }
        }
    }

    /**
     * Deletes both expressions, then the group's history rows, and finally the group row itself.
     */
    private void deleteGroup(Group2 group) {
        if (group != null) {
            try {
                deleteExpression(group.expression);
                deleteExpression(group.replaceExpression);
                // Group histories are found by querying idGroup, not taken from memory, so history
                // rows from every log of the parser are removed.
                ArrayList<GroupHistory> findGroupItems = findGroupItems(group.getUuid());
                Iterator<GroupHistory> it = findGroupItems.iterator();
                while (it.hasNext()) {
                    removeGroupItem(it.next());
                }
                getGroupDao().delete(group);
            } catch (Exception e) {
                ThrowableExtension.printStackTrace(e);
            }
        }
    }

    /**
     * Deletes the row's expression and then the row.
     */
    private void deleteOutput(Row2 output) {
        if (output != null) {
            try {
                deleteExpression(output.expression);
                getRowDao().delete(output);
            } catch (Exception e) {
                ThrowableExtension.printStackTrace(e);
            }
        }
    }

    /**
     * Deletes the variable's expression, then all of its periods, then the variable row. Each
     * period is deleted in its own try, so one failure stops neither the other periods nor the
     * variable delete. Variable history values stored in logs are left in place.
     */
    private void deleteVariable(Variable2 variable) {
        if (variable != null) {
            try {
                deleteExpression(variable.expression);
                ArrayList<Period> findVariableValues = findVariableValues(variable.getUuid());
                Iterator<Period> it = findVariableValues.iterator();
                while (it.hasNext()) {
                    Period item = it.next();
                    try {
                        getPeriodDao().delete(item);
                    } catch (Exception e) {
                        ThrowableExtension.printStackTrace(e);
                    }
                }
                getVariableDao().delete(variable);
            } catch (Exception e2) {
                ThrowableExtension.printStackTrace(e2);
            }
        }
    }

    /**
     * Returns all periods of one variable by idVariable; the list is empty when nothing matches or
     * when the query fails.
     */
    private ArrayList<Period> findVariableValues(String uuid) {
        ArrayList<Period> ret = new ArrayList<>();
        try {
            List<Period> objects = getPeriodDao().queryBuilder().where().eq("idVariable", uuid).query();
            ret.addAll(objects);
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
        return ret;
    }

    /**
     * Returns the newest log of one parser by Date, or null when there is none or the query fails;
     * resetVariable takes the values it carries over from this log.
     */
    private ParserHistory findLatestLog(String uuid) {
        try {
            ParserHistory object = (ParserHistory) getLogDao().queryBuilder().orderBy("Date", false).where().eq("idParser", uuid).queryForFirst();
            return object;
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
            return null;
        }
    }

    private ArrayList<GroupHistory> findGroupItems(String uuid) {
        ArrayList<GroupHistory> ret = new ArrayList<>();
        try {
            List<GroupHistory> list = getGroupItemDao().queryBuilder().where().eq("idGroup", uuid).query();
            ret.addAll(list);
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
        return ret;
    }

    /**
     * May return null once the weak reference has been cleared.
     */
    private Context getContext() {
        return contextRef.get();
    }

    private Dao<Parser2, String> getParserDao() throws SQLException {
        if (parserDao == null) {
            parserDao = dbHelper.getDao(Parser2.class);
        }
        return parserDao;
    }

    private Dao<Expression, String> getExpressionDao() throws SQLException {
        if (expressionDao == null) {
            expressionDao = dbHelper.getDao(Expression.class);
        }
        return expressionDao;
    }

    private Dao<Extension, String> getExtensionDao() throws SQLException {
        if (extensionDao == null) {
            extensionDao = dbHelper.getDao(Extension.class);
        }
        return extensionDao;
    }

    private Dao<ParserHistory, String> getLogDao() throws SQLException {
        if (logDao == null) {
            logDao = dbHelper.getDao(ParserHistory.class);
        }
        return logDao;
    }

    /**
     * Returns the index-th most recent history entry of one group. It loads the group to find its
     * parser, walks that parser's logs newest first and, inside each log, counts the entries whose
     * groupId matches; index 0 is the newest match. Example: with index 2 the first two matches
     * lower it to 0 and the third match is returned. An index past the last match returns null,
     * and a missing group throws a NullPointerException that is logged, also giving null.
     */
    public final GroupHistory findGroupItem(String groupId, int index) {
        GroupHistory ret = null;
        try {
            Group2 group = (Group2) getGroupDao().queryForId(groupId);
            List<ParserHistory> list = getLogDao().queryBuilder().orderBy("Date", false).where().eq("idParser", group.parser.getUuid()).query();
            Iterator<ParserHistory> it = list.iterator();
            while (it.hasNext()) {
                ParserHistory log = it.next();
                if (log.groupHistories != null) {
                    Iterator<GroupHistory> it2 = log.groupHistories.iterator();
                    while (it2.hasNext()) {
                        GroupHistory item = it2.next();
                        if (item.groupId.equals(groupId)) {
                            if (index == 0) {
                                ret = item;
                                // This break leaves only the inner loop; the check on ret below
                                // ends the outer loop.
                                break;
                            }
                            index--;
                        }
                    }
                }
                if (ret != null) {
                    break;
                }
            }
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
        return ret;
    }

    /**
     * Matches a parser on its external id and its time value together; returns the first match, or
     * null.
     */
    public final Parser2 findParserByExternal(ExternalParserData extData) {
        try {
            List<Parser2> list = getParserDao().queryBuilder().where().eq("idExternal", extData.getIdExternal()).and().eq("time", extData.getTime()).query();
            if (list.size() > 0) {
                return list.get(0);
            }
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
        return null;
    }

    /**
     * Primary-key lookup that returns null both for a missing row and for a failed query.
     */
    public final Parser2 findParser(String uuid) {
        try {
            return (Parser2) getParserDao().queryForId(uuid);
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
            return null;
        }
    }

    /**
     * Finds the index-th most recent log of a parser that holds history entries for all of the
     * given group ids. The ids are looked up in the group table, and the first one decides which
     * parser's logs are scanned.
     */
    public final ParserHistory findLogByVariables(ArrayList<String> variableIds, int index) {
        ArrayList<String> variables2 = new ArrayList<>();
        try {
            // An empty id list makes get(0) throw, and the catch turns that into a null result.
            Group2 group = (Group2) getGroupDao().queryForId(variableIds.get(0));
            List<ParserHistory> list = getLogDao().queryBuilder().orderBy("Date", false).where().eq("idParser", group.parser.getUuid()).query();
            Iterator<ParserHistory> it = list.iterator();
            while (it.hasNext()) {
                ParserHistory item = it.next();
                variables2.clear();
                if (item.groupHistories != null) {
                    Iterator<GroupHistory> it2 = item.groupHistories.iterator();
                    while (it2.hasNext()) {
                        GroupHistory item2 = it2.next();
                        variables2.add(item2.groupId);
                    }
                }
                // Keeps only ids that are in the request, so equal length counts as covering the
                // request. Example: request [A, B] and log groups [A, B, C] leave [A, B], whose
                // length 2 equals 2, so the log counts; a log with [A, C] leaves [A] and is
                // skipped.
                variables2.retainAll(variableIds);
                if (variables2.size() == variableIds.size()) {
                    if (index == 0) {
                        return item;
                    }
                    // Only logs that cover the whole request use up the index.
                    index--;
                }
            }
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
        return null;
    }

    /**
     * Returns the binding for one widget id, skipping rows flagged Deleted; only the first match
     * is returned.
     */
    public final Widget findWidgetBinding(int widgetId) {
        try {
            return (Widget) getWidgetDao().queryBuilder().where().eq("idWidget", widgetId).and().eq("Deleted", false).queryForFirst();
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
            return null;
        }
    }

    /**
     * Returns schedules whose exactness flag equals exact and whose Time lies in the range. SQL
     * BETWEEN includes both ends, so timeStart 100 and timeEnd 200 match times 100 and 200.
     */
    public final ArrayList<Schedule> findSchedules(long timeStart, long timeEnd, boolean exact) {
        ArrayList<Schedule> ret = new ArrayList<>();
        try {
            List<Schedule> objects = getScheduleEntryDao().queryBuilder().where().eq("isExact", Boolean.valueOf(exact)).and().between("Time", Long.valueOf(timeStart), Long.valueOf(timeEnd)).query();
            ret.addAll(objects);
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
        return ret;
    }

    /**
     * Collects the parsers whose phone conditions accept any of the given numbers. Expression
     * conditions are tested with SmsGateway.matches against each number, and plain conditions need
     * an exact entry in the list. Each parser id is recorded once, in the order its first
     * accepting condition is met, and the parsers are then loaded by id.
     */
    public final ArrayList<Parser2> findParsersByCondition(ArrayList<String> phones) {
        ArrayList<Parser2> ret = new ArrayList<>();
        try {
            App.getSmsGateway();
            ArrayList<String> results = new ArrayList<>();
            List<Phone2> list = getPhoneDao().queryForAll();
            Iterator<Phone2> it = list.iterator();
            while (it.hasNext()) {
                Phone2 cond = it.next();
                String parserId = cond.parser.getUuid();
                // Skips conditions of a parser that has already been accepted, so a parser with
                // several matching conditions appears once.
                if (!results.contains(cond.parser.getUuid())) {
                    if (cond.isExpression) {
                        Iterator<String> it2 = phones.iterator();
                        while (it2.hasNext()) {
                            String phone = it2.next();
                            if (!results.contains(parserId) && SmsGateway.matches(phone, cond.value)) {
                                results.add(cond.parser.getUuid());
                            }
                        }
                    } else if (!results.contains(parserId) && phones.contains(cond.value)) {
                        results.add(cond.parser.getUuid());
                    }
                }
            }
            Iterator<String> it3 = results.iterator();
            while (it3.hasNext()) {
                ret.add(findParser(it3.next()));
            }
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
        return ret;
    }

    /**
     * Dispatches on the runtime type of the entity. The text cache is cleared before any write,
     * and any type not listed below only clears the cache.
     */
    public final void saveEntity(Entity entity) {
        TextCache.getInstance().clearAll();
        if (entity instanceof Parser2) {
            saveParser((Parser2) entity);
        } else if (entity instanceof Task2) {
            Task2 obj = (Task2) entity;
            try {
                saveExtension(obj.extension);
                getTaskDao().createOrUpdate(obj);
            } catch (Exception e) {
                ThrowableExtension.printStackTrace(e);
            }
            // Runs after the try, so the shortcut update is requested even when the write failed.
            BackgroundService.requestShortcutUpdate(getContext());
        } else if (entity instanceof Profile) {
            Profile obj2 = (Profile) entity;
            try {
                saveExpression(obj2.scheduleExpression);
                saveExpression(obj2.taskExpression);
                getProfileDao().createOrUpdate(obj2);
            } catch (Exception e2) {
                ThrowableExtension.printStackTrace(e2);
            }
            // Runs after the try with the in-memory profile, whether or not the write succeeded.
            AlarmScheduler.enqueueSchedule(obj2);
        } else if (entity instanceof Widget) {
            Widget obj3 = (Widget) entity;
            try {
                saveExtension(obj3.extension);
                saveExpression(obj3.expression);
                getWidgetDao().createOrUpdate(obj3);
            } catch (Exception e3) {
                ThrowableExtension.printStackTrace(e3);
            }
        } else if (entity instanceof Group2) {
            // For Group2, Variable2 and Row2 only the expressions they own are written; their own
            // rows are not created or updated here.
            removeGroup((Group2) entity);
        } else if (entity instanceof Variable2) {
            removeVariable((Variable2) entity);
        } else if (entity instanceof Row2) {
            removeOutput((Row2) entity);
        } else if (entity instanceof Statistic2) {
            Statistic2 obj4 = (Statistic2) entity;
            try {
                // Unlike the other branches, this one writes the statistic row before its
                // extension and expression.
                getStatisticDao().createOrUpdate(obj4);
                saveExtension(obj4.extension);
                saveExpression(obj4.expression);
            } catch (Exception e4) {
                ThrowableExtension.printStackTrace(e4);
            }
        }
    }

    /**
     * Writes a parser and then reconciles its four child collections in order: phones, groups,
     * variables and rows. For each collection, stored children of this parser that are absent from
     * memory are removed and the current ones are batch-written. For groups, variables and rows,
     * each child's expressions are saved afterwards. Each collection has its own try, so a failure
     * in one is logged and the next is still processed.
     */
    public final void saveParser(Parser2 parser) {
        try {
            getParserDao().createOrUpdate(parser);
            String parent = parser.getUuid();
            Collection<Phone2> children = parser.phones;
            try {
                if (getPhoneDao().queryBuilder().countOf() > 0) {
                    if (children != null) {
                        ArrayList<String> idList = Entity.collectIds(children);
                        List<Phone2> toRemove = getPhoneDao().queryBuilder().where().eq("idParser", parent).and().notIn("id", idList).query();
                        for (Phone2 condition : toRemove) {
                            // Phone conditions are removed as single rows, while groups, variables
                            // and rows below go through their cascading delete methods.
                            removeCondition(condition);
                        }
                    } else {
                        List<Phone2> toRemove2 = getPhoneDao().queryBuilder().where().eq("idParser", parent).query();
                        for (Phone2 condition2 : toRemove2) {
                            removeCondition(condition2);
                        }
                    }
                }
                if (children != null) {
                    getPhoneDao().callBatchTasks(new PhoneBatchSave(this, children));
                }
            } catch (Exception e) {
                ThrowableExtension.printStackTrace(e);
            }
            String parent2 = parser.getUuid();
            Collection<Group2> children2 = parser.groups;
            try {
                if (getGroupDao().queryBuilder().countOf() > 0) {
                    if (children2 != null) {
                        ArrayList<String> idList2 = Entity.collectIds(children2);
                        List<Group2> toRemove3 = getGroupDao().queryBuilder().where().eq("idParser", parent2).and().notIn("id", idList2).query();
                        for (Group2 group : toRemove3) {
                            deleteGroup(group);
                        }
                    } else {
                        List<Group2> toRemove4 = getGroupDao().queryBuilder().where().eq("idParser", parent2).query();
                        for (Group2 group2 : toRemove4) {
                            deleteGroup(group2);
                        }
                    }
                }
                if (children2 != null) {
                    // Group rows are batch-written first, and then removeGroup saves each group's
                    // expressions.
                    getGroupDao().callBatchTasks(new GroupBatchSave(this, children2));
                    for (Group2 group3 : children2) {
                        removeGroup(group3);
                    }
                }
            } catch (Exception e2) {
                ThrowableExtension.printStackTrace(e2);
            }
            String parent3 = parser.getUuid();
            Collection<Variable2> children3 = parser.variables;
            try {
                if (getVariableDao().queryBuilder().countOf() > 0) {
                    if (children3 != null) {
                        ArrayList<String> idList3 = Entity.collectIds(children3);
                        List<Variable2> toRemove5 = getVariableDao().queryBuilder().where().eq("idParser", parent3).and().notIn("id", idList3).query();
                        for (Variable2 variable : toRemove5) {
                            deleteVariable(variable);
                        }
                    } else {
                        List<Variable2> toRemove6 = getVariableDao().queryBuilder().where().eq("idParser", parent3).query();
                        for (Variable2 variable2 : toRemove6) {
                            deleteVariable(variable2);
                        }
                    }
                }
                if (children3 != null) {
                    // After the variables are batch-written, removeVariable saves each variable's
                    // expression.
                    getVariableDao().callBatchTasks(new VariableBatchSave(this, children3));
                    for (Variable2 variable3 : children3) {
                        removeVariable(variable3);
                    }
                }
            } catch (Exception e3) {
                ThrowableExtension.printStackTrace(e3);
            }
            String parent4 = parser.getUuid();
            Collection<Row2> children4 = parser.rows;
            try {
                if (getRowDao().queryBuilder().countOf() > 0) {
                    if (children4 != null) {
                        ArrayList<String> idList4 = Entity.collectIds(children4);
                        List<Row2> toRemove7 = getRowDao().queryBuilder().where().eq("idParser", parent4).and().notIn("id", idList4).query();
                        for (Row2 output : toRemove7) {
                            deleteOutput(output);
                        }
                    } else {
                        List<Row2> toRemove8 = getRowDao().queryBuilder().where().eq("idParser", parent4).query();
                        for (Row2 output2 : toRemove8) {
                            deleteOutput(output2);
                        }
                    }
                }
                if (children4 != null) {
                    getRowDao().callBatchTasks(new RowBatchSave(this, children4));
                    for (Row2 output3 : children4) {
                        removeOutput(output3);
                    }
                }
            } catch (Exception e4) {
                ThrowableExtension.printStackTrace(e4);
            }
        } catch (Exception e5) {
            ThrowableExtension.printStackTrace(e5);
        }
    }

    /**
     * Inserts a new log and its histories with create, not createOrUpdate. Group histories are
     * inserted next, then variable histories. Each variable history's period is written with
     * createOrUpdate, so a period that is already stored is updated in place. Finally the oldest
     * logs of the same parser are trimmed.
     */
    public final void saveLog(ParserHistory log) {
        try {
            getLogDao().create(log);
            Collection<GroupHistory> groupItems = log.groupHistories;
            if (groupItems != null) {
                try {
                    Iterator<GroupHistory> it = groupItems.iterator();
                    while (it.hasNext()) {
                        GroupHistory item = it.next();
                        // One failing group history ends this loop, because the try wraps the
                        // whole iteration; the variable histories below are tried one at a time
                        // instead.
                        getGroupItemDao().create(item);
                    }
                } catch (Exception e) {
                    ThrowableExtension.printStackTrace(e);
                }
            }
            Collection list = log.variableHistories;
            if (list != null) {
                try {
                    Iterator it2 = list.iterator();
                    while (it2.hasNext()) {
                        VariableHistory item2 = (VariableHistory) it2.next();
                        try {
                            getLogValueDao().create(item2);
                            Period value = item2.period;
                            if (value != null) {
                                try {
                                    getPeriodDao().createOrUpdate(value);
                                } catch (Exception e2) {
                                    ThrowableExtension.printStackTrace(e2);
                                }
                            }
                        } catch (Exception e3) {
                            ThrowableExtension.printStackTrace(e3);
                        }
                    }
                } catch (Exception e4) {
                    ThrowableExtension.printStackTrace(e4);
                }
            }
            // Counted after the insert, so the new log is included in the total.
            long presentCount = getLogDao().queryBuilder().where().eq("idParser", log.parserId).countOf();
            // drop the oldest entries beyond the configured history size
            if (presentCount > Settings2.getInstance().getHistorySize()) {
                QueryBuilder<ParserHistory, String> qb = getLogDao().queryBuilder();
                // Example: a history size of 50 and 53 stored logs give a limit of 3. With Date
                // ascending, those are the three oldest logs, and deleteLog removes each with its
                // histories.
                qb.limit(Long.valueOf(presentCount - Settings2.getInstance().getHistorySize()));
                qb.orderBy("Date", true);
                qb.where().eq("idParser", log.parserId);
                List<ParserHistory> data = getLogDao().query(qb.prepare());
                Iterator<ParserHistory> it3 = data.iterator();
                while (it3.hasNext()) {
                    ParserHistory item3 = it3.next();
                    deleteLog(item3);
                }
            }
        } catch (Exception e5) {
            ThrowableExtension.printStackTrace(e5);
        }
    }

    /**
     * Writes the schedule row and reconciles its items in the same way saveParser treats phones:
     * stale items are removed and the current ones are batch-written.
     */
    public final void saveScheduleEntry(Schedule schedule) {
        try {
            getScheduleEntryDao().createOrUpdate(schedule);
            String parent = schedule.getUuid();
            Collection<ScheduleItem> children = schedule.scheduleItems;
            try {
                if (getScheduleItemDao().queryBuilder().countOf() > 0) {
                    if (children != null) {
                        ArrayList<String> idList = Entity.collectIds(children);
                        List<ScheduleItem> toRemove = getScheduleItemDao().queryBuilder().where().eq("idSchedule", parent).and().notIn("id", idList).query();
                        for (ScheduleItem scheduleItem : toRemove) {
                            removeScheduleItem(scheduleItem);
                        }
                    } else {
                        List<ScheduleItem> toRemove2 = getScheduleItemDao().queryBuilder().where().eq("idSchedule", parent).query();
                        for (ScheduleItem scheduleItem2 : toRemove2) {
                            removeScheduleItem(scheduleItem2);
                        }
                    }
                }
                if (children != null) {
                    getScheduleItemDao().callBatchTasks(new ScheduleItemBatchSave(this, children));
                }
            } catch (Exception e) {
                ThrowableExtension.printStackTrace(e);
            }
        } catch (Exception e2) {
            ThrowableExtension.printStackTrace(e2);
        }
    }

    /**
     * Deletes the count newest logs of the parser, because findLogsWithLimit sorts by Date
     * descending. Example: count 2 over logs dated days 1 to 5 deletes the logs of days 5 and 4.
     */
    public final void deleteLogsByCount(String uuid, long count) {
        ArrayList<ParserHistory> findLogsBeyondHistorySize = findLogsWithLimit(uuid, count);
        Iterator<ParserHistory> it = findLogsBeyondHistorySize.iterator();
        while (it.hasNext()) {
            ParserHistory item = it.next();
            deleteLog(item);
        }
    }

    /**
     * Deletes the parser's logs dated at or after sinceDate.
     */
    public final void deleteLogsSince(String uuid, Date sinceDate) {
        ArrayList<ParserHistory> logsSince = findLogsSince(uuid, sinceDate);
        Iterator<ParserHistory> it = logsSince.iterator();
        while (it.hasNext()) {
            ParserHistory item = it.next();
            deleteLog(item);
        }
    }

    /**
     * Deletes the parser's logs with from ≤ Date ≤ to; both bounds are inclusive.
     */
    public final void deleteLogsBetween(String uuid, Date from, Date to) {
        ArrayList<ParserHistory> findLogsBetween = findLogsBetween(uuid, from, to);
        Iterator<ParserHistory> it = findLogsBetween.iterator();
        while (it.hasNext()) {
            ParserHistory item = it.next();
            deleteLog(item);
        }
    }

    final Dao<Phone2, String> getPhoneDao() throws SQLException {
        if (phoneDao == null) {
            phoneDao = dbHelper.getDao(Phone2.class);
        }
        return phoneDao;
    }

    /**
     * Walks the logs the same way findGroupItem does, but over variable histories: the logs of the
     * variable's parser newest first, with index 0 being the newest value of the variable. A
     * missing variable or an index beyond the stored values yields null.
     */
    public final VariableHistory findLogValue(String variableId, int index) {
        VariableHistory ret = null;
        try {
            Variable2 variable = (Variable2) getVariableDao().queryForId(variableId);
            List<ParserHistory> list = getLogDao().queryBuilder().orderBy("Date", false).where().eq("idParser", variable.parser.getUuid()).query();
            Iterator<ParserHistory> it = list.iterator();
            while (it.hasNext()) {
                ParserHistory log = it.next();
                if (log.variableHistories != null) {
                    Iterator<VariableHistory> it2 = log.variableHistories.iterator();
                    while (it2.hasNext()) {
                        VariableHistory item = it2.next();
                        if (item.variableId.equals(variableId)) {
                            if (index == 0) {
                                ret = item;
                                break;
                            }
                            index--;
                        }
                    }
                }
                if (ret != null) {
                    break;
                }
            }
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
        return ret;
    }

    /**
     * Selects only the Caption column, so only the caption is read from the returned object;
     * returns null when no parser has that id.
     */
    public final String findParserCaption(String uuid) {
        try {
            QueryBuilder<Parser2, String> qb = getParserDao().queryBuilder();
            qb.where().eq("id", uuid);
            qb.selectColumns("Caption");
            List<Parser2> result = qb.query();
            if (result.size() > 0) {
                return result.get(0).caption;
            }
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
        return null;
    }

    /**
     * Both bounds are inclusive; no order is requested.
     */
    public final ArrayList<ParserHistory> findLogsBetween(String uuid, Date from, Date to) {
        ArrayList<ParserHistory> ret = new ArrayList<>();
        try {
            List<ParserHistory> objects = getLogDao().queryBuilder().where().eq("idParser", uuid).and().ge("Date", from).and().le("Date", to).query();
            ret.addAll(objects);
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
        return ret;
    }

    /**
     * Returns active profiles whose schedule expression has an operand pointing at one of the
     * given entity ids. Profiles without a schedule expression or without operands are skipped.
     */
    public final ArrayList<Profile> findActiveScheduledJobs(ArrayList<String> arrayList) {
        ArrayList<Profile> ret = new ArrayList<>();
        try {
            List<Profile> list = getProfileDao().queryBuilder().where().in("IsActive", true).query();
            Iterator<Profile> it = list.iterator();
            while (it.hasNext()) {
                Profile job = it.next();
                if (!(job.scheduleExpression == null || job.scheduleExpression.operands == null)) {
                    Iterator<ExpressionOperand> it2 = job.scheduleExpression.operands.iterator();
                    while (it2.hasNext()) {
                        ExpressionOperand part = it2.next();
                        if (part.entityId != null && arrayList.contains(part.entityId)) {
                            // listed once, however many of its operands match
                            ret.add(job);
                            break;
                        }
                    }
                }
            }
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
        return ret;
    }

    /**
     * Dispatches on the runtime type and removes the entity with everything it owns. For a parser,
     * its logs go first, then its rows, variables, groups and phone conditions, and the parser row
     * last. Other types use the matching delete helper, and types not listed are ignored.
     */
    public final void deleteEntity(Entity entity) {
        if (entity instanceof Parser2) {
            Parser2 obj = (Parser2) entity;
            if (obj != null) {
                try {
                    // Logs are found by query, so every stored log of the parser is removed even
                    // when none of them is loaded.
                    ArrayList<ParserHistory> logs = findLogsByParser(obj.getUuid());
                    Iterator<ParserHistory> it = logs.iterator();
                    while (it.hasNext()) {
                        deleteLog(it.next());
                    }
                    // Children come from the in-memory collections, so stored children missing
                    // from those collections are not deleted here.
                    if (obj.rows != null) {
                        Iterator<Row2> it2 = obj.rows.iterator();
                        while (it2.hasNext()) {
                            deleteOutput(it2.next());
                        }
                    }
                    if (obj.variables != null) {
                        Iterator<Variable2> it3 = obj.variables.iterator();
                        while (it3.hasNext()) {
                            deleteVariable(it3.next());
                        }
                    }
                    if (obj.groups != null) {
                        Iterator<Group2> it4 = obj.groups.iterator();
                        while (it4.hasNext()) {
                            deleteGroup(it4.next());
                        }
                    }
                    if (obj.phones != null) {
                        Iterator<Phone2> it5 = obj.phones.iterator();
                        while (it5.hasNext()) {
                            removeCondition(it5.next());
                        }
                    }
                    getParserDao().delete(obj);
                } catch (Exception e) {
                    ThrowableExtension.printStackTrace(e);
                }
            }
        } else if (entity instanceof Phone2) {
            removeCondition((Phone2) entity);
        } else if (entity instanceof Group2) {
            deleteGroup((Group2) entity);
        } else if (entity instanceof Variable2) {
            deleteVariable((Variable2) entity);
        } else if (entity instanceof Row2) {
            deleteOutput((Row2) entity);
        } else if (entity instanceof Task2) {
            Task2 obj2 = (Task2) entity;
            try {
                deleteExtension(obj2.extension);
                getTaskDao().delete(obj2);
            } catch (Exception e2) {
                ThrowableExtension.printStackTrace(e2);
            }
            // Requested after the try, whether the delete succeeded or not.
            BackgroundService.requestShortcutUpdate(getContext());
        } else if (entity instanceof Profile) {
            Profile obj3 = (Profile) entity;
            try {
                deleteExpression(obj3.scheduleExpression);
                deleteExpression(obj3.taskExpression);
                getProfileDao().delete(obj3);
            } catch (Exception e3) {
                ThrowableExtension.printStackTrace(e3);
            }
        } else if (entity instanceof Widget) {
            Widget obj4 = (Widget) entity;
            try {
                deleteExpression(obj4.expression);
                deleteExtension(obj4.extension);
                getWidgetDao().delete(obj4);
            } catch (Exception e4) {
                ThrowableExtension.printStackTrace(e4);
            }
        } else if (entity instanceof Statistic2) {
            Statistic2 obj5 = (Statistic2) entity;
            try {
                deleteExtension(obj5.extension);
                deleteExpression(obj5.expression);
                getStatisticDao().delete(obj5);
            } catch (Exception e5) {
                ThrowableExtension.printStackTrace(e5);
            }
        }
    }

    /**
     * Deletes the log's group histories and variable histories, then the log row. Only histories
     * present in the loaded collections are removed. Periods linked to the variable histories are
     * not deleted here.
     */
    public final void deleteLog(ParserHistory log) {
        if (log != null) {
            try {
                if (log.groupHistories != null) {
                    Iterator<GroupHistory> it = log.groupHistories.iterator();
                    while (it.hasNext()) {
                        removeGroupItem(it.next());
                    }
                }
                Collection list = log.variableHistories;
                if (list != null) {
                    Iterator it2 = list.iterator();
                    while (it2.hasNext()) {
                        VariableHistory item = (VariableHistory) it2.next();
                        if (item != null) {
                            try {
                                getLogValueDao().delete(item);
                            } catch (Exception e) {
                                ThrowableExtension.printStackTrace(e);
                            }
                        }
                    }
                }
                getLogDao().delete(log);
            } catch (Exception e2) {
                ThrowableExtension.printStackTrace(e2);
            }
        }
    }

    /**
     * Removes each loaded item and then the schedule row; a null schedule throws inside the try
     * and is only logged.
     */
    public final void deleteScheduleEntry(Schedule schedule) {
        try {
            if (schedule.scheduleItems != null) {
                Iterator<ScheduleItem> it = schedule.scheduleItems.iterator();
                while (it.hasNext()) {
                    removeScheduleItem(it.next());
                }
            }
            getScheduleEntryDao().delete(schedule);
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
    }

    final Dao<Group2, String> getGroupDao() throws SQLException {
        if (groupDao == null) {
            groupDao = dbHelper.getDao(Group2.class);
        }
        return groupDao;
    }

    /**
     * Like the other find-by-id lookups, returns null both for a missing row and for a failed
     * query.
     */
    public final Group2 findGroup(String uuid) {
        try {
            return (Group2) getGroupDao().queryForId(uuid);
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
            return null;
        }
    }

    final Dao<ExpressionOperand, String> getExpressionPartDao() throws SQLException {
        if (expressionPartDao == null) {
            expressionPartDao = dbHelper.getDao(ExpressionOperand.class);
        }
        return expressionPartDao;
    }

    public final Variable2 findVariable(String uuid) {
        try {
            return (Variable2) getVariableDao().queryForId(uuid);
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
            return null;
        }
    }

    final Dao<Parameter, String> getExtensionPartDao() throws SQLException {
        if (extensionPartDao == null) {
            extensionPartDao = dbHelper.getDao(Parameter.class);
        }
        return extensionPartDao;
    }

    /**
     * Resets one variable to its default by adding a new VARIABLE_CLEAR log to its parser. Group
     * values are copied from the newest log, and the variable gets its default value and a fresh
     * open period. Variables that depend on a reset or recomputed variable are evaluated again,
     * and the rest keep their previous values. The log is then saved, the caches for the parser
     * are cleared, and a widget refresh and a reset notification are queued.
     */
    public final void resetVariable(String variableUuid) {
        try {
            Variable2 variable = (Variable2) getVariableDao().queryForId(variableUuid);
            // The parser is loaded again by id, and its variables collection drives the loop
            // below.
            Parser2 parser = (Parser2) getParserDao().queryForId(variable.parser.getUuid());
            ParserHistory previousLog = findLatestLog(parser.getUuid());
            ParserHistory currentLog = new ParserHistory();
            currentLog.message = "";
            currentLog.date = new Date();
            currentLog.parserId = parser.getUuid();
            currentLog.setType(MessageType.VARIABLE_CLEAR);
            currentLog.groupHistories = new ArrayList<>();
            currentLog.variableHistories = new ArrayList<>();
            if (previousLog != null && previousLog.groupHistories != null) {
                Iterator<GroupHistory> it = previousLog.groupHistories.iterator();
                while (it.hasNext()) {
                    // Each group history is copied and pointed at the new log, which then carries
                    // the previous group values.
                    GroupHistory previousGroup = (GroupHistory) it.next().copy(true);
                    previousGroup.parserHistory = currentLog;
                    currentLog.groupHistories.add(previousGroup);
                }
            }
            // Seeds the set of variables whose values change in this reset. A variable is
            // recomputed when its expression names any member of the set, and recomputed variables
            // join the set, so changes pass along chains.
            ArrayList<Variable2> processedVariables = new ArrayList<>();
            processedVariables.add(variable);
            ArrayList<Variable2> unprocessedVariables = new ArrayList<>();
            unprocessedVariables.addAll(parser.variables);
            // The dependency test only sees variables processed earlier in this sorted order.
            // Example: A is reset, B uses A, C uses B and D uses neither; in that order B and C
            // are recomputed and D copies its previous value.
            Collections.sort(unprocessedVariables, new VariableOrderComparator());
            SmsGateway gateway = App.getSmsGateway();
            ArrayList<String> templateParts = new ArrayList<>();
            FormulaEvaluator formAnalyzer = new FormulaEvaluator();
            Iterator<Variable2> it2 = unprocessedVariables.iterator();
            while (it2.hasNext()) {
                Variable2 unprocessedVariable = it2.next();
                VariableHistory variableHistory = new VariableHistory();
                variableHistory.variableId = unprocessedVariable.getUuid();
                // The default value is the starting point; it stays when no dependency matches and
                // no previous value exists.
                variableHistory.value = unprocessedVariable.defaultValue;
                variableHistory.parserHistory = currentLog;
                if (!unprocessedVariable.getUuid().equals(variableUuid)) {
                    templateParts.clear();
                    // Fills templateParts with the variable ids referenced in this variable's
                    // expression.
                    formAnalyzer.collectIdsByType(unprocessedVariable.expression, templateParts, ScriptToken.VARIABLE);
                    // re-evaluate only variables that depend on an already reset variable
                    boolean mayEvaluate = false;
                    Iterator<Variable2> it3 = processedVariables.iterator();
                    loop_1:
                    while (it3.hasNext()) {
                        Variable2 variable2 = it3.next();
                        Iterator<String> it4 = templateParts.iterator();
                        while (it4.hasNext()) {
                            if (it4.next().equals(variable2.getUuid())) {
                                mayEvaluate = true;
                                break loop_1;
                            }
                        }
                    }
                    if (mayEvaluate) {
                        // The snapshots come from the new log, so evaluation sees the copied group
                        // values and only the variable values already set earlier in this loop.
                        ArrayList<GroupHistory> previousGroups = new ArrayList<>();
                        if (currentLog.groupHistories != null) {
                            previousGroups.addAll(currentLog.groupHistories);
                        }
                        ArrayList<VariableHistory> previousVariables = new ArrayList<>();
                        if (currentLog.variableHistories != null) {
                            previousVariables.addAll(currentLog.variableHistories);
                        }
                        String newValue = gateway.evaluateTemplate(unprocessedVariable, previousGroups, previousVariables);
                        variableHistory.value = newValue;
                        processedVariables.add(unprocessedVariable);
                    } else if (previousLog != null && previousLog.variableHistories != null) {
                        Iterator<VariableHistory> it5 = previousLog.variableHistories.iterator();
                        while (true) {
                            if (!it5.hasNext()) {
                                break;
                            }
                            VariableHistory previousValue = it5.next();
                            if (previousValue.variableId.equals(unprocessedVariable.getUuid())) {
                                variableHistory.value = previousValue.value;
                                break;
                            }
                        }
                    }
                } else {
                    // For the reset variable itself, its current open period, if any, is closed
                    // and written at once. A new open period starting now is attached to the
                    // history entry, and saveLog writes that period later.
                    Period period = findOpenVariableValue(variableUuid);
                    if (period != null) {
                        period.isOpen = false;
                        getPeriodDao().update(period);
                    }
                    period = new Period();
                    period.isOpen = true;
                    period.startDate = new Date();
                    period.variableId = variableUuid;
                    variableHistory.period = period;
                }
                currentLog.variableHistories.add(variableHistory);
            }
            // saveLog also trims the parser's logs to the history size, so this reset log can push
            // out the oldest one.
            saveLog(currentLog);
            // Clears the cached texts for this parser and all spanned texts, so later reads build
            // them again.
            TextCache.getInstance().clearTextsFor(variable.parser.getUuid());
            TextCache.getInstance().clearAllSpanned();
            ServiceConnector connector = ServiceConnector.getInstance();
            // The widget refresh and the notification are queued on the service connector, not run
            // here.
            connector.enqueue(BackgroundService::refreshWidgets);
            ServiceConnector connector2 = ServiceConnector.getInstance();
            connector2.enqueue(service -> {
                service.showReasonNotification(ReasonType.VARIABLE_RESET, variableUuid);
            });
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
    }

    final Dao<Variable2, String> getVariableDao() throws SQLException {
        if (variableDao == null) {
            variableDao = dbHelper.getDao(Variable2.class);
        }
        return variableDao;
    }

    public final Row2 findOutput(String uuid) {
        try {
            return (Row2) getRowDao().queryForId(uuid);
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
            return null;
        }
    }

    final Dao<Row2, String> getRowDao() throws SQLException {
        if (rowDao == null) {
            rowDao = dbHelper.getDao(Row2.class);
        }
        return rowDao;
    }

    /**
     * Returns the newest open period of the variable by StartDate, or null.
     */
    public final Period findOpenVariableValue(String variableId) {
        try {
            return (Period) getPeriodDao().queryBuilder().orderBy("StartDate", false).where().eq("idVariable", variableId).and().eq("IsOpen", true).queryForFirst();
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
            return null;
        }
    }

    public final Dao<Profile, String> getProfileDao() throws SQLException {
        if (profileDao == null) {
            profileDao = dbHelper.getDao(Profile.class);
        }
        return profileDao;
    }

    /**
     * Deletes every stored log of the parser together with its loaded histories.
     */
    public final void deleteLogsByParser(String parserId) {
        ArrayList<ParserHistory> oldLogs = findLogsByParser(parserId);
        Iterator<ParserHistory> it = oldLogs.iterator();
        while (it.hasNext()) {
            ParserHistory parserHistory = it.next();
            deleteLog(parserHistory);
        }
    }

    public final Dao<Task2, String> getTaskDao() throws SQLException {
        if (taskDao == null) {
            taskDao = dbHelper.getDao(Task2.class);
        }
        return taskDao;
    }

    public final ArrayList<ParserHistory> findLogsByParser(String parserId) {
        ArrayList<ParserHistory> ret = new ArrayList<>();
        try {
            List<ParserHistory> objects = getLogDao().queryBuilder().where().eq("idParser", parserId).query();
            ret.addAll(objects);
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
        return ret;
    }

    public final Dao<Widget, String> getWidgetDao() throws SQLException {
        if (widgetDao == null) {
            widgetDao = dbHelper.getDao(Widget.class);
        }
        return widgetDao;
    }

    /**
     * Loads a Task2 by id, or returns null.
     */
    public final Task2 findWidgetConfig(String uuid) {
        try {
            return (Task2) getTaskDao().queryForId(uuid);
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
            return null;
        }
    }

    public final Dao<Schedule, String> getScheduleEntryDao() throws SQLException {
        if (scheduleEntryDao == null) {
            scheduleEntryDao = dbHelper.getDao(Schedule.class);
        }
        return scheduleEntryDao;
    }

    /**
     * Maps a schedule operand id to the profile whose schedule expression owns that operand. The
     * operand's expression id is matched against idScheduleExpression, and the first profile found
     * is returned. Returns null when the operand is missing.
     */
    public final Profile findScheduledJobByExpression(String scheduleOperandUuid) {
        try {
            ExpressionOperand part = (ExpressionOperand) getExpressionPartDao().queryForId(scheduleOperandUuid);
            if (part != null) {
                Profile job = (Profile) getProfileDao().queryBuilder().where().eq("idScheduleExpression", part.expression.getUuid()).queryForFirst();
                return job;
            }
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
        return null;
    }

    final Dao<ScheduleItem, String> getScheduleItemDao() throws SQLException {
        if (scheduleItemDao == null) {
            scheduleItemDao = dbHelper.getDao(ScheduleItem.class);
        }
        return scheduleItemDao;
    }

    public final Schedule findScheduleEntry(String uuid) {
        try {
            return (Schedule) getScheduleEntryDao().queryForId(uuid);
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
            return null;
        }
    }

    /**
     * Returns every parser; an empty list also results from a failed query.
     */
    public final ArrayList<Parser2> getAllParsers() {
        ArrayList<Parser2> ret = new ArrayList<>();
        try {
            List<Parser2> objects = getParserDao().queryForAll();
            ret.addAll(objects);
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
        return ret;
    }

    /**
     * Removes the schedule items that refer to the entity; the schedules holding them are kept.
     */
    public final void deleteSchedulesByEntity(String entityId) {
        try {
            List<ScheduleItem> list = getScheduleItemDao().queryBuilder().where().eq("idEntity", entityId).query();
            for (ScheduleItem entry : list) {
                removeScheduleItem(entry);
            }
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
    }

    /**
     * Loads a Statistic2 by id, or returns null.
     */
    public final Statistic2 findVariableEntry(String uuid) {
        try {
            return (Statistic2) getStatisticDao().queryForId(uuid);
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
            return null;
        }
    }

    public final ArrayList<ParserHistory> getAllLogs() {
        ArrayList<ParserHistory> parserHistoryList = new ArrayList<>();
        try {
            List<ParserHistory> parserHistories = getLogDao().queryForAll();
            parserHistoryList.addAll(parserHistories);
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
        return parserHistoryList;
    }

    /**
     * Returns the oldest log across all parsers, by ascending Date.
     */
    public final ParserHistory findOldestLog() {
        try {
            ParserHistory oldestLog = getLogDao().queryBuilder().orderBy("Date", true).queryForFirst();
            return oldestLog;
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
            return null;
        }
    }

    /**
     * Returns bindings for the widget ids that BaseWidgetProvider reports for the current context,
     * excluding rows flagged Deleted.
     */
    public final ArrayList<Widget> findWidgetBindingsForWidgets() {
        ArrayList<Widget> ret = new ArrayList<>();
        try {
            List<Widget> objects = getWidgetDao().queryBuilder().where().in("idWidget", BaseWidgetProvider.collectWidgetIds(getContext())).and().eq("Deleted", false).query();
            ret.addAll(objects);
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
        return ret;
    }

    /**
     * Returns all bindings, including those flagged Deleted.
     */
    public final ArrayList<Widget> getAllWidgetBindings() {
        ArrayList<Widget> widgets = new ArrayList<>();
        try {
            List<Widget> list = getWidgetDao().queryForAll();
            widgets.addAll(list);
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
        return widgets;
    }

    public final ArrayList<Task2> getAllWidgetConfigs() {
        ArrayList<Task2> ret = new ArrayList<>();
        try {
            List<Task2> objects = getTaskDao().queryForAll();
            ret.addAll(objects);
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
        return ret;
    }

    public final ArrayList<Profile> getAllScheduledJobs() {
        ArrayList<Profile> scheduledJobs = new ArrayList<>();
        try {
            List<Profile> list = getProfileDao().queryForAll();
            scheduledJobs.addAll(list);
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
        return scheduledJobs;
    }

    /**
     * Returns profiles with IsActive true; the in clause with a single value acts as an equality
     * test.
     */
    public final ArrayList<Profile> getActiveScheduledJobs() {
        ArrayList<Profile> ret = new ArrayList<>();
        try {
            List<Profile> list = getProfileDao().queryBuilder().where().in("IsActive", true).query();
            ret.addAll(list);
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
        return ret;
    }

    /**
     * Returns all Statistic2 rows; the list is empty on error.
     */
    public final ArrayList<Statistic2> getAllVariableEntries() {
        ArrayList<Statistic2> listValues = new ArrayList<>();
        try {
            List<Statistic2> objects = getStatisticDao().queryForAll();
            listValues.addAll(objects);
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
        return listValues;
    }
}
