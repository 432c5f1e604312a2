/*
 * Builds API-layer Parser, Statistic and Task objects from the internal Parser2, Statistic2 and
 * Task2 entities through static methods. toParser first turns each nested list of phones, groups,
 * variables and rows into its API counterpart. It then passes all four lists to the Parser
 * constructor and sets the external id and time afterwards. toStatistic and toTask copy fields
 * directly and need a Context because the menu title comes from getMenuTitle(context).
 */
package com.eldebex.smsparser3.model;

import android.content.Context;

import com.eldebex.smsparser.api.models.Group;
import com.eldebex.smsparser.api.models.Parser;
import com.eldebex.smsparser.api.models.Phone;
import com.eldebex.smsparser.api.models.Row;
import com.eldebex.smsparser.api.models.Statistic;
import com.eldebex.smsparser.api.models.Task;
import com.eldebex.smsparser.api.models.Variable;
import com.eldebex.smsparser3.model2.Group2;
import com.eldebex.smsparser3.model2.Parser2;
import com.eldebex.smsparser3.model2.Phone2;
import com.eldebex.smsparser3.model2.Row2;
import com.eldebex.smsparser3.model2.Statistic2;
import com.eldebex.smsparser3.model2.Task2;
import com.eldebex.smsparser3.model2.Variable2;

import java.util.ArrayList;
import java.util.List;

/**
 * Converts internal entities to API model instances.
 */
public final class ModelConverter {

    /**
     * Converts {@link Parser2} to {@link Parser} instance.
     */
    public static Parser toParser(Parser2 parser2) {

        // A null phones list yields an empty list rather than null, so the Parser always receives
        // four non-null lists; the same holds for groups, variables and rows below.
        List<Phone> phones = new ArrayList<Phone>();
        if (parser2.phones != null) {
            for (Phone2 phone2 : parser2.phones) {
                phones.add(new Phone(
                        phone2.getUuid(),
                        phone2.getQueryType(),
                        phone2.value,
                        phone2.isExpression));
            }
        }

        // Elements keep the order of parser2.groups; orderNumber is copied as a value, and the
        // list is not sorted by it.
        List<Group> groups = new ArrayList<Group>();
        if (parser2.groups != null) {
            for (Group2 group2 : parser2.groups) {
                groups.add(new Group(
                        group2.getUuid(),
                        group2.caption,
                        group2.defaultValue,
                        group2.orderNumber,
                        group2.getType(),
                        group2.dateTimeFormat));
            }
        }

        List<Variable> variables = new ArrayList<Variable>();
        if (parser2.variables != null) {
            for (Variable2 variable2 : parser2.variables) {
                variables.add(new Variable(
                        variable2.getUuid(),
                        variable2.cumulative,
                        variable2.caption,
                        variable2.defaultValue,
                        variable2.orderNumber,
                        variable2.getType(),
                        variable2.dateTimeFormat));
            }
        }

        List<Row> rows = new ArrayList<Row>();
        if (parser2.rows != null) {
            for (Row2 row2 : parser2.rows) {
                rows.add(new Row(
                        row2.getUuid(),
                        row2.caption,
                        row2.isOperation,
                        row2.backStep,
                        row2.orderNumber));
            }
        }

        // Only the uuid, caption, identifier, expression flag, image and the four lists go through
        // the constructor; idExternal and time are set afterwards by setters.
        Parser parser = new Parser(
                parser2.getUuid(),
                parser2.caption,
                parser2.identifier,
                parser2.isExpression,
                parser2.image,
                phones,
                groups,
                variables,
                rows
        );
        parser.setIdExternal(parser2.idExternal);
        parser.setTime(parser2.time);

        return parser;
    }

    /**
     * Converts {@link Statistic2} to {@link Statistic} instance.
     */
    public static Statistic toStatistic(Context context, Statistic2 statistic2) {

        // The menu title is taken from getMenuTitle(context), so a Context must be supplied.
        return new Statistic(
                statistic2.getUuid(),
                statistic2.getType(),
                statistic2.getMenuTitle(context),
                statistic2.getCalculationType(),
                statistic2.caption);
    }

    /**
     * Converts {@link Task2} to {@link Task} instance.
     */
    public static Task toTask(Context context, Task2 task2) {

        // Same mapping as toStatistic, without the calculation type.
        return new Task(
                task2.getUuid(),
                task2.getType(),
                task2.getMenuTitle(context),
                task2.caption
        );
    }
}
