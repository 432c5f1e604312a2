package com.eldebex.smsparser3;


import com.eldebex.smsparser.api.types.QueryType;
import com.eldebex.smsparser.api.types.TaskType;
import com.eldebex.smsparser3.database.DatabaseManager;
import com.eldebex.smsparser3.model.type.ParameterKey;
import com.eldebex.smsparser3.model.type.ScriptToken;
import com.eldebex.smsparser3.model2.Expression;
import com.eldebex.smsparser3.model2.ExpressionOperand;
import com.eldebex.smsparser3.model2.Extension;
import com.eldebex.smsparser3.model2.Group2;
import com.eldebex.smsparser3.model2.Parser2;
import com.eldebex.smsparser3.model2.Phone2;
import com.eldebex.smsparser3.model2.Row2;
import com.eldebex.smsparser3.model2.Task2;
import com.eldebex.smsparser3.model2.Variable2;


import java.util.ArrayList;


/** Saved entities for the extension service and main screen tests. */
public final class ExtMainFixture {
    public static final String PHONE = "900";

    private ExtMainFixture() {
    }

    /**
     * A parser listening to {@link #PHONE}: group "Sum" from "balance (\d+)", variable "Balance" =
     * the group, and a row "Balance" followed by the variable.
     */
    public static Parser2 saveParser(String caption) {
        Parser2 parser = new Parser2();
        parser.caption = caption;
        parser.identifier = "balance";
        Phone2 phone = new Phone2(PHONE, QueryType.SMS);
        phone.parser = parser;
        parser.phones = new ArrayList<>();
        parser.phones.add(phone);

        Group2 group = new Group2();
        group.parser = parser;
        group.caption = "Sum";
        group.defaultValue = "";
        group.orderNumber = 0;
        group.expression = expression(operand(ScriptToken.TEMPLATE, null, "balance (\\d+)"));
        parser.groups = new ArrayList<>();
        parser.groups.add(group);

        Variable2 variable = new Variable2();
        variable.parser = parser;
        variable.caption = "Balance";
        variable.defaultValue = "";
        variable.orderNumber = 0;
        variable.expression = expression(operand(ScriptToken.GROUP, group.getUuid(), null));
        parser.variables = new ArrayList<>();
        parser.variables.add(variable);

        Row2 row = new Row2();
        row.parser = parser;
        row.caption = "Row";
        row.orderNumber = 0;
        row.expression = expression(operand(ScriptToken.TEXT, null, "Balance"),
                operand(ScriptToken.VARIABLE, variable.getUuid(), null));
        parser.rows = new ArrayList<>();
        parser.rows.add(row);

        DatabaseManager.getInstance().saveEntity(parser);
        return DatabaseManager.getInstance().findParser(parser.getUuid());
    }

    /** A notification task titled "Reminder" with the text "Pay the bill". */
    public static Task2 saveNotificationTask() {
        Task2 task = new Task2();
        task.caption = "Notify";
        task.setType(TaskType.SHOW_NOTIFICATION);
        task.extension = new Extension();
        task.extension.addParameter(ParameterKey.TITLE, "Reminder", true);
        task.extension.expression = expression(operand(ScriptToken.TEXT, null, "Pay the bill"));
        DatabaseManager.getInstance().saveEntity(task);
        return task;
    }

    public static ExpressionOperand operand(ScriptToken token, String entityId, String value) {
        ExpressionOperand operand = new ExpressionOperand(token, entityId);
        operand.value = value;
        return operand;
    }

    public static Expression expression(ExpressionOperand... operands) {
        Expression expression = new Expression();
        expression.operands = new ArrayList<>();
        for (ExpressionOperand operand : operands) {
            operand.orderNumber = expression.operands.size();
            operand.expression = expression;
            expression.operands.add(operand);
        }
        return expression;
    }
}
