/*
 * Builds one parser graph in memory, with every child holding the parser as a back reference,
 * saves it through the DatabaseManager singleton and returns what findParser loads back by uuid.
 * The variable's expression refers to the group, and the row's to the variable, by uuid, so each
 * child must be built before the one that refers to it.
 */
package com.eldebex.smsparser3;


import com.eldebex.smsparser.api.types.QueryType;
import com.eldebex.smsparser3.database.DatabaseManager;
import com.eldebex.smsparser3.model.type.ScriptToken;
import com.eldebex.smsparser3.model2.Group2;
import com.eldebex.smsparser3.model2.Parser2;
import com.eldebex.smsparser3.model2.Phone2;
import com.eldebex.smsparser3.model2.Row2;
import com.eldebex.smsparser3.model2.Variable2;


import java.util.ArrayList;

import static com.eldebex.smsparser3.TestSupport.expression;
import static com.eldebex.smsparser3.TestSupport.operand;


/** Saved entities for the extension service and main screen tests. */
public final class ExtMainFixture {
    /**
     * Number of the parser's only phone, which is of kind SMS.
     */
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
        // The phone gets its number and kind from the constructor; the parser link is set
        // separately, as for the group, variable and row below.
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
        // group.getUuid() is read here, so the group must already exist; the row below reads
        // variable.getUuid() in the same way.
        variable.expression = expression(operand(ScriptToken.GROUP, group.getUuid(), null));
        parser.variables = new ArrayList<>();
        parser.variables.add(variable);

        Row2 row = new Row2();
        row.parser = parser;
        row.caption = "Row";
        row.orderNumber = 0;
        // The row's operands stay in this order: the text "Balance" first, then the variable's
        // value.
        row.expression = expression(operand(ScriptToken.TEXT, null, "Balance"),
                operand(ScriptToken.VARIABLE, variable.getUuid(), null));
        parser.rows = new ArrayList<>();
        parser.rows.add(row);

        // The save takes the whole graph through the parser object, and the caller gets the parser
        // that findParser returns for the same uuid, not the local object.
        DatabaseManager.getInstance().saveEntity(parser);
        return DatabaseManager.getInstance().findParser(parser.getUuid());
    }
}
