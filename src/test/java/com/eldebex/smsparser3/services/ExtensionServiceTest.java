/*
 * Exercises ExtensionService through IExtensionService as another app would. Before each test the
 * service is built and bound, and its binder is wrapped so every call goes through the Proxy and
 * is marshalled in Parcels. The tests then check listing parsers, the DATA_UPDATED broadcast after
 * an SMS is parsed together with the variable read back, running a task that posts a notification,
 * and importing a parser twice from one source, comparing the answers with the database and the
 * Robolectric shadows.
 */
package com.eldebex.smsparser3.services;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.eldebex.smsparser.api.IExtensionService;
import com.eldebex.smsparser.api.models.ExternalParserData;
import com.eldebex.smsparser.api.models.Parser;
import com.eldebex.smsparser.api.types.ReasonType;
import com.eldebex.smsparser3.ExtMainFixture;
import com.eldebex.smsparser3.database.DatabaseManager;
import com.eldebex.smsparser3.model.DatedEntry;
import com.eldebex.smsparser3.model2.Parser2;
import com.eldebex.smsparser3.model2.Task2;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;
import java.util.List;

import static com.eldebex.smsparser3.TestSupport.await;
import static com.eldebex.smsparser3.TestSupport.notificationTask;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The extension API as a client app uses it: bind ExtensionService, call it through IExtensionService. */
@RunWith(RobolectricTestRunner.class)
public class ExtensionServiceTest {
    /**
     * Both fields are set by bind() before each test.
     */
    private Application app;
    private IExtensionService service;

    @Before
    public void bind() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The package makes the intent explicit, as a client binding from outside would need.
        Intent intent = new Intent("com.eldebex.smsparser.api.action.BIND_SERVICE").setPackage(app.getPackageName());
        final IBinder binder = Robolectric.buildService(ExtensionService.class, intent).create().get().onBind(intent);
        // what a client in another process holds: a binder without the local interface, so the
        // calls go through the Proxy and are marshalled in Parcels
        IBinder remote = new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                // Forwards each transaction unchanged to the service's own binder.
                return binder.transact(code, data, reply, flags);
            }
        };
        // The wrapper has no local interface attached, so this returns the Proxy and not the Stub.
        service = IExtensionService.Stub.asInterface(remote);
    }

    @Test
    public void getParsersListsTheSavedParserWithItsGroupsAndVariables() throws Exception {
        Parser2 saved = ExtMainFixture.saveParser("Bank");

        List<Parser> parsers = service.getParsers();

        assertEquals(1, parsers.size());
        Parser parser = parsers.get(0);
        // The id the API reports is the saved parser's uuid.
        assertEquals(saved.getUuid(), parser.getId());
        assertEquals("Bank", parser.getCaption());
        assertEquals(ExtMainFixture.PHONE, parser.getPhones().get(0).getValue());
        assertEquals("Sum", parser.getGroups().get(0).getCaption());
        assertEquals("Balance", parser.getVariables().get(0).getCaption());
        // Looking one parser up by uuid gives the same caption as the list.
        assertEquals("Bank", service.getParser(saved.getUuid()).getCaption());
    }

    @Test
    public void aParsedSmsIsAnnouncedAndItsVariableReadBack() throws Exception {
        Parser2 parser = ExtMainFixture.saveParser("Bank");
        // an extension app that listens for DATA_UPDATED
        ComponentName listener = new ComponentName("org.example.ext", "org.example.ext.UpdateReceiver");
        // Registered with the package manager so the broadcast has a receiver to reach.
        shadowOf(app.getPackageManager()).addReceiverIfNotPresent(listener);
        shadowOf(app.getPackageManager()).addIntentFilterForReceiver(listener,
                new IntentFilter("com.eldebex.smsparser.api.action.DATA_UPDATED"));

        // the SMS as SmsListener hands it to BackgroundService
        DatedEntry sms = new DatedEntry();
        // Title and subtitle carry the phone number; the field called address carries the message
        // text.
        sms.title = ExtMainFixture.PHONE;
        sms.subtitle = ExtMainFixture.PHONE;
        sms.address = "Your balance 120 RUB";
        sms.sentAt = new Date();
        // This only queues a service start; the next lines pick that start and run it with flags 0
        // and start id 1.
        BackgroundService.requestSmsReceived(app, sms);
        Intent start = nextServiceStart("com.eldebex.smsparser3.action.SMS_RECEIVED");
        Robolectric.buildService(BackgroundService.class, start).create().startCommand(0, 1);

        // Keeps the last DATA_UPDATED among all broadcasts sent, retrying until one appears.
        Intent update = await(() -> {
            Intent last = null;
            for (Intent sent : shadowOf(app).getBroadcastIntents()) {
                if ("com.eldebex.smsparser.api.action.DATA_UPDATED".equals(sent.getAction())) {
                    last = sent;
                }
            }
            return last;
        });
        assertNotNull("DATA_UPDATED was not sent", update);
        // The intent caught is addressed to the listener's component.
        assertEquals(listener, update.getComponent());
        // The -1 default makes a missing reason fail the check.
        assertEquals(ReasonType.SMS_USSD_PARSED.getValue(), update.getIntExtra("com.eldebex.smsparser.api.extra.reason", -1));
        assertEquals(parser.getUuid(), update.getStringExtra("com.eldebex.smsparser.api.extra.id"));

        String variableId = parser.variables.iterator().next().getUuid();
        // The variable's value is 120, read from the SMS text.
        assertEquals("120", service.parseVariable(variableId));
    }

    @Test
    public void runTaskShowsTheNotificationAndRefusesAnUnknownId() throws Exception {
        Task2 task = notificationTask("Notify", "Reminder", "Pay the bill");

        // A known task id returns true.
        assertTrue(service.runTask(task.getUuid()));
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> shown = shadowOf(manager).getAllNotifications();
        // the last one: the service's foreground notice may come first
        Notification notification = shown.get(shown.size() - 1);
        assertEquals("Reminder", shadowOf(notification).getContentTitle().toString());
        assertEquals("Pay the bill", shadowOf(notification).getContentText().toString());

        // An unknown id returns false.
        assertFalse(service.runTask("no-such-task"));
        // The count is unchanged, so the refused call posted nothing.
        assertEquals(shown.size(), shadowOf(manager).getAllNotifications().size());
    }

    @Test
    public void aParserImportedAgainFromTheSameSourceReplacesTheEarlierOne() throws Exception {
        Parser2 first = ExtMainFixture.saveParser("Bank");
        Parser2 second = ExtMainFixture.saveParser("Bank, version 2");
        // Both are exported before deleting, so the imports start with no parser saved.
        ExternalParserData earlier = service.exportParser(first.getUuid());
        ExternalParserData later = service.exportParser(second.getUuid());
        assertEquals("Bank", earlier.getCaption());
        DatabaseManager.getInstance().deleteEntity(first);
        DatabaseManager.getInstance().deleteEntity(second);
        for (ExternalParserData data : new ExternalParserData[]{earlier, later}) {
            // the same source: the extension's id for it and the time it was made
            data.setIdExternal("org.example.ext/bank");
            data.setTime(1700000000000L);
        }

        // Each import is accepted, and the list below shows one parser, so the second replaced the
        // first.
        assertTrue(service.importParser(earlier));
        assertTrue(service.importParser(later));

        List<Parser> parsers = service.getParsers();
        assertEquals(1, parsers.size());
        Parser parser = parsers.get(0);
        assertEquals("Bank, version 2", parser.getCaption());
        assertEquals("org.example.ext/bank", parser.getIdExternal());
        // The replacement holds one group, one variable and one phone, not those of both copies.
        assertEquals(1, parser.getGroups().size());
        assertEquals("Sum", parser.getGroups().get(0).getCaption());
        assertEquals(1, parser.getVariables().size());
        assertEquals(1, parser.getPhones().size());

        // a copy from the same source that does not read is refused, and the stored one stays
        later.setJson("{\"Caption\": \"Bank, version 3\"");
        assertFalse(service.importParser(later));
        assertEquals(1, service.getParsers().size());
        // The refused import leaves version 2 as the stored parser.
        assertEquals("Bank, version 2", service.getParsers().get(0).getCaption());
    }

    /**
     * Takes queued service starts one by one until one has the action; each one skipped is
     * consumed, and an AssertionError is thrown when none is left.
     */
    private Intent nextServiceStart(String action) {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (action.equals(intent.getAction())) {
                return intent;
            }
        }
        throw new AssertionError("no service start with " + action);
    }
}
