/*
 * newParser() builds a whole parser graph of phone, group with replace rule, cumulative variable
 * and row. The tests save it through DatabaseManager, read it back, and count rows per table with
 * count() to show what saving, copying, deleting, resetting, trimming history and JSON backup
 * create or remove. parsed() builds history entries directly for saveLog. TABLES lists every table
 * that must be empty once a parser and everything hanging on it is deleted.
 */
package com.eldebex.smsparser3.database;

import com.eldebex.smsparser.api.types.QueryType;
import com.eldebex.smsparser.api.types.StatisticCalculationType;
import com.eldebex.smsparser.api.types.StatisticType;
import com.eldebex.smsparser.api.types.TaskType;
import com.eldebex.smsparser.api.types.ValueType;
import com.eldebex.smsparser3.model.type.ParameterKey;
import com.eldebex.smsparser3.model.type.ScriptToken;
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
import com.eldebex.smsparser3.domain.Settings2;
import com.eldebex.smsparser3.model.type.MessageType;

import com.eldebex.smsparser3.R;
import com.eldebex.smsparser3.activities.MainActivity;
import com.eldebex.smsparser3.async.RelatedItemsTask;
import com.eldebex.smsparser3.lists.ParsersFragment;
import com.eldebex.smsparser3.util.FileStorage;
import com.eldebex.smsparser3.viewModels.HistoryViewModel;
import com.eldebex.smsparser3.viewModels.MainViewModel;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static com.eldebex.smsparser3.TestSupport.expression;
import static com.eldebex.smsparser3.TestSupport.fragment;
import static com.eldebex.smsparser3.TestSupport.text;
import static com.eldebex.smsparser3.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/**
 * The data operations the lists and editors rest on, through DatabaseManager as App opens it.
 */
@RunWith(RobolectricTestRunner.class)
public class DataOperationsTest {
    /**
     * Every entity table, checked one by one after a full delete.
     */
    static final Class<?>[] TABLES = {Parser2.class, Phone2.class, Group2.class, Expression.class,
            ExpressionOperand.class, Extension.class, Parameter.class, Variable2.class, Row2.class,
            ParserHistory.class, GroupHistory.class, VariableHistory.class, Period.class, Profile.class,
            Task2.class, Widget.class, Schedule.class, ScheduleItem.class, Statistic2.class};

    DatabaseManager db;

    @Before
    public void openDatabase() throws Exception {
        db = DatabaseManager.getInstance();
    }

    /** A parser of the 900 number: a NUMBER group "Sum" after "Balance", a cumulative variable of it, a row showing it. */
    public static Parser2 newParser() {
        Parser2 parser = new Parser2();
        parser.caption = "Bank";
        parser.identifier = "Balance";
        parser.addPhone(new Phone2("900", QueryType.SMS));
        Group2 group = new Group2();
        group.caption = "Sum";
        group.defaultValue = "0";
        group.type = ValueType.NUMBER.getValue();
        // The group's expression is the literal "Balance ", and its replace rule turns "," into
        // ".".
        group.expression = expression(text("Balance "));
        ExpressionOperand replace = new ExpressionOperand(ScriptToken.TEXT);
        replace.extension = new Extension();
        replace.extension.addParameter(ParameterKey.FIND, ",", false);
        replace.extension.addParameter(ParameterKey.REPLACE, ".", false);
        group.replaceExpression = expression(replace);
        parser.addGroup(group);
        Variable2 variable = new Variable2();
        variable.caption = "Total";
        variable.defaultValue = "0";
        variable.cumulative = true;
        variable.type = ValueType.NUMBER.getValue();
        // The variable's only operand names the group, so it sums the group's values.
        variable.expression = expression(new ExpressionOperand(ScriptToken.GROUP, group.getUuid()));
        parser.addVariable(variable);
        Row2 row = new Row2();
        row.caption = "Line";
        // Two operands: a literal and the variable, which is why row.expression holds 2 operands.
        row.expression = expression(text("Total: "), new ExpressionOperand(ScriptToken.VARIABLE, variable.getUuid()));
        parser.addRow(row);
        return parser;
    }

    static long count(Class<?> table) throws Exception {
        // Counts rows straight from the ORM DAO of the table, bypassing DatabaseManager's queries.
        return DatabaseManager.getInstance().dbHelper.getDao(table).countOf();
    }

    static <T extends Entity> T first(java.util.Collection<T> items) {
        // Throws NoSuchElementException on an empty collection, so a missing child fails the test
        // there.
        return items.iterator().next();
    }

    @Test
    public void parserSavesAndReadsBackWhole() throws Exception {
        Parser2 parser = newParser();
        db.saveEntity(parser);

        Parser2 stored = db.findParser(parser.getUuid());
        assertEquals("Bank", stored.caption);
        assertEquals("900", first(stored.phones).value);
        assertEquals(QueryType.SMS, first(stored.phones).getQueryType());
        Group2 group = first(stored.groups);
        assertEquals(ValueType.NUMBER, group.getType());
        assertEquals("Balance ", first(group.expression.operands).value);
        Extension extension = first(group.replaceExpression.operands).extension;
        assertEquals(",", extension.getParameter(ParameterKey.FIND).value);
        assertEquals(".", extension.getParameter(ParameterKey.REPLACE).value);
        Variable2 variable = first(stored.variables);
        assertTrue(variable.cumulative);
        assertEquals(group.getUuid(), first(variable.expression.operands).entityId);
        Row2 row = first(stored.rows);
        assertEquals(2, row.expression.operands.size());

        // saved again without its row (as the editor hands it back), the row and its expression go
        stored.rows = new ArrayList<>();
        db.saveEntity(stored);
        // Dropping the row removes its expression too: 4 expressions (group, replace, variable,
        // row) become 3.
        assertEquals(0, db.findParser(parser.getUuid()).rows.size());
        assertEquals(0, count(Row2.class));
        assertEquals(3, count(Expression.class));
    }

    @Test
    public void copyFromTheParsersListIsAnIndependentParser() throws Exception {
        Parser2 parser = newParser();
        db.saveEntity(parser);
        Settings2 settings = Settings2.getInstance();
        // The pref marks the permissions question as already asked before MainActivity starts.
        settings.prefs.edit().putBoolean(settings.getContext().getString(R.string.pref_permissions_asked_key), true).commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ParsersFragment list = fragment(activity, ParsersFragment.class);
        // the row's menu "copy", as the list's adapter reports it
        list.onMenuItemSelected(null, 0, new RoboMenuItem(R.id.menu_copy), db.findParser(parser.getUuid()));
        waitFor(() -> db.getAllParsers().size() == 2);

        Parser2 copy = null;
        for (Parser2 item : db.getAllParsers()) {
            if (!item.getUuid().equals(parser.getUuid())) copy = item;
        }
        // The copy's caption is the original's with the copied_caption string appended.
        assertEquals("Bank" + activity.getString(R.string.copied_caption), copy.caption);
        Group2 group = first(copy.groups);
        Variable2 variable = first(copy.variables);
        // Each child gets a new uuid: groups, phones and row expressions all differ from the
        // original's.
        assertNotEquals(first(parser.groups).getUuid(), group.getUuid());
        assertNotEquals(first(parser.phones).getUuid(), first(copy.phones).getUuid());
        assertNotEquals(first(parser.rows).expression.getUuid(), first(copy.rows).expression.getUuid());
        // the copy's formulas name the copy's own group and variable
        assertEquals(group.getUuid(), first(variable.expression.operands).entityId);
        // Index 1 is the row's variable operand, after the literal.
        assertEquals(variable.getUuid(), new ArrayList<>(first(copy.rows).expression.operands).get(1).entityId);
        assertEquals(",", first(group.replaceExpression.operands).extension.getParameter(ParameterKey.FIND).value);

        // removing the copy leaves the original whole
        db.deleteEntity(copy);
        Parser2 original = db.findParser(parser.getUuid());
        assertEquals(1, original.groups.size());
        assertEquals(first(parser.groups).getUuid(), first(first(original.variables).expression.operands).entityId);
        // Only the original's 2 replace parameters (FIND and REPLACE) and its 4 expressions remain
        // after the copy goes.
        assertEquals(2, count(Parameter.class));
        assertEquals(4, count(Expression.class));
    }

    @Test
    public void deleteChecksReferencesThenRemovesWhatHangsOnIt() throws Exception {
        Parser2 parser = newParser();
        db.saveEntity(parser);
        Period period = new Period();
        period.isOpen = true;
        period.startDate = new Date(1000);
        period.variableId = first(parser.variables).getUuid();
        // The log links the variable's value to an open period.
        db.saveLog(parsed(parser, 1000, "5.0", "5.0", period));
        Profile profile = new Profile();
        profile.caption = "On balance";
        // The profile points at the parser through a PARSER_PARSED operand, which is what makes it
        // a reference.
        profile.scheduleExpression = expression(new ExpressionOperand(ScriptToken.PARSER_PARSED, parser.getUuid()));
        profile.taskExpression = expression(text("x"));
        db.saveEntity(profile);

        ArrayList<ArrayList<Entity>> related = new ArrayList<>();
        // checkItem reports the referencing entities asynchronously; the listener receives one
        // list per call.
        MainViewModel.checkItem(db.findParser(parser.getUuid()), (RelatedItemsTask.RelatedItemsListener) related::add);
        waitFor(() -> related.size() == 1);
        assertEquals(1, related.get(0).size());
        assertEquals(profile.getUuid(), related.get(0).get(0).getUuid());

        // deleting the profile removes its two expressions with their operands
        db.deleteEntity(db.getAllScheduledJobs().get(0));
        // The profile's 2 expressions and 2 operands go, leaving the parser's 4 expressions and 5
        // operands (1 group, 1 replace, 1 variable, 2 row).
        assertEquals(4, count(Expression.class));
        assertEquals(5, count(ExpressionOperand.class));
        MainViewModel.checkItem(db.findParser(parser.getUuid()), (RelatedItemsTask.RelatedItemsListener) related::add);
        waitFor(() -> related.size() == 2);
        // With the profile gone, a second check finds nothing referring to the parser.
        assertEquals(0, related.get(1).size());

        boolean[] done = {false};
        MainViewModel.deleteItem(db.findParser(parser.getUuid()), () -> done[0] = true);
        waitFor(() -> done[0]);
        // Deleting the parser must clear every table, logs and periods included.
        for (Class<?> table : TABLES) {
            assertEquals(table.getSimpleName(), 0, count(table));
        }
    }

    /** A parsed message's log: the group's value and the variable's value in the given period. */
    static ParserHistory parsed(Parser2 parser, long time, String groupValue, String variableValue, Period period) {
        ParserHistory log = new ParserHistory();
        log.parserId = parser.getUuid();
        log.message = "Balance " + groupValue;
        log.date = new Date(time);
        log.setType(MessageType.SMS);
        log.groupHistories = new ArrayList<>();
        log.variableHistories = new ArrayList<>();
        GroupHistory group = new GroupHistory();
        group.groupId = first(parser.groups).getUuid();
        group.value = groupValue;
        group.parserHistory = log;
        log.groupHistories.add(group);
        if (variableValue != null) {
            VariableHistory variable = new VariableHistory();
            variable.variableId = first(parser.variables).getUuid();
            variable.value = variableValue;
            variable.period = period;
            variable.parserHistory = log;
            log.variableHistories.add(variable);
        }
        return log;
    }

    @Test
    public void resettingAVariableStartsItsHistoryAfresh() throws Exception {
        Parser2 parser = newParser();
        db.saveEntity(parser);
        Variable2 total = first(parser.variables);
        Period period = new Period();
        period.isOpen = true;
        period.startDate = new Date(1000);
        period.variableId = total.getUuid();
        Variable2 twice = new Variable2();
        twice.caption = "Twice";
        twice.defaultValue = "0";
        twice.type = ValueType.NUMBER.getValue();
        ExpressionOperand two = new ExpressionOperand(ScriptToken.NUMBER);
        two.value = "2";
        // Twice = Total * 2, so it is recomputed whenever Total changes.
        twice.expression = expression(new ExpressionOperand(ScriptToken.VARIABLE, total.getUuid()),
                new ExpressionOperand(ScriptToken.MULTIPLY), two);
        parser.addVariable(twice);
        db.saveEntity(parser);
        db.saveLog(parsed(parser, 1000, "5.0", "5.0", period));
        // The cumulative total is 5.0 + 3.0 = 8.0, stored as given here.
        db.saveLog(parsed(parser, 2000, "3.0", "8.0", period));
        assertEquals("8.0", db.findLogValue(total.getUuid(), 0).value);

        boolean[] done = {false};
        // Exporting the variable resets it, and completion is signalled through the callback.
        HistoryViewModel.exportEntity(db.findVariable(total.getUuid()), () -> done[0] = true);
        waitFor(() -> done[0]);

        assertEquals("0", db.findLogValue(total.getUuid(), 0).value);
        Period open = db.findOpenVariableValue(total.getUuid());
        assertNotEquals(period.getUuid(), open.getUuid());
        // The new open period starts after the last log at 2000 ms; the count check means 2
        // periods exist in all.
        assertTrue(open.startDate.getTime() > 2000);
        assertEquals(1, count(Period.class) - 1);
        // the group keeps its last value in the reset entry
        assertEquals("3.0", db.findGroupItem(first(parser.groups).getUuid(), 0).value);
        // a variable computed from it is computed again from the reset value
        assertEquals("0.0", db.findLogValue(twice.getUuid(), 0).value);
    }

    @Test
    public void saveLogKeepsAtMostTheHistorySize() throws Exception {
        Settings2 settings = Settings2.getInstance();
        // The history size is read from a string preference; 3 keeps the three newest logs per
        // parser.
        settings.prefs.edit().putString(settings.getContext().getString(R.string.pref_history_size_key), "3").commit();
        Parser2 parser = newParser();
        Parser2 other = newParser();
        db.saveEntity(parser);
        db.saveEntity(other);
        db.saveLog(parsed(other, 500, "1.0", null, null));
        for (int i = 1; i <= 5; i++) {
            // Logs at 1000 to 5000 ms; only 3000, 4000 and 5000 should remain.
            db.saveLog(parsed(parser, i * 1000L, i + ".0", null, null));
        }
        ArrayList<ParserHistory> kept = db.findLogsByParser(parser.getUuid());
        assertEquals(3, kept.size());
        for (ParserHistory log : kept) {
            assertTrue(log.date.getTime() >= 3000);
        }
        // The limit is per parser: the other parser's single log survives, so 3 + 1 = 4 group
        // entries remain.
        assertEquals(1, db.findLogsByParser(other.getUuid()).size());
        assertEquals(4, count(GroupHistory.class));
    }

    @Test
    public void backupJsonHoldsTheExposedFieldsAndReadsBack() throws Exception {
        Parser2 parser = newParser();
        db.saveEntity(parser);
        String json = FileStorage.toJson(db.findParser(parser.getUuid()));
        // Gson reads JSON numbers as Double into a Map, hence the 2.0 expected for Type.
        Map<String, Object> map = new Gson().fromJson(json, new TypeToken<Map<String, Object>>() {}.getType());
        assertEquals("Bank", map.get("Caption"));
        assertEquals(parser.getUuid(), map.get("id"));
        Map<?, ?> group = (Map<?, ?>) ((List<?>) map.get("Groups")).get(0);
        assertEquals(2.0, group.get("Type"));
        // the back link to the parser and the display values stay out
        assertFalse(group.containsKey("parser") || group.containsKey("serverId") || group.containsKey("persisted"));

        db.deleteEntity(db.findParser(parser.getUuid()));
        Parser2 restored = new Parser2();
        // fromMap rebuilds the parser with the ids held in the map, so findParser by the old uuid
        // finds it.
        restored.fromMap(0, map, false, new HashMap<>());
        db.saveEntity(restored);
        Parser2 stored = db.findParser(parser.getUuid());
        assertEquals("900", first(stored.phones).value);
        assertEquals(ValueType.NUMBER, first(stored.groups).getType());
        assertEquals(".", first(first(stored.groups).replaceExpression.operands).extension.getParameter(ParameterKey.REPLACE).value);
        // The variable still names the group by its original uuid, so references survive the round
        // trip.
        assertEquals(first(parser.groups).getUuid(), first(first(stored.variables).expression.operands).entityId);
        assertEquals(2, first(stored.rows).expression.operands.size());

        // the settings' history size, read back from JSON as a number, is restored as it was
        String settings = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create().toJson(
                new com.eldebex.smsparser3.backup.Settings2(true, false, true, "en", "dark", 15, false, true));
        com.eldebex.smsparser3.backup.Settings2 read = new com.eldebex.smsparser3.backup.Settings2();
        // The history size comes back from the map as a Double and must be restored as the int 15.
        read.fillFrom(new Gson().fromJson(settings, new TypeToken<Map<String, Object>>() {}.getType()), new HashMap<>());
        assertEquals(15, read.historySize);
        assertEquals("dark", read.theme);
    }

    @Test
    public void aProfileWaitingOnAParsedMessageIsFoundOnce() throws Exception {
        Parser2 parser = newParser();
        db.saveEntity(parser);
        String group = first(parser.groups).getUuid();
        Profile profile = new Profile();
        profile.caption = "On balance";
        profile.isActive = true;
        profile.scheduleExpression = expression(new ExpressionOperand(ScriptToken.PARSER_PARSED, parser.getUuid()),
                new ExpressionOperand(ScriptToken.GROUP_VALUE_CHANGED, group));
        profile.taskExpression = expression(text("x"));
        db.saveEntity(profile);

        ArrayList<String> parsedIds = new ArrayList<>();
        parsedIds.add(parser.getUuid());
        parsedIds.add(group);
        // its tasks run once for each time it is listed
        assertEquals(1, db.findActiveScheduledJobs(parsedIds).size());
    }

    @Test
    public void everyApiTypeStoredByItsEntityReadsBackAsItself() throws Exception {
        Parser2 parser = newParser();
        for (ValueType type : ValueType.values()) {
            Group2 group = new Group2();
            group.caption = type.name();
            group.defaultValue = "";
            // One group and one variable per ValueType, captioned with the type's name so the
            // read-back type can be compared.
            group.type = type.getValue();
            group.expression = expression();
            parser.addGroup(group);
            Variable2 variable = new Variable2();
            variable.caption = type.name();
            variable.defaultValue = "";
            variable.type = type.getValue();
            variable.expression = expression();
            parser.addVariable(variable);
        }
        parser.addPhone(new Phone2("*100#", QueryType.USSD));
        db.saveEntity(parser);
        Parser2 stored = db.findParser(parser.getUuid());
        for (Group2 group : stored.groups) {
            // "Sum" and "Total" come from newParser() and are skipped.
            if (!group.caption.equals("Sum")) assertEquals(group.caption, group.getType().name());
        }
        for (Variable2 variable : stored.variables) {
            if (!variable.caption.equals("Total")) assertEquals(variable.caption, variable.getType().name());
        }
        for (Phone2 phone : stored.phones) {
            // The newParser() phone is SMS; the "*100#" one added here is USSD.
            assertEquals(phone.value.equals("900") ? QueryType.SMS : QueryType.USSD, phone.getQueryType());
        }
        for (TaskType type : TaskType.values()) {
            Task2 task = new Task2();
            task.caption = type.name();
            task.setType(type);
            db.saveEntity(task);
        }
        // Tasks are read back through getAllWidgetConfigs.
        for (Task2 task : db.getAllWidgetConfigs()) {
            assertEquals(task.caption, task.getType().name());
        }
        for (StatisticType type : StatisticType.values()) {
            for (StatisticCalculationType calculation : StatisticCalculationType.values()) {
                Statistic2 statistic = new Statistic2();
                statistic.caption = type.name() + " " + calculation.name();
                statistic.setType(type);
                statistic.setCalculationType(calculation);
                statistic.expression = expression();
                db.saveEntity(statistic);
            }
        }
        ArrayList<Statistic2> statistics = db.getAllVariableEntries();
        // One statistic per pair of type and calculation, so the count is the product of both enum
        // sizes.
        assertEquals(StatisticType.values().length * StatisticCalculationType.values().length, statistics.size());
        for (Statistic2 statistic : statistics) {
            assertEquals(statistic.caption, statistic.getType().name() + " " + statistic.getCalculationType().name());
        }
    }
}
