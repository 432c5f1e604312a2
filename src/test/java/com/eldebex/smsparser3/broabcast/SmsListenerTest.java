/*
 * Each test saves parsers for its own random number and sends SMS_RECEIVED through receive().
 * receive() idles the main looper so SmsListener runs, then runs the service it started. The test
 * then awaits the parser's history rows and reads stored group and variable values by uuid through
 * value(). setUp switches to the running-service fixture, and tearDown drains the worker before
 * the next test.
 */
package com.eldebex.smsparser3.broabcast;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.eldebex.smsparser.api.types.QueryType;
import com.eldebex.smsparser.api.types.ValueType;
import com.eldebex.smsparser3.database.DatabaseManager;
import com.eldebex.smsparser3.model.type.MessageType;
import com.eldebex.smsparser3.model.type.ParameterKey;
import com.eldebex.smsparser3.model.type.ScriptToken;
import com.eldebex.smsparser3.model2.ExpressionOperand;
import com.eldebex.smsparser3.model2.Extension;
import com.eldebex.smsparser3.model2.Group2;
import com.eldebex.smsparser3.model2.GroupHistory;
import com.eldebex.smsparser3.model2.Parser2;
import com.eldebex.smsparser3.model2.ParserHistory;
import com.eldebex.smsparser3.model2.Variable2;
import com.eldebex.smsparser3.model2.VariableHistory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import static com.eldebex.smsparser3.TestSupport.await;
import static com.eldebex.smsparser3.services.ParsingFixture.useRunningService;
import static com.eldebex.smsparser3.TestSupport.expression;
import static com.eldebex.smsparser3.services.ParsingFixture.formulaVariable;
import static com.eldebex.smsparser3.services.ParsingFixture.group;
import static com.eldebex.smsparser3.services.ParsingFixture.history;
import static com.eldebex.smsparser3.services.ParsingFixture.idleWorker;
import static com.eldebex.smsparser3.services.ParsingFixture.parser;
import static com.eldebex.smsparser3.services.ParsingFixture.runStartedServices;
import static com.eldebex.smsparser3.services.ParsingFixture.smsReceived;
import static com.eldebex.smsparser3.TestSupport.operand;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * An SMS arrives as SMS_RECEIVED at the manifest's SmsListener; BackgroundService parses it with
 * the parsers watching its sender and stores what they extract and compute.
 */
@RunWith(RobolectricTestRunner.class)
public class SmsListenerTest {
    /**
     * The sample message handed to group() together with the piece of it that each group is built
     * on.
     */
    private static final String SAMPLE = "Balance at 12:30: 120.50 RUB";
    private Application app;
    private String number;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        useRunningService();
        // a number of its own, so that parsers saved by other tests never watch it
        number = "+7900" + (1000000 + new Random().nextInt(8999999));
    }

    @After
    public void tearDown() throws Exception {
        // what the parse left to the worker thread (widgets, profiles) runs before the database closes
        idleWorker();
    }

    /**
     * The broadcast is only delivered when the main looper idles, and the parse happens only once
     * the started services are run, so both steps are needed before history can be read.
     */
    private void receive(String text) {
        app.sendBroadcast(smsReceived(number, text));
        shadowOf(Looper.getMainLooper()).idle();
        runStartedServices();
    }

    private static ExpressionOperand ref(Group2 group) {
        return new ExpressionOperand(ScriptToken.GROUP, group.getUuid());
    }

    /**
     * Looks among group values first, then variable values; returns null when the row holds
     * neither uuid.
     */
    private static String value(ParserHistory row, String id) {
        for (GroupHistory g : row.groupHistories) {
            if (g.groupId.equals(id)) return g.value;
        }
        for (VariableHistory v : row.variableHistories) {
            if (v.variableId.equals(id)) return v.value;
        }
        return null;
    }

    @Test
    public void watchedNumberGivesHistoryRowWithTemplateValueAndFormulaResultAndDataUpdated() throws Exception {
        // an extension app listening for DATA_UPDATED
        ComponentName extension = new ComponentName("com.example.extension", "com.example.extension.Updated");
        // A receiver with a DATA_UPDATED filter is registered so that a broadcast addressed to it
        // is recorded and can be found below.
        shadowOf(app.getPackageManager()).addReceiverIfNotPresent(extension);
        shadowOf(app.getPackageManager()).addIntentFilterForReceiver(extension,
                new IntentFilter("com.eldebex.smsparser.api.action.DATA_UPDATED"));
        Parser2 parser = parser("Balance", number, QueryType.SMS);
        Group2 sum = group(parser, ValueType.NUMBER, SAMPLE, "120.50");
        // (sum + 10) * 2 / 4
        Variable2 total = formulaVariable(parser, false, operand(ScriptToken.BRACKET_LEFT, null, null), ref(sum),
                operand(ScriptToken.PLUS, null, null), operand(ScriptToken.NUMBER, null, "10"), operand(ScriptToken.BRACKET_RIGHT, null, null),
                operand(ScriptToken.MULTIPLY, null, null), operand(ScriptToken.NUMBER, null, "2"),
                operand(ScriptToken.DIVIDE, null, null), operand(ScriptToken.NUMBER, null, "4"));
        DatabaseManager.getInstance().saveParser(parser);

        receive("Balance at 08:15: 99.50 RUB");

        List<ParserHistory> rows = await(() -> history(parser));
        assertEquals(1, rows.size());
        ParserHistory row = rows.get(0);
        assertEquals(MessageType.SMS, row.getType());
        assertEquals(number, row.phoneNumber);
        assertEquals("Balance at 08:15: 99.50 RUB", row.message);
        // The captured "99.50" is stored as a number, hence "99.5".
        assertEquals("99.5", value(row, sum.getUuid()));
        // (99.5 + 10) * 2 / 4 = 109.5 * 2 / 4 = 219 / 4 = 54.75.
        assertEquals("54.75", value(row, total.getUuid()));

        // await polls until the lambda returns non-null, here a broadcast sent explicitly to the
        // extension's component.
        Intent updated = await(() -> {
            for (Intent sent : shadowOf(app).getBroadcastIntents()) {
                if (extension.equals(sent.getComponent())) return sent;
            }
            return null;
        });
        assertEquals("com.eldebex.smsparser.api.action.DATA_UPDATED", updated.getAction());
        assertEquals(parser.getUuid(), updated.getStringExtra("com.eldebex.smsparser.api.extra.id"));
    }

    @Test
    public void messageTheIdentifierDoesNotMatchGivesNoRow() throws Exception {
        // Both parsers watch the same number, so the message reaches both and only the identifier
        // decides.
        Parser2 parser = parser("Balance", number, QueryType.SMS);
        group(parser, ValueType.NUMBER, SAMPLE, "120.50");
        DatabaseManager.getInstance().saveParser(parser);
        Parser2 other = parser("Code", number, QueryType.SMS);
        group(other, ValueType.TEXT, "Code 1234", "1234");
        DatabaseManager.getInstance().saveParser(other);

        receive("Code 5678");

        // the other parser watching the same number parses it, this one keeps nothing
        assertEquals("5678", await(() -> history(other)).get(0).groupHistories.iterator().next().value);
        assertTrue(history(parser).isEmpty());
    }

    @Test
    public void cumulativeVariableAddsUpOverTwoMessages() throws Exception {
        Parser2 parser = parser("Balance", number, QueryType.SMS);
        Group2 sum = group(parser, ValueType.NUMBER, SAMPLE, "120.50");
        // true makes the variable cumulative: each message adds the group's value to the previous
        // total.
        Variable2 spent = formulaVariable(parser, true, ref(sum));
        // a default that is no number counts as 0
        spent.defaultValue = "-";
        DatabaseManager.getInstance().saveParser(parser);

        receive("Balance at 08:15: 10.25 RUB");
        await(() -> history(parser));
        receive("Balance at 09:40: 5 RUB");
        // Returns null until both rows are stored, so await keeps polling.
        List<ParserHistory> rows = await(() -> history(parser).size() == 2 ? history(parser) : null);

        List<String> values = new ArrayList<>();
        for (ParserHistory row : rows) values.add(value(row, spent.getUuid()));
        // Sorted because the order of the rows is not relied on; 10.25, then 10.25 + 5 = 15.25.
        Collections.sort(values);
        assertEquals("[10.25, 15.25]", values.toString());
    }

    @Test
    public void groupsTakeTheirDefaultReplaceRulesAndConvertAsTheirTypeSays() throws Exception {
        String sample = "Paid 1 234,50 RUB on 12.05.2024 Shop: CAFE";
        // With no identifier, the parser's groups are matched against every message from the
        // number.
        Parser2 parser = parser(null, number, QueryType.SMS);
        Group2 amount = group(parser, ValueType.NUMBER, sample, "1 234,50");
        Group2 date = group(parser, ValueType.DATETIME, sample, "12.05.2024");
        date.dateTimeFormat = "dd.MM.yyyy";
        Group2 shop = group(parser, ValueType.TEXT, sample, "CAFE");
        // replace rule: "Caffe" -> "Cafe", ignoring case
        ExpressionOperand replace = new ExpressionOperand(ScriptToken.REPLACE);
        replace.extension = new Extension();
        replace.extension.addParameter(ParameterKey.FIND, "caffe", true);
        replace.extension.addParameter(ParameterKey.REPLACE, "Cafe", true);
        replace.extension.addParameter(ParameterKey.IGNORE_CASE, "1", true);
        shop.replaceExpression = expression(replace);
        Group2 card = group(parser, ValueType.TEXT, "Card *1234 blocked", "1234");
        card.defaultValue = "none";
        DatabaseManager.getInstance().saveParser(parser);

        receive("Paid 2 000,75 RUB on 03.06.2024 Shop: CAFFE");

        ParserHistory row = await(() -> history(parser)).get(0);
        // "2 000,75" loses its space and takes the comma as a decimal point, giving 2000.75.
        assertEquals("2000.75", value(row, amount.getUuid()));
        // The date is stored as epoch milliseconds, computed here with the same pattern in the
        // default locale and time zone.
        assertEquals(String.valueOf(new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault()).parse("03.06.2024").getTime()),
                value(row, date.getUuid()));
        // "CAFFE" matches "caffe" only because case is ignored, and becomes "Cafe".
        assertEquals("Cafe", value(row, shop.getUuid()));
        // The card sample's text is absent from the message, so the group falls back to its
        // default.
        assertEquals("none", value(row, card.getUuid()));
    }
}
