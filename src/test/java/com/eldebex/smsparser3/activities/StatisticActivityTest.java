/*
 * Drives a day statistic end to end under Robolectric. seedHistory first saves a parser with two
 * number groups and three logged messages. edit fills StatisticActivity through its views and DONE
 * button, and BarChartActivity is then opened on the saved statistic to check the daily sum, one
 * bar per operand, the previous day and two CSV exports. The helpers share the amount and fee
 * fields that seedHistory sets, so each test calls seedHistory before edit. waitFor polls until
 * background loading, saving or export has finished, before anything is asserted.
 */
package com.eldebex.smsparser3.activities;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.eldebex.smsparser.api.types.StatisticCalculationType;
import com.eldebex.smsparser.api.types.StatisticType;
import com.eldebex.smsparser.api.types.ValueType;
import com.eldebex.smsparser3.R;
import com.eldebex.smsparser3.database.DatabaseManager;
import com.eldebex.smsparser3.database.StatisticHistoryDatabase;
import com.eldebex.smsparser3.model.type.MessageType;
import com.eldebex.smsparser3.model2.Group2;
import com.eldebex.smsparser3.model2.Parser2;
import com.eldebex.smsparser3.model2.ParserHistory;
import com.eldebex.smsparser3.model2.Statistic2;
import com.eldebex.smsparser3.views.MenuButtonView;
import com.github.mikephil.charting.charts.HorizontalBarChart;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.opencsv.CSVReader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileReader;
import java.util.List;
import java.util.function.Predicate;

import static com.eldebex.smsparser3.TestSupport.choose;
import static com.eldebex.smsparser3.TestSupport.waitFor;
import static com.eldebex.smsparser3.database.StatisticHistoryDatabase.group;
import static com.eldebex.smsparser3.database.StatisticHistoryDatabase.parser;
import static com.eldebex.smsparser3.database.StatisticHistoryDatabase.put;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A day statistic is defined in StatisticActivity, viewed in BarChartActivity and exported, as
 * MainActivity starts both screens.
 */
@RunWith(RobolectricTestRunner.class)
public class StatisticActivityTest {
    /**
     * Extra key under which intent() stores the Statistic2, read by both the editor and the chart
     * screen.
     */
    private static final String ENTITY = "com.eldebex.smsparser3.extra.ENTITY";

    /**
     * Set by seedHistory and used by log and the tests; it stays null until seedHistory has run.
     */
    private Group2 amount;

    @Before
    public void openDatabase() throws Exception {
    }
    private Group2 fee;

    /** A parser with two NUMBER groups and its history: two messages today, one yesterday. */
    private void seedHistory() {
        // Both groups are added to the parser before saveParser is called, so they are part of
        // what is saved.
        Parser2 parser = parser("Bank");
        amount = group(parser, "Amount", ValueType.NUMBER);
        fee = group(parser, "Fee", ValueType.NUMBER);
        DatabaseManager.getInstance().saveParser(parser);
        // Today gets amounts 2.5 and 4.0 with fees 0.5 and 1.0, and yesterday gets 10.0 and 3.0.
        // The chart therefore reads 6.5 and 1.5 for today and 10 and 3 for yesterday.
        log(parser, 0, 10, "2.5", "0.5");
        log(parser, 0, 11, "4.0", "1.0");
        log(parser, -1, 12, "10.0", "3.0");
    }

    /**
     * Builds one SMS history entry dayOffset days from today at the given hour, with a message
     * naming both values, attaches one value per group and saves it. amount and fee must already
     * be set by seedHistory.
     */
    private void log(Parser2 parser, int dayOffset, int hour, String amountValue, String feeValue) {
        ParserHistory log = StatisticHistoryDatabase.log(parser, MessageType.SMS, dayOffset, hour,
                "Paid " + amountValue + " fee " + feeValue);
        put(log, amount, amountValue);
        put(log, fee, feeValue);
        DatabaseManager.getInstance().saveLog(log);
    }

    /**
     * Both activities read the statistic from the same extra, so one helper builds the intent for
     * the editor and for the chart.
     */
    private static Intent intent(Class<?> activity, Statistic2 statistic) {
        Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), activity);
        intent.putExtra(ENTITY, statistic);
        return intent;
    }

    @SuppressWarnings("unchecked")
    private static <T extends View> T find(View root, Class<T> type, Predicate<T> test) {
        if (type.isInstance(root) && root.isShown() && test.test((T) root)) {
            return (T) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type, test);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Fills the editor as the user does and presses DONE. */
    private StatisticActivity edit(String caption, int calculation, Group2... operands) throws Exception {
        Statistic2 statistic = new Statistic2();
        statistic.setType(StatisticType.DAY);
        StatisticActivity activity = Robolectric.buildActivity(StatisticActivity.class,
                intent(StatisticActivity.class, statistic)).setup().get();
        // Waits for the loaded flag, then drains the main looper so whatever the load posted is
        // applied before the views are read.
        waitFor(() -> activity.viewModel.loaded);
        shadowOf(Looper.getMainLooper()).idle();
        View root = activity.getWindow().getDecorView();
        ((EditText) activity.findViewById(R.id.editTextCaption)).setText(caption);
        ((RadioButton) activity.findViewById(calculation)).setChecked(true);
        for (Group2 operand : operands) {
            // the bottom menu's cell of the group, as the user taps it
            MenuButtonView cell = find(root, MenuButtonView.class,
                    b -> ((TextView) b.findViewById(R.id.textViewButton)).getText().toString().equals(operand.caption));
            // Fails with the operand's caption as the message when no shown cell carries that
            // text.
            assertNotNull(operand.caption, cell);
            cell.performClick();
            // Advances the main looper one second so the click's delayed work runs before the next
            // cell is tapped.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        }
        activity.findViewById(R.id.buttonDone).performClick();
        return activity;
    }

    @Test
    public void dayStatisticSavedThroughTheEditorShowsAndExportsTheDailySums() throws Exception {
        seedHistory();
        StatisticActivity editor = edit("Spent", R.id.radioButtonSum, amount, fee);
        // The database is read only after the editor has finished.
        waitFor(editor::isFinishing);
        List<Statistic2> saved = DatabaseManager.getInstance().getAllVariableEntries();
        // One DONE must produce exactly one stored statistic.
        assertEquals(1, saved.size());
        Statistic2 statistic = saved.get(0);
        assertEquals("Spent", statistic.caption);
        assertEquals(StatisticCalculationType.SUM, statistic.getCalculationType());
        // Two operands, amount and fee, tapped in that order.
        assertEquals(2, statistic.expression.operands.size());

        // "view" in the statistics list
        BarChartActivity chart = Robolectric.buildActivity(BarChartActivity.class,
                intent(BarChartActivity.class, statistic)).setup().get();
        TextView sum = chart.findViewById(R.id.textViewSum);
        // The chart fills its sum text in the background; an empty text means it is not done yet.
        waitFor(() -> sum.getText().length() > 0);
        // today: amounts 2.5 + 4, fees 0.5 + 1
        assertEquals("8.00", sum.getText().toString());
        HorizontalBarChart barChart = chart.findViewById(R.id.barChart);
        List<IBarDataSet> sets = barChart.getBarData().getDataSets();
        // One data set per operand, each with one entry for the single day shown: 6.5 for the
        // amounts and 1.5 for the fees.
        assertEquals(2, sets.size());
        assertEquals(1, ((BarDataSet) sets.get(0)).getEntryCount());
        assertEquals(6.5f, ((BarDataSet) sets.get(0)).getEntryForIndex(0).getY(), 0.001f);
        assertEquals(1.5f, ((BarDataSet) sets.get(1)).getEntryForIndex(0).getY(), 0.001f);

        // the previous day through the period picker
        chart.findViewById(R.id.buttonLeft).performClick();
        // buttonLeft steps one day back, where the sum is 10.0 + 3.0 = 13.00.
        waitFor(() -> sum.getText().toString().equals("13.00"));

        // export of the current period (yesterday) from the chart menu, to the phone's storage
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(chart).clickMenuItem(R.id.menu_chart);
        choose(R.id.menu_export_current);
        File dir = new File(Environment.getExternalStorageDirectory(), "SmsParser/Export");
        // Polls until exactly one file exists in the export folder.
        waitFor(() -> dir.listFiles() != null && dir.listFiles().length == 1);
        List<String[]> rows;
        try (CSVReader reader = new CSVReader(new FileReader(dir.listFiles()[0]))) {
            rows = reader.readAll();
        }
        // header, then one row per operand for the day's message: entity, parser, day value, item value
        assertEquals(3, rows.size());
        assertEquals("Amount", rows.get(1)[2]);
        assertEquals("Bank", rows.get(1)[3]);
        // Column 4 holds the day's value with two decimals and column 5 the group value as it was
        // logged.
        assertEquals("10.00", rows.get(1)[4]);
        assertEquals("10.0", rows.get(1)[5]);
        assertEquals("Fee", rows.get(2)[2]);
        assertEquals("3.00", rows.get(2)[4]);
        assertEquals("3.0", rows.get(2)[5]);
        // Deleted so that the next export's wait for a single file sees only the new one.
        dir.listFiles()[0].delete();

        // export of all periods: each day back to the oldest message, one row per message and operand
        shadowOf(chart).clickMenuItem(R.id.menu_chart);
        choose(R.id.menu_export_all);
        waitFor(() -> dir.listFiles() != null && dir.listFiles().length == 1);
        try (CSVReader reader = new CSVReader(new FileReader(dir.listFiles()[0]))) {
            rows = reader.readAll();
        }
        // Seven rows: a header plus two operands for each of the three messages. Row 1 is today's
        // Amount with day value 6.50, row 4 today's Fee with 1.50, and row 5 starts yesterday with
        // 10.00.
        assertEquals(7, rows.size());
        assertEquals("Amount", rows.get(1)[2]);
        assertEquals("6.50", rows.get(1)[4]);
        assertEquals("Fee", rows.get(4)[2]);
        assertEquals("1.50", rows.get(4)[4]);
        assertEquals("10.00", rows.get(5)[4]);
    }

    @Test
    public void minimumOverTheDayAndEmptyCaptionIsRefused() throws Exception {
        seedHistory();
        StatisticActivity refused = edit("", R.id.radioButtonMin, amount);
        // Drains the main looper so the validation result is on screen before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        EditText caption = refused.findViewById(R.id.editTextCaption);
        assertEquals(refused.getString(R.string.error_required_field), caption.getError().toString());
        assertTrue(!refused.isFinishing());
        assertEquals(0, DatabaseManager.getInstance().getAllVariableEntries().size());

        // The same editor is reused: only the caption changes, while the MIN choice and the Amount
        // operand stay.
        caption.setText("Smallest");
        refused.findViewById(R.id.buttonDone).performClick();
        waitFor(refused::isFinishing);
        Statistic2 statistic = DatabaseManager.getInstance().getAllVariableEntries().get(0);
        BarChartActivity chart = Robolectric.buildActivity(BarChartActivity.class,
                intent(BarChartActivity.class, statistic)).setup().get();
        TextView sum = chart.findViewById(R.id.textViewSum);
        waitFor(() -> sum.getText().length() > 0);
        // min(2.5, 4.0) for today gives 2.50.
        assertEquals("2.50", sum.getText().toString());
    }
}
