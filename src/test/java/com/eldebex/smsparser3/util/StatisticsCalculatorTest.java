/*
 * Saves one parser with a number group and a text group, plus its logs, through DatabaseManager.
 * It then asks the app's StatisticsCalculator for period totals and for an export. Each case
 * builds a fresh Statistic2 over a single group, so only the calculation type, the statistic type
 * and the period index change between asserts. The export result is checked through the toast that
 * Robolectric records.
 */
package com.eldebex.smsparser3.util;

import com.eldebex.smsparser.api.types.StatisticCalculationType;
import com.eldebex.smsparser.api.types.StatisticType;
import com.eldebex.smsparser.api.types.ValueType;
import com.eldebex.smsparser3.database.DatabaseManager;
import com.eldebex.smsparser3.domain.App;
import com.eldebex.smsparser3.model.type.MessageType;
import com.eldebex.smsparser3.model.type.ParameterKey;
import com.eldebex.smsparser3.model.type.ScriptToken;
import com.eldebex.smsparser3.model2.ExpressionOperand;
import com.eldebex.smsparser3.model2.Extension;
import com.eldebex.smsparser3.model2.Group2;
import com.eldebex.smsparser3.model2.Parser2;
import com.eldebex.smsparser3.model2.ParserHistory;
import com.eldebex.smsparser3.model2.Statistic2;

import android.os.Looper;

import com.eldebex.smsparser3.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;


import static com.eldebex.smsparser3.TestSupport.expression;
import static com.eldebex.smsparser3.database.StatisticHistoryDatabase.group;
import static com.eldebex.smsparser3.database.StatisticHistoryDatabase.log;
import static com.eldebex.smsparser3.database.StatisticHistoryDatabase.parser;
import static com.eldebex.smsparser3.database.StatisticHistoryDatabase.put;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The calculation rules a statistic's period total rests on. */
@RunWith(RobolectricTestRunner.class)
public class StatisticsCalculatorTest {
    /**
     * Builds a statistic whose expression is only the given group, found by its UUID, with an
     * empty Extension that parameters such as DAYS can be added to.
     */
    private static Statistic2 statistic(StatisticType type, StatisticCalculationType calculation, Group2 group) {
        Statistic2 statistic = new Statistic2();
        statistic.setType(type);
        statistic.setCalculationType(calculation);
        statistic.expression = expression(new ExpressionOperand(ScriptToken.GROUP, group.getUuid()));
        statistic.extension = new Extension();
        return statistic;
    }

    private static void save(Parser2 parser, MessageType type, int dayOffset, int hour, Group2 group, String value) {
        // dayOffset 0 is today and -1 the day before; put stores the value under the group in this
        // log before the log is saved.
        ParserHistory log = log(parser, type, dayOffset, hour, "Paid " + value);
        put(log, group, value);
        DatabaseManager.getInstance().saveLog(log);
    }

    @Test
    public void exportOfAllPeriodsWithoutHistorySaysThereIsNoData() throws Exception {
        Parser2 parser = parser("Bank");
        Group2 amount = group(parser, "Amount", ValueType.NUMBER);
        DatabaseManager.getInstance().saveParser(parser);
        // Period index -1 is what this test calls all periods; no log has been saved, so there is
        // nothing to export.
        App.getStatisticsCalculator().exportStatistics(statistic(StatisticType.DAY, StatisticCalculationType.SUM, amount), -1);
        // Runs the main looper's queued work so that a toast posted there is shown before the
        // check.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.message_no_export_data),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void periodTotalsFollowTheCalculationTheRangeAndTheMessageKind() throws Exception {
        Parser2 parser = parser("Bank");
        Group2 amount = group(parser, "Amount", ValueType.NUMBER);
        Group2 note = group(parser, "Note", ValueType.TEXT);
        DatabaseManager.getInstance().saveParser(parser);
        save(parser, MessageType.SMS, 0, 10, amount, "4.0");
        save(parser, MessageType.SMS, 0, 11, amount, "2.5");
        save(parser, MessageType.SMS, -1, 12, amount, "10.0");
        // Note is a TEXT group, so its numeric-looking 7 must not reach any total.
        save(parser, MessageType.SMS, 0, 11, note, "7");
        // a variable reset carries the last group values over; they are no new amount
        save(parser, MessageType.VARIABLE_CLEAR, 0, 12, amount, "100.0");
        StatisticsCalculator calculator = App.getStatisticsCalculator();

        // Today's SMS amounts are 4.0 and 2.5, so the sum is 6.5; yesterday's 10.0 and the 100.0
        // of the reset stay out.
        assertEquals(6.5, calculator.getPeriodTotal(statistic(StatisticType.DAY, StatisticCalculationType.SUM, amount), 0), 1e-9);
        assertEquals(4.0, calculator.getPeriodTotal(statistic(StatisticType.DAY, StatisticCalculationType.MAX, amount), 0), 1e-9);
        assertEquals(2.5, calculator.getPeriodTotal(statistic(StatisticType.DAY, StatisticCalculationType.MIN, amount), 0), 1e-9);
        // the day's newest value
        assertEquals(2.5, calculator.getPeriodTotal(statistic(StatisticType.DAY, StatisticCalculationType.LAST, amount), 0), 1e-9);
        // Period index 1 counts one day back, the day that dayOffset -1 wrote, and its only amount
        // is 10.0.
        assertEquals(10.0, calculator.getPeriodTotal(statistic(StatisticType.DAY, StatisticCalculationType.SUM, amount), 1), 1e-9);
        // the last day and today
        Statistic2 lastDays = statistic(StatisticType.LAST_DAYS, StatisticCalculationType.MAX, amount);
        lastDays.extension.addParameter(ParameterKey.DAYS, "1", true);
        // 14.0 is today's maximum 4.0 plus yesterday's 10.0; the largest single amount, 10.0,
        // would fail this check.
        assertEquals(14.0, calculator.getPeriodTotal(lastDays, 0), 1e-9);
        // only NUMBER groups are counted
        assertEquals(0.0, calculator.getPeriodTotal(statistic(StatisticType.DAY, StatisticCalculationType.SUM, note), 0), 1e-9);
    }
}
