/*
 * Builds linked in-memory fixtures for the statistic and history tests. parser() gives a parser
 * with empty group and variable lists, group() and variable() append to those lists, log() makes a
 * history row that names the parser by uuid, and the two put overloads attach group and variable
 * values to such a row. The order matters: a parser must exist before its groups and variables,
 * and a row before anything is put into it. Nothing here writes to a database; the objects only
 * refer to one another.
 */
package com.eldebex.smsparser3.database;

import com.eldebex.smsparser.api.types.ValueType;
import com.eldebex.smsparser3.model.type.MessageType;
import com.eldebex.smsparser3.model2.Expression;
import com.eldebex.smsparser3.model2.Group2;
import com.eldebex.smsparser3.model2.GroupHistory;
import com.eldebex.smsparser3.model2.Parser2;
import com.eldebex.smsparser3.model2.ParserHistory;
import com.eldebex.smsparser3.model2.Period;
import com.eldebex.smsparser3.model2.Variable2;
import com.eldebex.smsparser3.model2.VariableHistory;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * The statistic and history tests' database: a parser with its groups and variables, and the
 * history rows a parse stores for it.
 */
public final class StatisticHistoryDatabase {
    public static Parser2 parser(String caption) {
        Parser2 parser = new Parser2();
        parser.caption = caption;
        parser.groups = new ArrayList<>();
        parser.variables = new ArrayList<>();
        return parser;
    }

    public static Group2 group(Parser2 parser, String caption, ValueType type) {
        Group2 group = new Group2();
        group.caption = caption;
        group.type = type.getValue();
        group.defaultValue = "";
        // The order number is the list size before the add, so the first group gets 0 and the
        // second 1.
        group.orderNumber = parser.groups.size();
        group.expression = new Expression();
        group.parser = parser;
        parser.groups.add(group);
        return group;
    }

    /** A cumulative NUMBER variable: its values are kept per period until it is cleared. */
    public static Variable2 variable(Parser2 parser, String caption, String defaultValue) {
        Variable2 variable = new Variable2();
        variable.caption = caption;
        variable.type = ValueType.NUMBER.getValue();
        variable.cumulative = true;
        variable.defaultValue = defaultValue;
        // Numbered like groups: the size before the add, starting at 0.
        variable.orderNumber = parser.variables.size();
        variable.expression = new Expression();
        variable.parser = parser;
        parser.variables.add(variable);
        return variable;
    }

    /** A history row of the parser, dated dayOffset days from today at the hour. */
    public static ParserHistory log(Parser2 parser, MessageType type, int dayOffset, int hour, String message) {
        Calendar date = Calendar.getInstance();
        // A negative offset moves back, so -1 with hour 9 gives yesterday at 9.
        date.add(Calendar.DATE, dayOffset);
        // Only the hour is set, so the minutes, seconds and milliseconds stay those of the moment
        // the row was built.
        date.set(Calendar.HOUR_OF_DAY, hour);
        ParserHistory log = new ParserHistory();
        log.setType(type);
        log.date = date.getTime();
        log.message = message;
        // The row refers to its parser by uuid, while groups and variables hold the parser object
        // itself.
        log.parserId = parser.getUuid();
        // Both lists start empty so the put overloads can add to them.
        log.groupHistories = new ArrayList<>();
        log.variableHistories = new ArrayList<>();
        return log;
    }

    public static void put(ParserHistory log, Group2 group, String value) {
        GroupHistory item = new GroupHistory();
        item.parserHistory = log;
        // The value points back to its row by object and to its group by uuid.
        item.groupId = group.getUuid();
        item.value = value;
        log.groupHistories.add(item);
    }

    public static void put(ParserHistory log, Variable2 variable, String value, Period period) {
        VariableHistory item = new VariableHistory();
        item.parserHistory = log;
        item.variableId = variable.getUuid();
        item.value = value;
        // The period tells which period of a cumulative variable the value belongs to.
        item.period = period;
        log.variableHistories.add(item);
    }
}
