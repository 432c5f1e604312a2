package com.eldebex.smsparser3.services;

import android.app.Application;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.eldebex.smsparser.api.types.QueryType;
import com.eldebex.smsparser.api.types.ValueType;
import com.eldebex.smsparser3.database.DatabaseManager;
import com.eldebex.smsparser3.domain.TestApp;
import com.eldebex.smsparser3.domain.App;
import com.eldebex.smsparser3.model.type.ScriptToken;
import com.eldebex.smsparser3.model2.Expression;
import com.eldebex.smsparser3.model2.ExpressionOperand;
import com.eldebex.smsparser3.model2.Extension;
import com.eldebex.smsparser3.model2.Group2;
import com.eldebex.smsparser3.model2.Parser2;
import com.eldebex.smsparser3.model2.ParserHistory;
import com.eldebex.smsparser3.model2.Phone2;
import com.eldebex.smsparser3.model2.Variable2;
import com.eldebex.smsparser3.util.FormulaEvaluator;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static com.eldebex.smsparser3.TestSupport.expression;
import static org.robolectric.Shadows.shadowOf;

/**
 * Parsers saved as the parser editor saves them, and BackgroundService run as Android runs it,
 * for the SMS and USSD tests.
 */
public final class ParsingFixture {
    private ParsingFixture() {
    }

    /** A parser listening to the number (or USSD code), its groups and variables added after. */
    public static Parser2 parser(String identifier, String number, QueryType type) {
        Parser2 parser = new Parser2();
        parser.caption = "Bank " + number;
        parser.identifier = identifier;
        parser.addPhone(new Phone2(number, type));
        return parser;
    }

    /** A group whose template is the regex the editor builds from a selection in a sample message. */
    public static Group2 group(Parser2 parser, ValueType type, String sample, String selection) {
        Group2 group = new Group2();
        group.caption = selection;
        group.defaultValue = "";
        group.type = type.getValue();
        ExpressionOperand template = new ExpressionOperand(ScriptToken.TEMPLATE);
        int start = sample.indexOf(selection);
        template.value = App.getSmsGateway().buildRegex(sample, start, start + selection.length());
        group.expression = new Expression();
        FormulaEvaluator.addOrReplaceItem(group.expression, template);
        parser.addGroup(group);
        return group;
    }

    /** A NUMBER variable computed by one FORMULA cell over the given tokens. */
    public static Variable2 formulaVariable(Parser2 parser, boolean cumulative, ExpressionOperand... tokens) {
        Variable2 variable = new Variable2();
        variable.caption = "total";
        variable.defaultValue = "0";
        variable.type = ValueType.NUMBER.getValue();
        variable.cumulative = cumulative;
        ExpressionOperand formula = new ExpressionOperand(ScriptToken.FORMULA);
        formula.extension = new Extension();
        formula.extension.expression = expression(tokens);
        variable.expression = expression(formula);
        parser.addVariable(variable);
        return variable;
    }

    /**
     * The SMS_RECEIVED broadcast that the radio sends: one 3GPP deliver PDU, text in UCS-2, from
     * an international number if the sender starts with "+".
     */
    public static Intent smsReceived(String sender, String text) {
        String digits = sender.replace("+", "");
        byte[] body = text.getBytes(StandardCharsets.UTF_16BE);
        byte[] address = new byte[(digits.length() + 1) / 2];
        for (int i = 0; i < digits.length(); i++) {
            int digit = digits.charAt(i) - '0';
            address[i / 2] |= (i % 2 == 0) ? digit : digit << 4;
        }
        if (digits.length() % 2 == 1) {
            address[address.length - 1] |= (byte) 0xF0;
        }
        byte[] pdu = new byte[2 + 2 + address.length + 2 + 7 + 1 + body.length];
        int i = 0;
        pdu[i++] = 0x00;            // no SMSC
        pdu[i++] = 0x04;            // SMS-DELIVER
        pdu[i++] = (byte) digits.length();
        pdu[i++] = (byte) (sender.startsWith("+") ? 0x91 : 0x81); // international or unknown number
        System.arraycopy(address, 0, pdu, i, address.length);
        i += address.length;
        pdu[i++] = 0x00;            // protocol id
        pdu[i++] = 0x08;            // UCS-2
        byte[] timestamp = {0x42, 0x50, 0x21, 0x01, 0x03, 0x00, 0x00};
        System.arraycopy(timestamp, 0, pdu, i, timestamp.length);
        i += timestamp.length;
        pdu[i++] = (byte) body.length;
        System.arraycopy(body, 0, pdu, i, body.length);
        Intent intent = new Intent("android.provider.Telephony.SMS_RECEIVED");
        intent.putExtra("pdus", new Object[]{pdu});
        intent.putExtra("format", "3gpp");
        return intent;
    }

    private static ServiceController<BackgroundService> running;

    /**
     * Runs the BackgroundService starts waiting in the application, as Android would: each start
     * command goes to the one running instance that the app binds.
     */
    public static void runStartedServices() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (!BackgroundService.class.getName().equals(intent.getComponent().getClassName())) {
                continue;
            }
            running.withIntent(intent).startCommand(0, 1);
        }
    }

    /** The service that the app binds, to run the starts it requests; App's own starts are dropped. */
    public static void useRunningService() {
        Application app = RuntimeEnvironment.getApplication();
        running = ((TestApp) app).backgroundService;
        while (shadowOf(app).getNextStartedService() != null) {
            // dropped
        }
    }

    /** Waits until the service's worker thread has run what was posted to it so far. */
    public static void idleWorker() throws Exception {
        for (int round = 0; round < 2; round++) {
            CountDownLatch done = new CountDownLatch(1);
            new Handler(running.get().handlerThread.getLooper()).post(done::countDown);
            while (!done.await(20, TimeUnit.MILLISECONDS)) {
                shadowOf(Looper.getMainLooper()).idle();
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    public static List<ParserHistory> history(Parser2 parser) {
        return DatabaseManager.getInstance().findLogsByParser(parser.getUuid());
    }
}
