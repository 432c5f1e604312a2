/*
 * Builds the fixture shared by the widget and backup tests. It saves a parser with phone 900 and a
 * NUMBER group that a template fills with the digits after "Balance ". A variable takes that
 * group's value and a row shows the variable, and a notification task is made alongside.
 * receiveSms hands an SMS to BackgroundService, and runServices replays the service starts the
 * shadow recorded, reusing the one instance kept in service.
 */
package com.eldebex.smsparser3.activities;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.eldebex.smsparser.api.types.QueryType;
import com.eldebex.smsparser.api.types.ValueType;
import com.eldebex.smsparser3.database.DatabaseManager;
import com.eldebex.smsparser3.model.type.ScriptToken;
import com.eldebex.smsparser3.model2.Group2;
import com.eldebex.smsparser3.model2.Parser2;
import com.eldebex.smsparser3.model2.Phone2;
import com.eldebex.smsparser3.model2.Row2;
import com.eldebex.smsparser3.model2.Task2;
import com.eldebex.smsparser3.model2.Variable2;
import com.eldebex.smsparser3.services.BackgroundService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import static com.eldebex.smsparser3.TestSupport.expression;
import static com.eldebex.smsparser3.TestSupport.idle;
import static com.eldebex.smsparser3.TestSupport.notificationTask;
import static com.eldebex.smsparser3.TestSupport.operand;
import static org.robolectric.Shadows.shadowOf;

/** Data the widget and backup tests share: a parser "Bank" reading "Balance N" from 900, a task. */
public final class WidgetBackupData {
    /**
     * Public so tests can reach the saved entities and their uuids.
     */
    public Parser2 parser;
    public Variable2 variable;
    public Row2 row;
    public Task2 task;
    /**
     * Created on the first recorded start and reused for every later one.
     */
    private ServiceController<BackgroundService> service;

    public WidgetBackupData() throws Exception {
        parser = new Parser2();
        parser.caption = "Bank";
        parser.addPhone(new Phone2("900", QueryType.SMS));
        Group2 group = new Group2();
        group.caption = "sum";
        group.defaultValue = "";
        group.type = ValueType.NUMBER.getValue();
        // For the message "Balance 350" the template's captured digits give the group value 350.
        group.expression = expression(operand(ScriptToken.TEMPLATE, null, "Balance (\\d+)"));
        parser.addGroup(group);
        variable = new Variable2();
        variable.caption = "balance";
        variable.defaultValue = "0";
        variable.type = ValueType.NUMBER.getValue();
        // The variable reads the group, and the row below reads the variable, so one SMS reaches
        // all three.
        variable.expression = expression(operand(ScriptToken.GROUP, group.getUuid(), null));
        parser.addVariable(variable);
        row = new Row2();
        row.caption = "balance row";
        row.expression = expression(operand(ScriptToken.VARIABLE, variable.getUuid(), null));
        parser.addRow(row);
        DatabaseManager.getInstance().saveParser(parser);

        task = notificationTask("Ping", "Ping", "pong");
    }

    /** Delivers an SMS from 900 as SmsListener does and lets the service parse it. */
    public void receiveSms(String text) throws Exception {
        // As filled here, address carries the message text while title and subtitle carry the
        // sender 900.
        com.eldebex.smsparser3.model.DatedEntry entry = new com.eldebex.smsparser3.model.DatedEntry();
        entry.title = "900";
        entry.subtitle = "900";
        entry.address = text;
        entry.sentAt = new java.util.Date();
        BackgroundService.requestSmsReceived(RuntimeEnvironment.getApplication(), entry);
        runServices();
    }

    /** Starts BackgroundService (once) for every intent the app sent it and lets its thread work. */
    public void runServices() throws Exception {
        // Thirty rounds of draining started services, idling the main looper and sleeping 20 ms,
        // about 600 ms in all, give the service's own thread time to work and to queue further
        // starts.
        for (int i = 0; i < 30; i++) {
            Intent intent;
            while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
                if (service == null) {
                    service = Robolectric.buildService(BackgroundService.class).create();
                    // Registers the service's binder with the shadow, so a bindService to
                    // BackgroundService connects to this same instance.
                    shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                            new ComponentName(RuntimeEnvironment.getApplication(), BackgroundService.class),
                            service.get().onBind(null));
                }
                // Every queued intent is delivered to the same service instance.
                service.withIntent(intent).startCommand(0, 0);
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** Lays out the list that shows the adapter and taps its first row (the row's main_content if it has one). */
    public static void clickFirstRow(android.view.View root, android.support.v7.widget.RecyclerView.Adapter adapter) throws Exception {
        android.support.v7.widget.RecyclerView rows = recyclerOf(root, adapter);
        // findViewHolderForAdapterPosition needs laid out children, so the list is measured and
        // laid out at exactly 480 by 800 first.
        rows.measure(android.view.View.MeasureSpec.makeMeasureSpec(480, android.view.View.MeasureSpec.EXACTLY),
                android.view.View.MeasureSpec.makeMeasureSpec(800, android.view.View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 480, 800);
        android.view.View row = rows.findViewHolderForAdapterPosition(0).itemView;
        android.view.View content = row.findViewById(com.eldebex.smsparser3.R.id.main_content);
        (content != null && content.hasOnClickListeners() ? content : row).performClick();
        idle();
    }

    private static android.support.v7.widget.RecyclerView recyclerOf(android.view.View view, android.support.v7.widget.RecyclerView.Adapter adapter) {
        // Matches by adapter identity and searches depth first, returning null when no list is
        // bound to this exact adapter.
        if (view instanceof android.support.v7.widget.RecyclerView && ((android.support.v7.widget.RecyclerView) view).getAdapter() == adapter) {
            return (android.support.v7.widget.RecyclerView) view;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                android.support.v7.widget.RecyclerView found = recyclerOf(((android.view.ViewGroup) view).getChildAt(i), adapter);
                if (found != null) return found;
            }
        }
        return null;
    }
}
