/*
 * This test follows a SEND_USSD task to the parsed reply. The task starts through
 * BackgroundService.requestRunTask, and the UssdNetwork shadow replaces
 * TelephonyManager.sendUssdRequest, recording the request, callback and handler without answering.
 * The test then posts the reply through the recorded callback on the recorded handler, and the
 * parser listening to that code must store exactly one USSD history row holding the parsed
 * balance. The shadow and the test share the recorded values through static fields, which is why
 * request is reset before the task runs.
 */
package com.eldebex.smsparser3.services;

import android.Manifest;
import android.app.Application;
import android.os.Handler;
import android.telephony.TelephonyManager;

import com.eldebex.smsparser.api.types.QueryType;
import com.eldebex.smsparser.api.types.TaskType;
import com.eldebex.smsparser.api.types.ValueType;
import com.eldebex.smsparser3.database.DatabaseManager;
import com.eldebex.smsparser3.model.type.MessageType;
import com.eldebex.smsparser3.model.type.ParameterKey;
import com.eldebex.smsparser3.model2.Extension;
import com.eldebex.smsparser3.model2.Group2;
import com.eldebex.smsparser3.model2.Parser2;
import com.eldebex.smsparser3.model2.ParserHistory;
import com.eldebex.smsparser3.model2.Task2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.util.List;

import static com.eldebex.smsparser3.TestSupport.await;
import static com.eldebex.smsparser3.services.ParsingFixture.useRunningService;
import static com.eldebex.smsparser3.services.ParsingFixture.group;
import static com.eldebex.smsparser3.services.ParsingFixture.history;
import static com.eldebex.smsparser3.services.ParsingFixture.parser;
import static com.eldebex.smsparser3.services.ParsingFixture.runStartedServices;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * A USSD request sent by a task: the network's reply reaches the app through TelephonyManager's
 * callback and is parsed by the parsers listening to that code.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = UssdReplyTest.UssdNetwork.class)
public class UssdReplyTest {
    /** The network side of sendUssdRequest: it keeps the request until the test answers it. */
    @Implements(TelephonyManager.class)
    public static class UssdNetwork extends ShadowTelephonyManager {
        /**
         * These fields are static so the test can read them without looking up the shadow
         * instance; they keep their values until overwritten.
         */
        static String request;
        static TelephonyManager.UssdResponseCallback callback;
        static Handler handler;

        /**
         * This only records the arguments, so no reply arrives until the test calls the recorded
         * callback.
         */
        @Implementation
        protected void sendUssdRequest(String ussdRequest, TelephonyManager.UssdResponseCallback ussdCallback, Handler ussdHandler) {
            request = ussdRequest;
            callback = ussdCallback;
            handler = ussdHandler;
        }
    }

    @Test
    public void ussdReplyToATaskGivesItsHistoryRow() throws Exception {
        useRunningService();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        // The code is built from the last three digits of System.nanoTime; for example, a value
        // ending in 123 gives "*123#", and any value from 0 to 999 is possible.
        String code = "*" + System.nanoTime() % 1000 + "#";
        Parser2 parser = parser("Balance", code, QueryType.USSD);
        Group2 balance = group(parser, ValueType.NUMBER, "Balance 120.50 rub.", "120.50");
        DatabaseManager.getInstance().saveParser(parser);
        Task2 task = new Task2();
        task.caption = "Balance";
        task.setType(TaskType.SEND_USSD);
        task.extension = new Extension();
        task.extension.addParameter(ParameterKey.QUERY, code, true);
        DatabaseManager.getInstance().saveEntity(task);
        // Resetting the field makes await below wait for the request made by this run rather than
        // one left over from an earlier test.
        UssdNetwork.request = null;

        // the task runs in the service, as a shortcut or widget cell starts it
        BackgroundService.requestRunTask(app, task.getUuid());
        runStartedServices();
        // await keeps polling while request is null and returns it once sendUssdRequest has
        // recorded it.
        assertEquals(code, await(() -> UssdNetwork.request));
        TelephonyManager telephony = app.getSystemService(TelephonyManager.class);
        // The reply is posted on the handler the app passed, as the platform would deliver it. Its
        // text differs from the sample, with 55.20 in place of 120.50, so the stored value must
        // come from this reply.
        UssdNetwork.handler.post(() -> UssdNetwork.callback.onReceiveUssdResponse(telephony, code, "Balance 55.20 rub."));

        List<ParserHistory> rows = await(() -> history(parser));
        assertEquals(1, rows.size());
        assertEquals(MessageType.USSD, rows.get(0).getType());
        assertEquals(code, rows.get(0).phoneNumber);
        // The NUMBER group stores the parsed "55.20" as "55.2", so the stored value is the
        // normalised number rather than the raw matched text.
        assertEquals("55.2", rows.get(0).groupHistories.iterator().next().value);
        assertEquals(balance.getUuid(), rows.get(0).groupHistories.iterator().next().groupId);
    }
}
