/*
 * Codes every script token kind with an int equal to its declaration position, from 0 to 63. The
 * constants cover arithmetic operators and brackets, and operands such as groups, variables,
 * numbers and text. They also cover conditional blocks and comparisons, event triggers, actions,
 * schedules, layout items and date-time operations.
 */
package com.eldebex.smsparser3.model.type;

public enum ScriptToken {

    UNSPECIFIED(0),
    PLUS(1),
    MINUS(2),
    MULTIPLY(3),
    DIVIDE(4),
    BRACKET_LEFT(5),
    BRACKET_RIGHT(6),
    GROUP(7),
    VARIABLE(8),
    NUMBER(9),
    TEXT(10),
    FORMULA(11),
    IF(12),
    ELSE(13),
    IF_END(14),
    IF_EQUAL(15),
    IF_NOT_EQUAL(16),
    IF_GREATER(17),
    IF_LESS(18),
    IF_GREATER_OR_EQUAL(19),
    IF_LESS_OR_EQUAL(20),
    IF_CONTAINS(21),
    IF_NOT_CONTAINS(22),
    IF_COINCIDES(23),
    IF_NOT_COINCIDES(24),
    IF_STARTS_WITH(25),
    IF_ENDS_WITH(26),
    TASK(27),
    PARSER_PARSED(28),
    GROUP_PARSED(29),
    GROUP_VALUE_CHANGED(30),
    VARIABLE_VALUE_CHANGED(31),
    VIBRATE(32),
    PAUSE(33),
    TEMPLATE(34),
    /**
     * IF_OR and IF_AND sit after TEMPLATE, away from the other IF_ comparisons. Their codes 35 and
     * 36 therefore fall outside the comparison range 15 to 26.
     */
    IF_OR(35),
    IF_AND(36),
    ELSE_IF(37),
    SCHEDULE_ONCE(38),
    SCHEDULE_DAILY(39),
    SCHEDULE_WEEKLY(40),
    SCHEDULE_MONTHLY(41),
    SCHEDULE_YEARLY(42),
    SCHEDULE_REPEATED(43),
    ROW(44),
    REPLACE(45),
    DATE_TIME_GROUP(46),
    WIDGET_ITEM(47),
    IMAGE(48),
    SMS_PARAMETER(49),
    STATISTIC(50),
    NEW_LINE(51),
    PHONE_FROM_SMS(52),
    PHONE_FROM_CALLS(53),
    PHONE_FROM_CONTACTS(54),
    PHONE_FROM_GROUP(55),
    LINE_HORIZONTAL(56),
    LINE_VERTICAL(57),
    ALL_GROUPS_PARSED(58),
    DATE_TIME_NOW(59),
    DATE_TODAY(60),
    DATE_TIME_DIFF(61),
    DATE_TIME_ADD(62),
    DATE_TIME_GET_NUMBER(63);

    public int code;

    ScriptToken(int code) {
        this.code = code;
    }
}
