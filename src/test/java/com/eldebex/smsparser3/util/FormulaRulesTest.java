/*
 * These are unit tests for FormulaEvaluator's arithmetic, date functions and condition trees. The
 * tokens helper turns a string of space-separated symbols into operands: the symbol characters
 * listed in its comment map to ScriptTokens, and anything else becomes a NUMBER holding its text.
 * evaluate feeds those operands to evaluator.evaluate, while holds first builds a condition tree
 * and then evaluates it. date builds a single date-function operand whose Extension holds custom
 * dates as epoch milliseconds. One evaluator instance serves all calls in a test.
 */
package com.eldebex.smsparser3.util;

import com.eldebex.smsparser3.model.type.DateDiffType;
import com.eldebex.smsparser3.model.type.ParameterKey;
import com.eldebex.smsparser3.model.type.ScriptToken;
import com.eldebex.smsparser3.model.type.ValueSource;
import com.eldebex.smsparser3.model2.ExpressionOperand;
import com.eldebex.smsparser3.model2.Extension;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The rules FormulaEvaluator computes variables and conditions by. */
@RunWith(RobolectricTestRunner.class)
public class FormulaRulesTest {
    private final FormulaEvaluator evaluator = new FormulaEvaluator();

    /** Tokens written as in the editor: numbers, + - * / ( ), and = & | for IF_EQUAL, IF_AND, IF_OR. */
    private static ArrayList<ExpressionOperand> tokens(String formula) {
        ArrayList<ExpressionOperand> list = new ArrayList<>();
        // Splitting on single spaces means every token must be separated by exactly one space;
        // "2+3" would become one NUMBER operand with the value "2+3".
        for (String t : formula.split(" ")) {
            ScriptToken type;
            switch (t) {
                case "+": type = ScriptToken.PLUS; break;
                case "-": type = ScriptToken.MINUS; break;
                case "*": type = ScriptToken.MULTIPLY; break;
                case "/": type = ScriptToken.DIVIDE; break;
                case "(": type = ScriptToken.BRACKET_LEFT; break;
                case ")": type = ScriptToken.BRACKET_RIGHT; break;
                case "=": type = ScriptToken.IF_EQUAL; break;
                case "&": type = ScriptToken.IF_AND; break;
                case "|": type = ScriptToken.IF_OR; break;
                // The default branch accepts any other text as a NUMBER value without checking it.
                default: type = ScriptToken.NUMBER;
            }
            list.add(operand(type, t, list.size()));
        }
        return list;
    }

    private static ExpressionOperand operand(ScriptToken type, String value, int position) {
        ExpressionOperand operand = new ExpressionOperand(type);
        operand.value = value;
        // Order numbers start at 1 because the list size is read before adding: the third token
        // gets orderNumber 3.
        operand.orderNumber = position + 1;
        return operand;
    }

    private double evaluate(String formula) {
        return evaluator.evaluate(tokens(formula));
    }

    private boolean holds(String condition) {
        return evaluator.evaluateCondition(evaluator.buildConditionTree(tokens(condition)));
    }

    /** A date function over custom dates, as the date editors store it. */
    private double date(ScriptToken function, DateDiffType unit, String offset, Calendar first, Calendar second) {
        // Position 0 gives the lone date operand orderNumber 1, and its value stays null because
        // everything it needs is in the Extension.
        ExpressionOperand operand = operand(function, null, 0);
        operand.extension = new Extension();
        // Enum ordinals are stored, so reordering DateDiffType or ValueSource would change what
        // these parameters mean.
        operand.extension.addIntParameter(ParameterKey.DATE_DIFF_TYPE, unit.ordinal());
        operand.extension.addIntParameter(ParameterKey.DATE_SOURCE_TYPE_1, ValueSource.CUSTOM.ordinal());
        operand.extension.addParameter(ParameterKey.DATE_1, String.valueOf(first.getTimeInMillis()), true);
        // The second date is set only when one is given; the week and month numbers and
        // DATE_TIME_ADD pass null and rely on the first date alone.
        if (second != null) {
            operand.extension.addIntParameter(ParameterKey.DATE_SOURCE_TYPE_2, ValueSource.CUSTOM.ordinal());
            operand.extension.addParameter(ParameterKey.DATE_2, String.valueOf(second.getTimeInMillis()), true);
        }
        // The offset goes into VALUE as text, for example "10" days for DATE_TIME_ADD.
        if (offset != null) {
            operand.extension.addParameter(ParameterKey.VALUE, offset, true);
        }
        ArrayList<ExpressionOperand> list = new ArrayList<>();
        list.add(operand);
        return evaluator.evaluate(list);
    }

    @Test
    public void formulasKeepPrecedenceBracketsAndLeftToRightOrder() {
        // Multiplication binds first: 3 * 4 = 12, then 2 + 12 = 14. A strict left-to-right reading
        // would give (2 + 3) * 4 = 20.
        assertEquals(14, evaluate("2 + 3 * 4"), 0);
        // Subtraction groups from the left: (10 - 2) - 3 = 5, whereas 10 - (2 - 3) would give 11.
        assertEquals(5, evaluate("10 - 2 - 3"), 0);
        assertEquals(11, evaluate("10 - 2 + 3"), 0);
        // Division also groups from the left: (100 / 10) / 2 = 5, not 100 / (10 / 2) = 20.
        assertEquals(5, evaluate("100 / 10 / 2"), 0);
        assertEquals(8, evaluate("12 / 3 * 2"), 0);
        assertEquals(70, evaluate("2 * ( 3 + 4 ) * 5"), 0);
        assertEquals(5, evaluate("( 2 + 3 )"), 0);
        assertEquals(21, evaluate("( 1 + 2 ) * ( 3 + 4 )"), 0);
        // The inner brackets resolve first: 2 + 3 = 5, then 4 * 5 = 20, then 10 / 20 = 0.5.
        assertEquals(0.5, evaluate("10 / ( 4 * ( 2 + 3 ) )"), 0);
    }

    @Test
    public void dateFunctionsCountAddAndTellTheWeek() {
        Calendar jan3 = new GregorianCalendar(2024, Calendar.JANUARY, 3);
        Calendar jan13 = new GregorianCalendar(2024, Calendar.JANUARY, 13);
        // 3 January 2024 is in the first week of the year
        assertEquals(1, date(ScriptToken.DATE_TIME_GET_NUMBER, DateDiffType.WEEK, null, jan3, null), 0);
        // Month numbers start at 1, so January gives 1 even though Calendar.JANUARY is 0.
        assertEquals(1, date(ScriptToken.DATE_TIME_GET_NUMBER, DateDiffType.MONTH, null, jan3, null), 0);
        assertEquals(10, date(ScriptToken.DATE_TIME_DIFF, DateDiffType.DAY, null, jan3, jan13), 0);
        // DATE_TIME_ADD returns epoch milliseconds, so the result is compared with jan13's
        // millisecond value, which is 10 days after jan3.
        assertEquals(jan13.getTimeInMillis(), date(ScriptToken.DATE_TIME_ADD, DateDiffType.DAY, "10", jan3, null), 0);
    }

    @Test
    public void conditionsGroupAndOrByBracketsAndFromTheLeft() {
        assertTrue(holds("1 = 1"));
        assertFalse(holds("1 = 2"));
        assertTrue(holds("( 1 = 1 )"));
        // Step by step: 1 = 1 is true, the bracket gives (true | false) = true, and the final & 1
        // = 2 makes the whole condition false.
        assertFalse(holds("1 = 1 & ( 1 = 1 | 2 = 3 ) & 1 = 2"));
        assertTrue(holds("1 = 1 & ( 1 = 2 | 2 = 2 )"));
        assertTrue(holds("( 1 = 2 | 1 = 1 ) & 2 = 2"));
        // no precedence between AND and OR: read from the left
        assertTrue(holds("1 = 2 & 1 = 1 | 2 = 2"));
        // Read from the left, (true | true) = true and then & false gives false; if AND bound
        // tighter, the result would be true | false = true.
        assertFalse(holds("1 = 1 | 1 = 1 & 1 = 2"));
    }
}
