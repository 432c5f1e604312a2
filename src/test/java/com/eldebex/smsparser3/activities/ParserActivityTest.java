/*
 * Drives ParserActivity, the parser editor, through its real views, toolbar, bottom menu pager,
 * dialogs and drawer, with the parser passed in the ENTITY extra. Before each test READ_SMS is
 * granted and a ParserSmsInbox is installed; the messages added to it are what the editor's
 * message picker and the parse-all step read. One test builds a parser through the wizard, saves
 * it and reads it back whole. It then feeds an SMS through the manifest's receiver and
 * BackgroundService and checks the stored group and variable values. Other tests cover editing a
 * template and reparsing the inbox, the required caption, the date editors opened from a formula,
 * and an image picked, rotated and cropped.
 */
package com.eldebex.smsparser3.activities;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.text.Selection;
import android.text.Spannable;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.eldebex.smsparser.api.types.QueryType;
import com.eldebex.smsparser.api.types.ValueType;
import com.eldebex.smsparser3.R;
import com.eldebex.smsparser3.database.DatabaseManager;
import com.eldebex.smsparser3.model.type.ScriptToken;
import com.eldebex.smsparser3.model2.Expression;
import com.eldebex.smsparser3.model2.ExpressionOperand;
import com.eldebex.smsparser3.model2.Group2;
import com.eldebex.smsparser3.model2.GroupHistory;
import com.eldebex.smsparser3.model2.Parser2;
import com.eldebex.smsparser3.model2.ParserHistory;
import com.eldebex.smsparser3.model2.Phone2;
import com.eldebex.smsparser3.model2.VariableHistory;
import com.eldebex.smsparser3.services.BackgroundService;
import com.eldebex.smsparser3.util.FileStorage;
import com.eldebex.smsparser3.util.FormulaEvaluator;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static com.eldebex.smsparser3.TestSupport.choose;
import static com.eldebex.smsparser3.TestSupport.findText;
import static com.eldebex.smsparser3.services.ParsingFixture.smsReceived;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The parser editor as the parsers list opens it: an Intent to ParserActivity with the parser in
 * the ENTITY extra, driven through its real views, toolbar, options menu and drawer.
 */
@RunWith(RobolectricTestRunner.class)
public class ParserActivityTest {
    /**
     * "12:3456" is a number that a digit follows, which the editor must not offer as a time, and
     * "1234.56" is the text later selected for the template.
     */
    private static final String BANK = "Paid 12.50 USD. Ref 12:3456. Balance 1234.56 USD";
    private final Application app = RuntimeEnvironment.getApplication();
    private ParserSmsInbox inbox;
    private ParserActivity activity;

    @Before
    public void setUp() {
        // Granting READ_SMS lets the editor read the inbox that install() sets up.
        shadowOf(app).grantPermissions("android.permission.READ_SMS");
        inbox = ParserSmsInbox.install();
    }

    @Test
    public void newParserSavedThroughTheWizardIsReadBackWholeAndParsesTheNextSms() throws Exception {
        // A message from 900 received one minute ago, the one the template editor picks.
        inbox.add("900", BANK, System.currentTimeMillis() - 60000);
        open(new Parser2());
        type(R.id.editTextCaption, "Bank");
        type(R.id.editTextIdentifier, "Balance");
        tap(activity.findViewById(R.id.buttonAddPhone));
        ListView sources = (ListView) shadowOf(app).getLatestPopupWindow().getContentView();
        sources.performItemClick(sources.getChildAt(3), 3, 3); // "Phone number", typed in
        idle();
        // dialog() is the content view of the fragment tagged "dialog", here the phone number
        // dialog opened by the choice above.
        type(dialog(), R.id.editTextNumber, "900");
        tap(dialog().findViewById(R.id.buttonDone));
        tap(activity.findViewById(R.id.buttonNext));

        // groups: a NUMBER group whose template is made from a selection in the inbox message
        tap(activity.findViewById(R.id.menu_add));
        type(R.id.editTextCaption, "Balance");
        tap(activity.findViewById(R.id.buttonTypeNumber));
        tap(activity.findViewById(R.id.buttonAddTemplate));
        tap(activity.findViewById(R.id.buttonSelectSMS));
        // Taps the grandparent of the message text, the row that holds the inbox message.
        tap((View) activity.findViewById(R.id.textViewMessage).getParent().getParent());
        TextView message = activity.findViewById(R.id.editTextMessage);
        assertEquals(BANK, message.getText().toString());
        // a number that a digit follows ("12:34" of "12:3456") is not offered as a time
        Spannable spans = (Spannable) message.getText();
        // No clickable span may cover exactly "12:34".
        for (ClickableSpan span : spans.getSpans(0, BANK.length(), ClickableSpan.class)) {
            assertFalse(BANK.substring(spans.getSpanStart(span), spans.getSpanEnd(span)).equals("12:34"));
        }
        // Selects "1234.56": the start from indexOf, and the end 7 characters later, the length of
        // "1234.56".
        Selection.setSelection(spans, BANK.indexOf("1234.56"), BANK.indexOf("1234.56") + 7);
        tap(activity.findViewById(R.id.buttonCreateTemplate));
        // The result is the template applied to the message, so it shows the selected number.
        assertEquals("1234.56", ((TextView) activity.findViewById(R.id.texViewResult)).getText().toString());
        tap(activity.findViewById(R.id.buttonDone));
        tap(activity.findViewById(R.id.buttonDone));
        tap(activity.findViewById(R.id.buttonNext));

        // variables: a NUMBER variable computed by the formula Balance × 2
        tap(activity.findViewById(R.id.menu_add));
        type(R.id.editTextCaption, "Double");
        tap(activity.findViewById(R.id.buttonTypeNumber));
        // Builds the formula from bottom menu cells: the Balance group, ×, and a Number whose
        // value 2 is typed in its dialog.
        tapMenu("Formula");
        tapMenu("Balance");
        tapMenu("×");
        tapMenu("Number");
        type(dialog(), R.id.editTextNumber, "2");
        tap(dialog().findViewById(R.id.buttonDone));
        tap(activity.findViewById(R.id.buttonDone));
        tap(activity.findViewById(R.id.buttonDone));
        tap(activity.findViewById(R.id.buttonNext));

        // rows: one row showing the variable
        tap(activity.findViewById(R.id.menu_add));
        type(R.id.editTextCaption, "Twice");
        tapMenu("Double");
        tap(dialog().findViewById(R.id.buttonDone));
        tap(activity.findViewById(R.id.buttonDone));
        tap(activity.findViewById(R.id.buttonNext));
        // Close and save from the drawer, then up to 50 idles until the activity is finishing.
        drawer(R.id.menu_close_save);
        for (int i = 0; i < 50 && !activity.isFinishing(); i++) idle();
        assertTrue(activity.isFinishing());

        List<Parser2> parsers = DatabaseManager.getInstance().getAllParsers();
        assertEquals(1, parsers.size());
        // The parser is read back by its id to check the phones, groups, variables and rows that
        // were stored.
        Parser2 saved = DatabaseManager.getInstance().findParser(parsers.get(0).getUuid());
        assertEquals("Bank", saved.caption);
        assertEquals("Balance", saved.identifier);
        assertEquals("900", saved.phones.iterator().next().value);
        assertEquals(1, saved.groups.size());
        String groupId = saved.groups.iterator().next().getUuid();
        ExpressionOperand template = saved.groups.iterator().next().expression.operands.iterator().next();
        assertEquals(ScriptToken.TEMPLATE, template.getType());
        // The saved template applied to BANK gives "1234.56" as its first capture.
        assertEquals("1234.56", com.eldebex.smsparser3.util.SmsGateway.extractFirstGroup(BANK, template.value));
        assertEquals(1, saved.variables.size());
        String variableId = saved.variables.iterator().next().getUuid();
        ExpressionOperand formula = saved.variables.iterator().next().expression.operands.iterator().next();
        assertEquals(ScriptToken.FORMULA, formula.getType());
        List<String> tokens = new ArrayList<>();
        for (ExpressionOperand operand : formula.extension.expression.operands) {
            // Each token becomes TYPE, then ":entityId" and "=value" only when present, for
            // example "GROUP:<id>" or "NUMBER=2".
            tokens.add(operand.getType() + (operand.entityId != null ? ":" + operand.entityId : "") + (operand.value != null ? "=" + operand.value : ""));
        }
        assertEquals("[GROUP:" + groupId + ", MULTIPLY, NUMBER=2]", tokens.toString());
        assertEquals(1, saved.rows.size());
        ExpressionOperand shown = saved.rows.iterator().next().expression.operands.iterator().next();
        assertEquals(ScriptToken.VARIABLE, shown.getType());
        assertEquals(variableId, shown.entityId);

        // an SMS from that phone arrives: the manifest's receiver, then the service as it is started
        receiveSms("900", "Paid 3.00 USD. Balance 100.25 USD");
        List<ParserHistory> logs = DatabaseManager.getInstance().findLogsByParser(saved.getUuid());
        assertEquals(1, logs.size());
        GroupHistory balance = logs.get(0).groupHistories.iterator().next();
        assertEquals(groupId, balance.groupId);
        assertEquals(100.25, Double.parseDouble(balance.value), 1e-9);
        VariableHistory twice = logs.get(0).variableHistories.iterator().next();
        assertEquals(variableId, twice.variableId);
        assertEquals(200.5, Double.parseDouble(twice.value), 1e-9);
    }

    @Test
    public void savedParserEditedThenReparsesTheInboxAndReportsTheCount() throws Exception {
        long now = System.currentTimeMillis();
        // Four inbox messages: two from 900 with a balance, one from 900 without one, and one from
        // 700, a phone the parser does not watch.
        inbox.add("900", "Paid 1.00 USD. Balance 50.00 USD", now - 3 * 3600000);
        inbox.add("900", "Paid 2.00 USD. Balance 48.00 USD", now - 2 * 3600000);
        inbox.add("900", "Your code is 1234", now - 3600000);
        inbox.add("700", "Paid 9.00 USD. Balance 9.99 USD", now - 3600000);
        Parser2 parser = new Parser2();
        parser.caption = "Bank";
        parser.identifier = "Balance";
        parser.addPhone(new Phone2("900", QueryType.SMS));
        Group2 group = new Group2();
        group.caption = "Balance";
        group.defaultValue = "";
        group.type = ValueType.NUMBER.getValue();
        group.expression = new Expression();
        ExpressionOperand template = new ExpressionOperand(ScriptToken.TEMPLATE);
        // The first template captures the paid sum, for example "1.00".
        template.value = "Paid ([\\d.]+)";
        FormulaEvaluator.addOrReplaceItem(group.expression, template);
        parser.addGroup(group);
        DatabaseManager.getInstance().saveParser(parser);
        // The editor gets the parser as read back from the database.
        open(DatabaseManager.getInstance().findParser(parser.getUuid()));

        // the group's template is changed from the paid sum to the balance
        drawer(R.id.menu_groups);
        tap(activity.findViewById(R.id.buttonItemMenu));
        choose(R.id.menu_edit);
        idle();
        // Taps the row showing the current template, which opens its editor.
        tapText(template.value);
        // The new template captures the balance, 50.00 or 48.00.
        type(R.id.editTextTemplate, "Balance ([\\d.]+) USD");
        tap(activity.findViewById(R.id.buttonDone));
        tap(activity.findViewById(R.id.buttonDone));

        // parse the whole inbox, deleting what the parser stored before, profiles left on
        drawer(R.id.menu_finish);
        tap(activity.findViewById(R.id.buttonDeleteAll));
        tap(activity.findViewById(R.id.buttonParseAll));
        tap(dialog().findViewById(R.id.buttonCancel));
        // Polls until a toast starting with "Parsing" shows; String.valueOf turns a missing toast
        // into "null" instead of failing.
        for (int i = 0; i < 50 && !String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Parsing"); i++) idle();
        // Only the two 900 messages with "Balance … USD" are counted; the code message has no
        // match and 700 is not the parser's phone.
        assertEquals("Parsing finished. Messages parsed: 2", ShadowToast.getTextOfLatestToast());
        List<String> balances = new ArrayList<>();
        for (ParserHistory log : DatabaseManager.getInstance().findLogsByParser(parser.getUuid())) {
            balances.add(log.groupHistories.iterator().next().value);
        }
        // Sorting the value strings puts 48 before 50, and both are compared as doubles.
        Collections.sort(balances);
        assertEquals(2, balances.size());
        assertEquals(48.0, Double.parseDouble(balances.get(0)), 1e-9);
        assertEquals(50.0, Double.parseDouble(balances.get(1)), 1e-9);
    }

    @Test
    public void captionLeftEmptyGetsTheEditorsMessageAndSavesNothing() throws Exception {
        open(new Parser2());
        // The identifier is filled in but the caption is not, so saving must stop at the caption
        // field.
        type(R.id.editTextIdentifier, "Balance");
        drawer(R.id.menu_close_save);
        TextView caption = activity.findViewById(R.id.editTextCaption);
        assertEquals("This field is required.", String.valueOf(caption.getError()));
        tap(activity.findViewById(R.id.buttonNext));
        // Next does not advance while the caption is empty; the title stays "Parser".
        assertEquals("Parser", title());
        assertFalse(activity.isFinishing());
        assertTrue(DatabaseManager.getInstance().getAllParsers().isEmpty());
    }

    @Test
    public void dateEditorsOpenedFromAFormulaReturnToTheFormula() throws Exception {
        open(new Parser2());
        type(R.id.editTextCaption, "Bank");
        drawer(R.id.menu_variables);
        tap(activity.findViewById(R.id.menu_add));
        tapMenu("Formula");
        tapMenu("Part of date");
        // "Part of date" opens an editor titled "Date", and its Done returns to the formula.
        assertEquals("Date", title());
        tap(activity.findViewById(R.id.buttonDone));
        assertEquals("Formula", title());
        tapMenu("Difference of dates");
        assertEquals("Difference of dates", title());
        // Back from an unfinished date function asks for confirmation before returning to the
        // formula.
        activity.onBackPressed();
        idle();
        tap(dialog().findViewById(R.id.buttonDone)); // confirms leaving without the date function
        assertEquals("Formula", title());
        tapMenu("Part of date");
        activity.onBackPressed();
        idle();
        tap(dialog().findViewById(R.id.buttonDone));
        assertEquals("Formula", title());
    }

    /** Real graphics, as Start runs the app: the legacy shadows decode no image from a content Uri. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void imagePickedAndCroppedInTheEditorIsSavedAndShown() throws Exception {
        shadowOf(app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // A 400×300 PNG in the cache folder, later returned as if the user had picked it.
        File picked = new File(app.getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Parser2 parser = new Parser2();
        parser.caption = "Bank";
        open(parser);
        tap(activity.findViewById(R.id.textViewChangeImage));
        tapText("Open image");
        // Opening an image starts a chooser; receiveResult hands back the file's Uri as the
        // chooser's result.
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        idle();
        // Rotate turns 400×300 into 300×400; the crop to a 4:1 strip keeps the width 300 and gives
        // a height of 300 / 4 = 75.
        tapText("Rotate");
        tap(activity.findViewById(R.id.buttonDone));
        for (int i = 0; i < 50 && !title().equals("Parser"); i++) idle();

        // the 300×400 turned image cropped to the parser's 4:1 strip, saved and shown by the editor
        assertEquals("Parser", title());
        // The editor saves the image as a .png under SmsParser/Images on external storage, and
        // only one file is expected.
        String[] images = new File(Environment.getExternalStorageDirectory(), "SmsParser/Images").list((dir, name) -> name.endsWith(".png"));
        assertEquals(1, images.length);
        Bitmap saved = FileStorage.loadImage(images[0]);
        assertEquals(300, saved.getWidth());
        assertEquals(75, saved.getHeight());
        Drawable shown = ((ImageView) activity.findViewById(R.id.imageViewParser)).getDrawable();
        assertEquals(300, shown.getIntrinsicWidth());
        assertEquals(75, shown.getIntrinsicHeight());
    }

    private String title() {
        // The toolbar title shows which editor is open; String.valueOf turns a null title into
        // "null".
        return String.valueOf(((android.support.v7.widget.Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
    }

    private void receiveSms(String from, String body) throws Exception {
        // Clearing the recorded services makes the next started service the one this broadcast
        // starts.
        shadowOf(app).clearStartedServices();
        app.sendBroadcast(smsReceived(from, body));
        idle();
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(BackgroundService.class.getName(), start.getComponent().getClassName());
        // Robolectric only records a started service, so the test builds it from that intent and
        // runs onStartCommand itself.
        Robolectric.buildService(BackgroundService.class, start).create().startCommand(0, 1);
        // Up to 100 idles until the service has stored a log, then one more idle.
        for (int i = 0; i < 100 && DatabaseManager.getInstance().getAllLogs().isEmpty(); i++) idle();
        idle();
    }

    private void open(Parser2 parser) throws Exception {
        Intent intent = new Intent(app, ParserActivity.class);
        intent.putExtra("com.eldebex.smsparser3.extra.ENTITY", parser);
        // setup() takes the editor through create, start and resume, and idle() lets its loaders
        // deliver.
        activity = Robolectric.buildActivity(ParserActivity.class, intent).setup().get();
        idle();
    }

    private void drawer(int item) throws Exception {
        ((NavigationView) activity.findViewById(R.id.menu_content_left)).getMenu().performIdentifierAction(item, 0);
        idle();
    }

    private View dialog() {
        // The dialog the editor shows is found by its "dialog" tag, and its view holds the fields
        // the tests fill.
        return ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog")).getView();
    }

    /** Taps the cell of the bottom toolbar's menu that shows this text, paging through its tabs. */
    private void tapMenu(String text) throws Exception {
        ViewPager pager = activity.findViewById(R.id.viewPagerButtons);
        // Pages through each tab of the bottom menu pager and taps the first cell whose text
        // matches on that page.
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            pager.setCurrentItem(i, false);
            idle();
            View cell = findText(pager, text);
            if (cell != null) {
                while (!cell.isClickable()) cell = (View) cell.getParent();
                tap(cell);
                return;
            }
        }
        throw new AssertionError("no menu cell " + text);
    }

    private void tapText(String text) throws Exception {
        View view = findText(activity.getWindow().getDecorView(), text);
        while (!view.isClickable()) view = (View) view.getParent();
        tap(view);
    }

    private void type(int id, String text) {
        type(activity.getWindow().getDecorView(), id, text);
    }

    private static void type(View root, int id, String text) {
        ((TextView) root.findViewById(id)).setText(text);
    }

    private void tap(View view) throws Exception {
        // performClick returns true only when a click listener ran, so a tap that reaches no
        // listener fails the test.
        assertTrue(view.performClick());
        idle();
    }

    /** Lets the click animations end and the app's AsyncTasks and loaders deliver. */
    private static void idle() throws Exception {
        // Advancing the looper clock by 250 ms runs delayed posts such as click animations, and
        // the rounds after it let background results arrive.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        for (int i = 0; i < 4; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
