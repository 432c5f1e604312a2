/*
 * Evaluates arithmetic formulas and if-conditions written as ordered lists of ExpressionOperand
 * tokens, reading group and variable values from TextCache for the expression held in context.
 * buildTree and buildConditionTree sort the tokens by order number, strip enclosing brackets and
 * split recursively at the last operator outside brackets into ExpressionNode trees. _evaluateNode
 * turns an arithmetic tree into a double, and evaluateCondition turns a condition tree into a
 * boolean. Date tokens resolve up to two date sources through resolveDateSource and
 * applyDateSource and yield epoch milliseconds, calendar fields or differences. While context is
 * null, groups resolve to nothing and variables to their stored defaults.
 */
package com.eldebex.smsparser3.util;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.eldebex.smsparser.api.types.ValueType;
import com.eldebex.smsparser3.model2.Expression;
import com.eldebex.smsparser3.model2.ExpressionOperand;
import com.eldebex.smsparser3.model2.Group2;
import com.eldebex.smsparser3.model2.GroupHistory;
import com.eldebex.smsparser3.model2.Parameter;
import com.eldebex.smsparser3.model2.Variable2;
import com.eldebex.smsparser3.model2.VariableHistory;
import com.eldebex.smsparser3.sort.OrderNumberComparator;
import com.eldebex.smsparser3.database.DatabaseManager;
import com.eldebex.smsparser3.model.type.DateDiffType;
import com.eldebex.smsparser3.model.type.ParameterKey;
import com.eldebex.smsparser3.model.type.ScriptToken;
import com.eldebex.smsparser3.model.type.ValueSource;
import com.eldebex.smsparser3.tree.ExpressionNode;
import com.eldebex.smsparser3.views.DateSourceView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Iterator;

public final class FormulaEvaluator {
    /**
     * Its uuid keys every TextCache lookup in findGroup and findVariable and is read on each
     * lookup, so it has to point at the right expression before evaluate or evaluateCondition
     * runs.
     */
    Expression context;

    /**
     * Returns the first cached GroupHistory for the context whose groupId matches, or null when
     * there is no context or no match; callers read null as 0, as no date change, or as no text.
     */
    private GroupHistory findGroup(String groupId) {
        if (context != null) {
            for (GroupHistory gh : TextCache.getInstance().getItems(context.getUuid())) {
                if (gh.groupId.equals(groupId)) {
                    return gh;
                }
            }
        }
        return null;
    }

    /**
     * Reads the date source of a date operand from its extension parameters; index 0 selects the
     * *_1 keys and any other index selects the *_2 keys. The mode parameter stores a ValueSource
     * ordinal, so a stored "2" becomes ValueSource.values()[2]; a missing parameter or extension
     * gives UNSPECIFIED. A non-numeric or out-of-range ordinal throws instead of defaulting.
     */
    public static DateSourceView.DateSelection resolveDateSource(ExpressionOperand item, int index) {
        DateSourceView.DateSelection _dateSelection = new DateSourceView.DateSelection();
        Parameter parameter1 = null;
        if (item.extension != null) {
            if (index == 0) {
                parameter1 = item.extension.getParameter(ParameterKey.DATE_SOURCE_TYPE_1);
            } else {
                parameter1 = item.extension.getParameter(ParameterKey.DATE_SOURCE_TYPE_2);
            }
        }
        if (parameter1 != null) {
            _dateSelection.mode = ValueSource.values()[Integer.parseInt(parameter1.value)];
        } else {
            _dateSelection.mode = ValueSource.UNSPECIFIED;
        }
        // Only these three modes name an entity; the id is kept as a string for findGroup,
        // findVariable and the DatabaseManager lookups in applyDateSource.
        if (_dateSelection.mode == ValueSource.DATE_GROUP || _dateSelection.mode == ValueSource.GROUP_VALUE || _dateSelection.mode == ValueSource.VARIABLE_VALUE) {
            parameter1 = null;
            if (item.extension != null) {
                if (index == 0) {
                    parameter1 = item.extension.getParameter(ParameterKey.ID_ENTITY_1);
                } else {
                    parameter1 = item.extension.getParameter(ParameterKey.ID_ENTITY_2);
                }
            }
            if (parameter1 != null) {
                _dateSelection.value = parameter1.value;
            }
        } else if (_dateSelection.mode == ValueSource.CUSTOM) {
            parameter1 = null;
            if (item.extension != null) {
                if (index == 0) {
                    parameter1 = item.extension.getParameter(ParameterKey.DATE_1);
                } else {
                    parameter1 = item.extension.getParameter(ParameterKey.DATE_2);
                }
            }
            if (parameter1 != null) {
                Calendar parameterValue = Calendar.getInstance();
                // The stored value is epoch milliseconds; Long.parseLong throws on anything else
                // and the exception reaches the caller.
                parameterValue.setTimeInMillis(Long.parseLong(parameter1.value));
                _dateSelection.date = parameterValue;
            }
        }
        return _dateSelection;
    }

    /**
     * Returns the operands that follow op in list order, matched by identity rather than equals;
     * op itself is excluded. With items [a, >, b] and op the > token, the result is [b]; when op
     * is absent or null the result is empty.
     */
    private static ArrayList<ExpressionOperand> itemsAfter(ArrayList<ExpressionOperand> items, ExpressionOperand op) {
        ArrayList<ExpressionOperand> _items = new ArrayList<>();
        boolean started = false;
        for (ExpressionOperand o : items) {
            if (started) {
                _items.add(o);
            }
            // The flag is set after the add check, which keeps op out of the result.
            if (o == op) {
                started = true;
            }
        }
        return _items;
    }

    /**
     * Computes the value of a tree from buildTree: leaves read numbers, group and variable values,
     * or dates as epoch milliseconds, and operator nodes recurse into node.parent for the left
     * operand and node.next for the right. A null node, a node without an item, or a token type
     * not handled here yields 0. Division follows double arithmetic, so a zero divisor gives
     * infinity or NaN instead of throwing.
     */
    private double _evaluateNode(ExpressionNode node, ExpressionNode _parent) {
        if (node != null) {
            if (node.item == null) {
                return 0.0d;
            }
            switch (node.item.getType()) {
                case NUMBER:
                    return NumberFormatter.parseDoubleOrNull(node.item.value);
                case GROUP:
                    // A group with no cached history for the context counts as 0.
                    GroupHistory variable = findGroup(node.item.entityId);
                    if (variable != null) {
                        return NumberFormatter.parseDoubleOrNull(variable.value);
                    }
                    return 0.0d;
                case DATE_TIME_GROUP:
                    GroupHistory g = findGroup(node.item.entityId);
                    // The value is the date held by the group's parserHistory, not the group's own
                    // value.
                    if (g != null && g.parserHistory != null) {
                        return (double) g.parserHistory.date.getTime();
                    }
                    return 0.0d;
                case DATE_TODAY:
                    // Start of the current day in the default time zone, as epoch milliseconds.
                    Calendar calendar1 = Calendar.getInstance();
                    calendar1.set(Calendar.HOUR_OF_DAY, 0);
                    calendar1.set(Calendar.MINUTE, 0);
                    calendar1.set(Calendar.SECOND, 0);
                    calendar1.set(Calendar.MILLISECOND, 0);
                    return (double) calendar1.getTimeInMillis();
                case DATE_TIME_NOW:
                    return (double) Calendar.getInstance().getTimeInMillis();
                case DATE_TIME_ADD: {
                    ExpressionOperand item = node.item;
                    // The start date comes from source 0; an UNSPECIFIED source leaves the fresh
                    // Calendar at the current time. The result is reassigned because the CUSTOM
                    // mode hands back a different Calendar object.
                    DateSourceView.DateSelection date1 = resolveDateSource(item, 0);
                    Calendar calendar = Calendar.getInstance();
                    calendar = applyDateSource(calendar, date1);
                    Parameter offsetParameter = item.extension.getParameter(ParameterKey.VALUE);
                    // The offset is a whole number of units, negative to go back; without the
                    // parameter it stays 0 and the date is unchanged.
                    int offset = 0;
                    if (offsetParameter != null) {
                        offset = Integer.parseInt(offsetParameter.value);
                    }
                    Parameter diffTypeParameter = item.extension.getParameter(ParameterKey.DATE_DIFF_TYPE);
                    if (diffTypeParameter != null) {
                        DateDiffType dateDiffType = DateDiffType.values()[Integer.parseInt(diffTypeParameter.value)];
                        // The numeric fields are Calendar constants: 1 YEAR, 2 MONTH, 3
                        // WEEK_OF_YEAR, 5 DAY_OF_MONTH, 11 HOUR_OF_DAY, 12 MINUTE, 13 SECOND.
                        // Calendar.add carries into larger fields and clamps smaller ones, so
                        // adding 1 MONTH to 31 January gives the last day of February.
                        switch (dateDiffType) {
                            case YEAR:
                                calendar.add(1, offset);
                                break;
                            case MONTH:
                                calendar.add(2, offset);
                                break;
                            case WEEK:
                                calendar.add(3, offset);
                                break;
                            case DAY:
                                calendar.add(5, offset);
                                break;
                            case HOUR:
                                calendar.add(11, offset);
                                break;
                            case MINUTE:
                                calendar.add(12, offset);
                                break;
                            case SECOND:
                                calendar.add(13, offset);
                                break;
                        }
                    }
                    // Without a DATE_DIFF_TYPE parameter the start date is returned as it was
                    // resolved.
                    return (double) calendar.getTimeInMillis();
                }
                case DATE_TIME_GET_NUMBER: {
                    ExpressionOperand item = node.item;
                    // Extracts one calendar field of source date 0 as a number; with no
                    // DATE_DIFF_TYPE the result is 0.
                    DateSourceView.DateSelection date1 = resolveDateSource(item, 0);
                    Calendar calendar = Calendar.getInstance();
                    calendar = applyDateSource(calendar, date1);
                    Parameter diffTypeParameter = item.extension.getParameter(ParameterKey.DATE_DIFF_TYPE);
                    if (diffTypeParameter != null) {
                        DateDiffType dateDiffType = DateDiffType.values()[Integer.parseInt(diffTypeParameter.value)];
                        switch (dateDiffType) {
                            case YEAR:
                                return (double) calendar.get(1);
                            case MONTH:
                                // Calendar.MONTH counts from 0, so adding 1 makes March read as 3.
                                return (double) (calendar.get(2) + 1);
                            case WEEK:
                                // WEEK_OF_YEAR already starts at 1.
                                return (double) calendar.get(3);
                            case DAY:
                                return (double) calendar.get(5);
                            case HOUR:
                                return (double) calendar.get(11);
                            case MINUTE:
                                return (double) calendar.get(12);
                            case SECOND:
                                return (double) calendar.get(13);
                            default:
                                return 0.0d;
                        }
                    }
                    return 0.0d;
                }
                case DATE_TIME_DIFF: {
                    ExpressionOperand item = node.item;
                    // Both sources are resolved and each defaults to now when unspecified, so a
                    // missing second source measures between the first date and the current
                    // moment.
                    DateSourceView.DateSelection date1 = resolveDateSource(item, 0);
                    DateSourceView.DateSelection date2 = resolveDateSource(item, 1);
                    Calendar startCalendar = Calendar.getInstance();
                    Calendar endCalendar = Calendar.getInstance();
                    startCalendar = applyDateSource(startCalendar, date1);
                    endCalendar = applyDateSource(endCalendar, date2);
                    Parameter diffTypeParameter = item.extension.getParameter(ParameterKey.DATE_DIFF_TYPE);
                    // Without DATE_DIFF_TYPE the result is 0 even though both dates were built.
                    if (diffTypeParameter == null) {
                        return 0.0d;
                    }
                    DateDiffType dateDiffType = DateDiffType.values()[Integer.parseInt(diffTypeParameter.value)];
                    // Each unit maps to its own DateUtils method, always called with the start
                    // date first and the end date second.
                    switch (dateDiffType) {
                        case YEAR:
                            DateUtils.getInstance();
                            return (double) DateUtils.yearsBetween(startCalendar, endCalendar);
                        case MONTH:
                            DateUtils.getInstance();
                            return (double) DateUtils.monthsBetween(startCalendar, endCalendar);
                        case WEEK:
                            DateUtils.getInstance();
                            return (double) DateUtils.weeksBetween(startCalendar, endCalendar);
                        case DAY:
                            DateUtils.getInstance();
                            return (double) DateUtils.daysBetween(startCalendar, endCalendar);
                        case HOUR:
                            DateUtils.getInstance();
                            return (double) DateUtils.hoursBetween(startCalendar, endCalendar);
                        case MINUTE:
                            DateUtils.getInstance();
                            return (double) DateUtils.minutesBetween(startCalendar, endCalendar);
                        case SECOND:
                            DateUtils.getInstance();
                            return (double) DateUtils.secondsBetween(startCalendar, endCalendar);
                        default:
                            return 0.0d;
                    }
                }
                case VARIABLE:
                    // findVariable falls back to the variable's stored default when nothing is
                    // cached, so an uncached variable evaluates to its default rather than 0.
                    VariableHistory variable2 = findVariable(node.item.entityId);
                    if (variable2 != null) {
                        return NumberFormatter.parseDoubleOrNull(variable2.value);
                    }
                    return 0.0d;
                // node.parent is the left operand subtree and node.next the right one; buildTree
                // groups from the left, so a - b - c is MINUS(MINUS(a, b), c).
                case PLUS:
                    return _evaluateNode(node.parent, node) + _evaluateNode(node.next, node);
                case MINUS:
                    return _evaluateNode(node.parent, node) - _evaluateNode(node.next, node);
                case MULTIPLY:
                    return _evaluateNode(node.parent, node) * _evaluateNode(node.next, node);
                case DIVIDE:
                    return _evaluateNode(node.parent, node) / _evaluateNode(node.next, node);
            }
        }
        return 0.0d;
    }

    /**
     * True only for PLUS and MINUS; buildTree and hasTopLevelArithmetic use it to give these the
     * lowest precedence.
     */
    private static boolean isAddOrSubtract(ExpressionOperand item) {
        return item.getType() == ScriptToken.PLUS || item.getType() == ScriptToken.MINUS;
    }

    /**
     * Moves the given Calendar to the date a selection points at and returns the Calendar to use,
     * which for CUSTOM is selection.date rather than the argument, so callers must take the return
     * value. UNSPECIFIED and any mode without a case leave the argument as it was, which callers
     * create at the current time. Any exception is printed and swallowed, and the Calendar comes
     * back in whatever state it had reached.
     */
    private Calendar applyDateSource(Calendar _calendar, DateSourceView.DateSelection selection) {
        Calendar calendar = _calendar;
        try {
            Group2 _group;
            switch (selection.mode) {
                case DATE_GROUP:
                    GroupHistory g = findGroup(selection.value);
                    // A missing history or parserHistory leaves the date unchanged rather than
                    // failing.
                    if (!(g == null || g.parserHistory == null)) {
                        calendar.setTime(g.parserHistory.date);
                    }
                    break;
                case GROUP_VALUE:
                    GroupHistory g2 = findGroup(selection.value);
                    if (g2 != null) {
                        // The stored group definition decides whether the cached value is a
                        // timestamp; a group of any other type leaves the date unchanged.
                        _group = DatabaseManager.getInstance().findGroup(selection.value);
                        if (_group != null && _group.getType() == ValueType.DATETIME) {
                            long time = 0;
                            try {
                                // A value that is not a long leaves time at 0, which moves the
                                // date to the epoch instead of keeping the current one.
                                time = Long.parseLong(g2.value);
                            } catch (Exception e) {
                            }
                            calendar.setTimeInMillis(time);
                            break;
                        }
                    }
                    break;
                case VARIABLE_VALUE:
                    VariableHistory v = findVariable(selection.value);
                    if (v != null) {
                        // Because findVariable falls back to the stored default, a DATETIME
                        // variable with no cached value uses its default as the timestamp.
                        Variable2 _variable = DatabaseManager.getInstance().findVariable(selection.value);
                        if (_variable != null && _variable.getType() == ValueType.DATETIME) {
                            long time2 = 0;
                            try {
                                time2 = Long.parseLong(v.value);
                            } catch (Exception e2) {
                            }
                            calendar.setTimeInMillis(time2);
                            break;
                        }
                    }
                    break;
                case CUSTOM:
                    // The argument is dropped; the selection's own Calendar is returned and later
                    // changed in place by DATE_TIME_ADD.
                    calendar = selection.date;
                    break;
            }
        } catch (Exception ex) {
            ThrowableExtension.printStackTrace(ex);
        }
        return calendar;
    }

    /**
     * An operand whose uuid matches an existing one replaces it, and the replacing item keeps
     * the orderNumber it already carries. Otherwise the item is appended with the next order
     * number: with 3 operands it gets 4, which assumes the numbers run from 1 to n.
     */
    public static void addOrReplaceItem(Expression expression, ExpressionOperand item) {
        // A null operand list is created on first use, so a fresh Expression can take items
        // directly.
        if (expression.operands == null) {
            expression.operands = new ArrayList<>();
        }
        int index = -1;
        for (ExpressionOperand _item : expression.operands) {
            if (_item.getUuid().equals(item.getUuid())) {
                // The old order number only marks that a match was found; it is not copied onto
                // item.
                index = _item.orderNumber;
                // Removing inside the for-each is sound only because of the break right after it;
                // iterating on would throw ConcurrentModificationException.
                expression.operands.remove(_item);
                break;
            }
        }
        if (index < 0) {
            item.orderNumber = expression.operands.size() + 1;
        }
        item.expression = expression;
        // The item always goes to the end of the list, so list order need not follow orderNumber;
        // the readers in this class sort with OrderNumberComparator before use.
        expression.operands.add(item);
    }

    /**
     * Returns the cached VariableHistory for the context from the TextCache summaries, matched on
     * variableId. When there is no context or no match it builds a new VariableHistory holding the
     * stored variable's defaultValue, which requires DatabaseManager to know the id; so the result
     * is never null.
     */
    private VariableHistory findVariable(String variableId) {
        VariableHistory variable = null;
        if (context != null) {
            Iterator it = TextCache.getInstance().getSummaries(context.getUuid()).iterator();
            while (it.hasNext()) {
                VariableHistory _variable = (VariableHistory) it.next();
                if (_variable.variableId.equals(variableId)) {
                    variable = _variable;
                    break;
                }
            }
        }
        if (variable == null) {
            variable = new VariableHistory();
            variable.variableId = variableId;
            variable.value = DatabaseManager.getInstance().findVariable(variableId).defaultValue;
        }
        return variable;
    }

    /**
     * Checks running counts of if-block tokens rather than matching each token to its IF. IF,
     * IF_END and ELSE are counted; an ELSE_IF fails the list when no IF came before it or when
     * every IF seen so far is already closed. Example: IF, ELSE, ELSE, IF_END fails at the second
     * ELSE since 2 > 1; IF, IF_END, ELSE_IF fails at ELSE_IF since 1 == 1.
     */
    public static boolean isIfBlockValid(ArrayList<ExpressionOperand> items) {
        int qty = 0;
        int endQty = 0;
        int otherQty = 0;
        int i = 0;
        while (i < items.size()) {
            ScriptToken type = ((ExpressionOperand) items.get(i)).getType();
            int i2 = 0;
            switch (type) {
                case IF:
                    qty++;
                    break;
                case IF_END:
                    endQty++;
                    break;
                case ELSE:
                    otherQty++;
                    break;
                case ELSE_IF:
                    if (qty == 0) {
                        return false;
                    }
                    if (qty == endQty) {
                        return false;
                    }
                    break;
            }
            // The ELSE check runs after every token, including tokens of other types, so the list
            // is rejected at the first point where ELSE outnumbers IF.
            if (otherQty <= qty) {
                i2 = 1;
            }
            if (i2 == 0) {
                return false;
            }
            i++;
        }
        // At the end IF and IF_END counts must match; an empty list passes, as 0 <= 0 and 0 == 0.
        return otherQty <= qty && qty == endQty;
    }

    /**
     * Builds the text of one condition side for the string comparisons in evaluateCondition,
     * sorting the operands in place by order number and concatenating them. NUMBER and TEXT add
     * their raw value, groups and variables add their value, and all other tokens, such as
     * operators and brackets, add nothing. Example: TEXT "ab", PLUS, NUMBER "3" gives "ab3".
     */
    private String toText(ArrayList<ExpressionOperand> _items) {
        StringBuilder stringBuilder = new StringBuilder();
        Collections.sort(_items, new OrderNumberComparator());
        Iterator it = _items.iterator();
        while (true) {
            if (!it.hasNext()) {
                break;
            }
            ExpressionOperand o = (ExpressionOperand) it.next();
            VariableHistory _variable;
            Variable2 variable2;
            // A group without cached history adds nothing; otherwise its stored definition, which
            // must exist since it is dereferenced, decides between the plain value and a formatted
            // DATETIME.
            if (o.getType() == ScriptToken.GROUP) {
                GroupHistory g = findGroup(o.entityId);
                if (g == null) {
                    continue;
                } else {
                    Group2 _group = DatabaseManager.getInstance().findGroup(o.entityId);
                    if (_group.getType() != ValueType.DATETIME) {
                        stringBuilder.append(g.value);
                    } else {
                        long time = 0;
                        try {
                            // An unparsable timestamp leaves time at 0, so the epoch is formatted
                            // with the group's dateTimeFormat.
                            time = Long.parseLong(g.value);
                        } catch (Exception e) {
                        }
                        DateUtils.getInstance();
                        stringBuilder.append(DateUtils.formatTimestamp(time, _group.dateTimeFormat));
                    }
                }
            } else if (o.getType() == ScriptToken.VARIABLE) {
                // findVariable always returns a value, so an uncached variable prints its stored
                // default.
                _variable = findVariable(o.entityId);
                if (_variable == null) {
                    continue;
                } else {
                    variable2 = DatabaseManager.getInstance().findVariable(o.entityId);
                    if (variable2.getType() != ValueType.DATETIME) {
                        stringBuilder.append(_variable.value);
                    } else {
                        long time2 = 0;
                        try {
                            time2 = Long.parseLong(_variable.value);
                        } catch (Exception e2) {
                        }
                        DateUtils.getInstance();
                        stringBuilder.append(DateUtils.formatTimestamp(time2, variable2.dateTimeFormat));
                    }
                }
            } else {
                // Among the remaining token types only NUMBER and TEXT carry printable values.
                if (!(o.getType() == ScriptToken.NUMBER || o.getType() == ScriptToken.TEXT)) {
                    continue;
                } else {
                    stringBuilder.append(o.value);
                }
            }
        }
        return stringBuilder.toString();
    }

    // Splits at the last top-level operator: +/- if present at top level, otherwise any arithmetic operator
    private ExpressionNode buildTree(ArrayList<ExpressionOperand> _items) {
        // Sorting happens in place, so the caller's list is reordered by order number as a side
        // effect.
        Collections.sort(_items, new OrderNumberComparator());
        ExpressionNode _node = new ExpressionNode();
        int i;
        // unwrapBrackets may return a new list and the walk below must use it; otherwise (a + b)
        // would offer no operator outside brackets.
        _items = unwrapBrackets(_items);
        // An empty list yields a null tree, which _evaluateNode turns into 0.
        if (_items == null || _items.size() == 0) {
            return null;
        }
        // A single token becomes a leaf whose type decides its value in _evaluateNode.
        if (_items.size() == 1) {
            _node.item = (ExpressionOperand) _items.get(0);
            return _node;
        }
        ArrayList<ExpressionOperand> leftItems = new ArrayList<>();
        ArrayList<ExpressionOperand> rightItems = new ArrayList<>();
        // When + or - exists outside brackets, * and / are never chosen at this level, which makes
        // them bind tighter: a + b * c splits at + into [a] and [b, *, c].
        boolean _hasAddOrSubtract = hasTopLevelArithmetic(_items);
        int leftBracketQty = 0;
        int rightBracketQty = 0;
        // The walk runs from the end, so the split point is the last operator found while the
        // opened and closed brackets balance: a - b + c reads (a - b) + c and a / b / c reads
        // (a / b) / c. Bracket tokens stay in their side, which splits them in its turn: a * (b +
        // c) * d splits at the second * into [a, *, (, b, +, c, )] and [d].
        i = _items.size() - 1;
        while (i >= 0) {
            ExpressionOperand o = (ExpressionOperand) _items.get(i);
            // Walking backward, a closing bracket is counted before the operators inside it, so
            // those operators see more closing than opening brackets and are passed over.
            if (o.getType() == ScriptToken.BRACKET_LEFT) {
                leftBracketQty++;
            }
            if (o.getType() == ScriptToken.BRACKET_RIGHT) {
                rightBracketQty++;
            }
            if (_node.item == null && ((_hasAddOrSubtract && isAddOrSubtract(o)) || (!_hasAddOrSubtract && (o.getType() == ScriptToken.MULTIPLY || o.getType() == ScriptToken.DIVIDE || o.getType() == ScriptToken.PLUS || o.getType() == ScriptToken.MINUS))) && leftBracketQty == rightBracketQty) {
                _node.item = o;
            } else if (_node.item == null) {
                rightItems.add(0, o);
            } else {
                leftItems.add(0, o);
            }
            i--;
        }
        // Subtrees are built only when both sides hold tokens. If no operator qualified, every
        // token went to rightItems and item stays null, so _evaluateNode returns 0 for the node.
        if (leftItems.size() > 0 && rightItems.size() > 0) {
            _node.parent = buildTree(leftItems);
            _node.next = buildTree(rightItems);
        }
        return _node;
    }

    /**
     * Drops brackets that enclose the whole list, as in (a + b), so that what they hold is split
     * as usual. (a) * (b) is not enclosed whole and comes back as it is.
     */
    private static ArrayList<ExpressionOperand> unwrapBrackets(ArrayList<ExpressionOperand> items) {
        // Repeats so nested enclosing pairs come off one at a time: ((a + b)) becomes (a + b) and
        // then a + b.
        while (items.size() > 1 && items.get(0).getType() == ScriptToken.BRACKET_LEFT && items.get(items.size() - 1).getType() == ScriptToken.BRACKET_RIGHT) {
            int depth = 0;
            // The count stops before the final token, so the closing bracket at the end never
            // brings depth back to 0 itself.
            for (int i = 0; i < items.size() - 1; i++) {
                if (items.get(i).getType() == ScriptToken.BRACKET_LEFT) {
                    depth++;
                }
                if (items.get(i).getType() == ScriptToken.BRACKET_RIGHT) {
                    depth--;
                }
                // The first bracket closes before the last token.
                if (depth == 0) {
                    return items;
                }
            }
            // The copy drops the enclosing pair, and the loop checks the shorter list again.
            items = new ArrayList<>(items.subList(1, items.size() - 1));
        }
        return items;
    }

    /**
     * Returns true once a + or - is met where the opening and closing brackets counted so far are
     * equal, that is outside any bracket. a * b gives false, (a + b) * c gives false, a * b + c
     * gives true.
     */
    private static boolean hasTopLevelArithmetic(ArrayList<ExpressionOperand> items) {
        int leftQty = 0;
        int rightQty = 0;
        for (int i = 0; i < items.size(); i++) {
            ExpressionOperand o = (ExpressionOperand) items.get(i);
            if (o.getType() == ScriptToken.BRACKET_LEFT) {
                leftQty++;
            }
            if (o.getType() == ScriptToken.BRACKET_RIGHT) {
                rightQty++;
            }
            if (leftQty == rightQty && isAddOrSubtract(o)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Uses the same bracket counting but looks for IF_AND or IF_OR: a bracketed (x IF_AND y) gives
     * false, while x IF_AND (y) gives true.
     */
    private static boolean hasTopLevelLogic(ArrayList<ExpressionOperand> items) {
        int leftQty = 0;
        int rightQty = 0;
        for (int i = 0; i < items.size(); i++) {
            ExpressionOperand o = (ExpressionOperand) items.get(i);
            if (o.getType() == ScriptToken.BRACKET_LEFT) {
                leftQty++;
            }
            if (o.getType() == ScriptToken.BRACKET_RIGHT) {
                rightQty++;
            }
            if (leftQty == rightQty) {
                switch (o.getType()) {
                    case IF_AND:
                    case IF_OR:
                        return true;
                }
            }
        }
        return false;
    }

    /**
     * Builds the arithmetic tree and evaluates it in one step; the list is sorted in place and an
     * empty list yields 0.
     */
    public final double evaluate(ArrayList<ExpressionOperand> items) {
        return _evaluateNode(buildTree(items), null);
    }

    /**
     * Gathers, without duplicates, the group ids that date operands use as a source, walking
     * nested expressions. Ids count only when the source mode is GROUP_VALUE or DATE_GROUP. Plain
     * GROUP operands are not gathered here; collectIdsByType with ScriptToken.GROUP picks those
     * up.
     */
    public final void collectGroupIds(Expression expression, ArrayList<String> groupIds) {
        if (expression.operands != null) {
            Iterator it = expression.operands.iterator();
            while (it.hasNext()) {
                ExpressionOperand expr = (ExpressionOperand) it.next();
                if (expr.getType() == ScriptToken.DATE_TIME_DIFF || expr.getType() == ScriptToken.DATE_TIME_ADD) {
                    DateSourceView.DateSelection dateSelection = resolveDateSource(expr, 0);
                    if ((dateSelection.mode == ValueSource.GROUP_VALUE || dateSelection.mode == ValueSource.DATE_GROUP) && !groupIds.contains(dateSelection.value)) {
                        groupIds.add(dateSelection.value);
                    }
                    // The second source is read for DATE_TIME_ADD too, although evaluation of that
                    // type uses only the first.
                    dateSelection = resolveDateSource(expr, 1);
                    if ((dateSelection.mode == ValueSource.GROUP_VALUE || dateSelection.mode == ValueSource.DATE_GROUP) && !groupIds.contains(dateSelection.value)) {
                        groupIds.add(dateSelection.value);
                    }
                } else if (!(expr.extension == null || expr.extension.expression == null)) {
                    collectGroupIds(expr.extension.expression, groupIds);
                }
            }
        }
    }

    /**
     * Adds each distinct entityId of operands of the given type and searches the nested
     * expressions of other operands; a matching operand's own nested expression is not searched.
     */
    public final void collectIdsByType(Expression expression, ArrayList<String> ids, ScriptToken type) {
        if (expression.operands != null) {
            Iterator it = expression.operands.iterator();
            while (it.hasNext()) {
                ExpressionOperand expr = (ExpressionOperand) it.next();
                if (expr.getType() == type) {
                    if (!ids.contains(expr.entityId)) {
                        ids.add(expr.entityId);
                    }
                } else if (!(expr.extension == null || expr.extension.expression == null)) {
                    collectIdsByType(expr.extension.expression, ids, type);
                }
            }
        }
    }

    /**
     * Evaluates a tree from buildConditionTree. A leaf's children are split at the first
     * comparison operator; numeric comparisons run evaluate on each side and text comparisons
     * compare the toText strings. Nodes with an item combine their subtrees with IF_AND or IF_OR.
     * A null node, a leaf with no comparison, or any other item type yields false.
     */
    final boolean evaluateCondition(ExpressionNode _node) {
        if (_node != null) {
            if (_node.item == null) {
                if (_node.children != null) {
                    ExpressionOperand ifItem = null;
                    ArrayList<ExpressionOperand> items = _node.children;
                    Collections.sort(items, new OrderNumberComparator());
                    // The first comparison operator splits the condition into its two sides
                    for (int i = 0; i < items.size(); i++) {
                        ScriptToken type = ((ExpressionOperand) items.get(i)).getType();
                        if (type == ScriptToken.IF_EQUAL || ((ExpressionOperand) items.get(i)).getType() == ScriptToken.IF_NOT_EQUAL || ((ExpressionOperand) items.get(i)).getType() == ScriptToken.IF_GREATER || ((ExpressionOperand) items.get(i)).getType() == ScriptToken.IF_LESS || ((ExpressionOperand) items.get(i)).getType() == ScriptToken.IF_GREATER_OR_EQUAL || ((ExpressionOperand) items.get(i)).getType() == ScriptToken.IF_LESS_OR_EQUAL || ((ExpressionOperand) items.get(i)).getType() == ScriptToken.IF_COINCIDES || ((ExpressionOperand) items.get(i)).getType() == ScriptToken.IF_NOT_COINCIDES || ((ExpressionOperand) items.get(i)).getType() == ScriptToken.IF_CONTAINS || ((ExpressionOperand) items.get(i)).getType() == ScriptToken.IF_NOT_CONTAINS || ((ExpressionOperand) items.get(i)).getType() == ScriptToken.IF_STARTS_WITH || ((ExpressionOperand) items.get(i)).getType() == ScriptToken.IF_ENDS_WITH) {
                            ifItem = (ExpressionOperand) items.get(i);
                            break;
                        }
                    }
                    // Tokens before the comparison form the left side: for VARIABLE v, IF_GREATER,
                    // NUMBER 5, items1 is [v] and items2 is [5].
                    ArrayList<ExpressionOperand> items1 = new ArrayList<>();
                    Iterator it = items.iterator();
                    while (true) {
                        if (!it.hasNext()) {
                            break;
                        }
                        ExpressionOperand o = (ExpressionOperand) it.next();
                        if (o == ifItem) {
                            break;
                        } else {
                            items1.add(o);
                        }
                    }
                    ArrayList<ExpressionOperand> items2 = itemsAfter(items, ifItem);
                    // Without a comparison operator items1 holds every token and items2 is empty,
                    // and the method falls through to false.
                    if (ifItem != null) {
                        switch (ifItem.getType()) {
                            case IF_EQUAL:
                                // Equality is exact on doubles, so a side that evaluates to NaN
                                // never compares equal.
                                return evaluate(items1) == evaluate(items2);
                            case IF_NOT_EQUAL:
                                return evaluate(items1) != evaluate(items2);
                            case IF_GREATER:
                                return evaluate(items1) > evaluate(items2);
                            case IF_LESS:
                                return evaluate(items1) < evaluate(items2);
                            case IF_GREATER_OR_EQUAL:
                                return evaluate(items1) >= evaluate(items2);
                            case IF_LESS_OR_EQUAL:
                                return evaluate(items1) <= evaluate(items2);
                            case IF_COINCIDES:
                                // Text comparisons are case-sensitive, as String.equals, contains,
                                // startsWith and endsWith are; an empty right side satisfies
                                // contains, startsWith and endsWith.
                                return toText(items1).equals(toText(items2));
                            case IF_NOT_COINCIDES:
                                return !toText(items1).equals(toText(items2));
                            case IF_CONTAINS:
                                return toText(items1).contains(toText(items2));
                            case IF_NOT_CONTAINS:
                                return !toText(items1).contains(toText(items2));
                            case IF_STARTS_WITH:
                                return toText(items1).startsWith(toText(items2));
                            case IF_ENDS_WITH:
                                return toText(items1).endsWith(toText(items2));
                        }
                    }
                }
            } else {
                switch (_node.item.getType()) {
                    case IF_AND:
                        // Short-circuits: a false left subtree skips the right one.
                        return evaluateCondition(_node.parent) && evaluateCondition(_node.next);
                    case IF_OR:
                        // A true left subtree returns true without evaluating the right one.
                        return !evaluateCondition(_node.parent) ? evaluateCondition(_node.next) : true;
                }
            }
        }
        return false;
    }

    /**
     * Splits at the last IF_AND or IF_OR outside brackets and recurses on both sides, so that
     * conditions group from the left. Without one, the whole list becomes a leaf's children. The
     * caller's list is sorted in place. An empty list gives null, which evaluateCondition reads as
     * false.
     */
    final ExpressionNode buildConditionTree(ArrayList<ExpressionOperand> _items) {
        // Sorting happens in place, as in buildTree.
        Collections.sort(_items, new OrderNumberComparator());
        ExpressionNode _node = new ExpressionNode();
        _items = unwrapBrackets(_items);
        // unwrapBrackets never returns null, so only the empty case needs a check.
        if (_items.size() == 0) {
            return null;
        }
        if (_items.size() == 1) {
            // A single token becomes a leaf holding it as children; evaluateCondition finds no
            // comparison there and yields false.
            _node.children = _items;
            return _node;
        }
        ArrayList<ExpressionOperand> leftItems = new ArrayList<>();
        ArrayList<ExpressionOperand> rightItems = new ArrayList<>();
        // Only IF_AND and IF_OR outside brackets split; otherwise the whole list stays one leaf
        // for evaluateCondition.
        if (hasTopLevelLogic(_items)) {
            int leftBracketQty = 0;
            int rightBracketQty = 0;
            // As in buildTree: walked from the end, brackets kept in their side.
            for (int i = _items.size() - 1; i >= 0; i--) {
                boolean z = true;
                ExpressionOperand o = (ExpressionOperand) _items.get(i);
                if (o.getType() == ScriptToken.BRACKET_LEFT) {
                    leftBracketQty++;
                }
                if (o.getType() == ScriptToken.BRACKET_RIGHT) {
                    rightBracketQty++;
                }
                // IF_AND and IF_OR share one precedence, so the last one wins: a IF_AND b IF_OR c
                // reads (a IF_AND b) IF_OR c, and a IF_OR b IF_AND c reads (a IF_OR b) IF_AND c.
                if (!(o.getType() == ScriptToken.IF_AND || o.getType() == ScriptToken.IF_OR)) {
                    z = false;
                }
                if (_node.item == null && z && leftBracketQty == rightBracketQty) {
                    _node.item = o;
                } else if (_node.item == null) {
                    rightItems.add(0, o);
                } else {
                    leftItems.add(0, o);
                }
            }
            // With an empty side the node keeps its IF_AND or IF_OR but has no subtrees, and
            // evaluateCondition on a null subtree gives false.
            if (leftItems.size() > 0 && rightItems.size() > 0) {
                _node.parent = buildConditionTree(leftItems);
                _node.next = buildConditionTree(rightItems);
            }
            return _node;
        }
        _node.children = _items;
        return _node;
    }

    /**
     * Same walk as collectGroupIds, but it keeps source ids whose mode is VARIABLE_VALUE; plain
     * VARIABLE operands are left to collectIdsByType.
     */
    public final void collectVariableIds(Expression expression, ArrayList<String> variableIds) {
        if (expression.operands != null) {
            Iterator it = expression.operands.iterator();
            while (it.hasNext()) {
                ExpressionOperand expr = (ExpressionOperand) it.next();
                if (expr.getType() == ScriptToken.DATE_TIME_DIFF || expr.getType() == ScriptToken.DATE_TIME_ADD) {
                    DateSourceView.DateSelection _dateSelection = resolveDateSource(expr, 0);
                    if (_dateSelection.mode == ValueSource.VARIABLE_VALUE && !variableIds.contains(_dateSelection.value)) {
                        variableIds.add(_dateSelection.value);
                    }
                    _dateSelection = resolveDateSource(expr, 1);
                    if (_dateSelection.mode == ValueSource.VARIABLE_VALUE && !variableIds.contains(_dateSelection.value)) {
                        variableIds.add(_dateSelection.value);
                    }
                } else if (!(expr.extension == null || expr.extension.expression == null)) {
                    collectVariableIds(expr.extension.expression, variableIds);
                }
            }
        }
    }
}
