/*
 * Robolectric tests check that an active profile with several triggers in its schedule expression
 * runs its task when a parsed SMS matches one trigger, even when another trigger concerns a parser
 * that this SMS did not match. Each test saves two parsers through DatabaseManager and builds a
 * profile whose only task copies fixed text to the clipboard. It then feeds SMS broadcasts through
 * receive. That helper hands queued BackgroundService starts to the service that useRunningService
 * stored, so useRunningService must run before the first receive. The clipboard content, and in
 * the first test the profile's executed field, show that the task ran.
 */
package com.eldebex.smsparser3.services;

import android.app.Application;
import android.content.ClipboardManager;
import android.os.Looper;

import com.eldebex.smsparser.api.types.QueryType;
import com.eldebex.smsparser.api.types.TaskType;
import com.eldebex.smsparser.api.types.ValueType;
import com.eldebex.smsparser3.database.DatabaseManager;
import com.eldebex.smsparser3.model.type.ParameterKey;
import com.eldebex.smsparser3.model.type.ScriptToken;
import com.eldebex.smsparser3.model2.ExpressionOperand;
import com.eldebex.smsparser3.model2.Extension;
import com.eldebex.smsparser3.model2.Group2;
import com.eldebex.smsparser3.model2.Parser2;
import com.eldebex.smsparser3.model2.Profile;
import com.eldebex.smsparser3.model2.Task2;
import com.eldebex.smsparser3.model2.Variable2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static com.eldebex.smsparser3.TestSupport.await;
import static com.eldebex.smsparser3.TestSupport.expression;
import static com.eldebex.smsparser3.services.ParsingFixture.formulaVariable;
import static com.eldebex.smsparser3.services.ParsingFixture.useRunningService;
import static com.eldebex.smsparser3.services.ParsingFixture.group;
import static com.eldebex.smsparser3.services.ParsingFixture.history;
import static com.eldebex.smsparser3.services.ParsingFixture.parser;
import static com.eldebex.smsparser3.services.ParsingFixture.runStartedServices;
import static com.eldebex.smsparser3.services.ParsingFixture.smsReceived;
import static com.eldebex.smsparser3.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** A parsed SMS triggers the active profiles that wait for what it parsed. */
@RunWith(RobolectricTestRunner.class)
public class ParsedProfileTriggerTest {
    /**
     * The Robolectric application; every broadcast, clipboard lookup and service start in these
     * tests goes through it.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * The steps must run in this order. Idling the main looper lets the SMS receiver handle the
     * broadcast, so any service start it requests is queued before runStartedServices drains the
     * queue into the running service.
     */
    private void receive(String number, String text) {
        app.sendBroadcast(smsReceived(number, text));
        shadowOf(Looper.getMainLooper()).idle();
        runStartedServices();
    }

    /** An active profile with these triggers whose task copies "bonus parsed" to the clipboard. */
    private static Profile copyingProfile(ExpressionOperand... triggers) {
        // The task is saved before the profile so that the TASK operand below refers to a stored
        // task row by its uuid.
        Task2 copy = new Task2();
        copy.caption = "copy";
        copy.setType(TaskType.COPY_TO_CLIPBOARD);
        copy.extension = new Extension();
        copy.extension.expression = expression(text("bonus parsed"));
        DatabaseManager.getInstance().saveEntity(copy);
        ExpressionOperand run = new ExpressionOperand(ScriptToken.TASK, copy.getUuid());
        run.extension = new Extension();
        // The run operand carries a DELAY parameter of 0 in its own Extension, separate from the
        // task's extension.
        run.extension.addIntParameter(ParameterKey.DELAY, 0);
        Profile profile = new Profile();
        profile.caption = "on bonus";
        profile.isActive = true;
        // The triggers go into the schedule expression in the order given, which lets a test put a
        // trigger for another parser before the one the SMS satisfies.
        profile.scheduleExpression = expression(triggers);
        profile.taskExpression = expression(run);
        DatabaseManager.getInstance().saveEntity(profile);
        return profile;
    }

    @Test
    public void profileWaitingForAGroupRunsItsTaskEvenWhenItAlsoWatchesAVariableThisSmsLacks() throws Exception {
        // This comes first because receive relies on the service controller that this call stores.
        useRunningService();
        Parser2 card = parser("Balance", "+79000000001", QueryType.SMS);
        Group2 balance = group(card, ValueType.NUMBER, "Balance 120.50 RUB", "120.50");
        // The total is a non-cumulative formula over the balance group, so each card SMS computes
        // it again: "Balance 10 RUB" then "Balance 20 RUB" move it from 10 to 20, a change that
        // VARIABLE_VALUE_CHANGED can see.
        Variable2 total = formulaVariable(card, false, new ExpressionOperand(ScriptToken.GROUP, balance.getUuid()));
        DatabaseManager.getInstance().saveParser(card);
        Parser2 shop = parser("Bonus", "+79000000002", QueryType.SMS);
        Group2 bonus = group(shop, ValueType.NUMBER, "Bonus 15 points", "15");
        DatabaseManager.getInstance().saveParser(shop);

        // when the card's total changes, or when a bonus is parsed
        Profile profile = copyingProfile(new ExpressionOperand(ScriptToken.VARIABLE_VALUE_CHANGED, total.getUuid()),
                new ExpressionOperand(ScriptToken.GROUP_PARSED, bonus.getUuid()));

        ClipboardManager clipboard = app.getSystemService(ClipboardManager.class);
        // the card's total changes twice: the profile runs
        receive("+79000000001", "Balance 10 RUB");
        receive("+79000000001", "Balance 20 RUB");
        // The lambda returns null until both card SMS have a history row and a clip exists, and
        // await treats null as "keep waiting".
        assertNotNull(await(() -> history(card).size() == 2 && clipboard.hasPrimaryClip() ? true : null));
        // Clearing the clip makes the next wait succeed only on a clip set after the bonus SMS.
        clipboard.clearPrimaryClip();

        // a bonus carries no card total: the profile runs for the bonus group
        receive("+79000000002", "Bonus 30 points");

        assertNotNull(await(() -> clipboard.hasPrimaryClip() ? true : null));
        assertEquals("bonus parsed", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // The profile is read back from the database because the in-memory Profile does not see an
        // executed value that the service writes.
        assertNotNull(DatabaseManager.getInstance().getProfileDao().queryForId(profile.getUuid()).executed);
    }

    @Test
    public void profileWaitingForAGroupChangeStillChecksItsLaterTriggers() throws Exception {
        useRunningService();
        Parser2 card = parser("Balance", "+79000000001", QueryType.SMS);
        Group2 balance = group(card, ValueType.NUMBER, "Balance 120.50 RUB", "120.50");
        DatabaseManager.getInstance().saveParser(card);
        Parser2 shop = parser("Bonus", "+79000000002", QueryType.SMS);
        Group2 bonus = group(shop, ValueType.NUMBER, "Bonus 15 points", "15");
        DatabaseManager.getInstance().saveParser(shop);
        // Here the trigger on the card group comes before the bonus trigger, so the bonus SMS has
        // to get past a trigger that its parse cannot answer.
        copyingProfile(new ExpressionOperand(ScriptToken.GROUP_VALUE_CHANGED, balance.getUuid()),
                new ExpressionOperand(ScriptToken.GROUP_PARSED, bonus.getUuid()));

        // a bonus carries no card balance: the profile still runs for the bonus group
        receive("+79000000002", "Bonus 30 points");

        // No clip is cleared in this test, so any clip here comes from the single bonus SMS.
        ClipboardManager clipboard = app.getSystemService(ClipboardManager.class);
        assertNotNull(await(() -> clipboard.hasPrimaryClip() ? true : null));
        assertEquals("bonus parsed", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }
}
