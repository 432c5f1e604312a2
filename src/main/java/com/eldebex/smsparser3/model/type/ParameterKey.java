/*
 * Assigns each parameter key an int code that runs without gaps from 0 to 46 in declaration order.
 * As a result, code equals ordinal() for every constant, and no two keys share a code.
 */
package com.eldebex.smsparser3.model.type;

/**
 * Parameters key codes
 */

public enum ParameterKey {

    UNSPECIFIED(0),
    DECIMAL_FORMAT(1),
    DIGITS_COUNT(2),
    COLOR(3),
    SIZE(4),
    GRAVITY(5),
    PHONE(6),
    DELAY(7),
    QUERY(8),
    TITLE(9),
    RINGTONE_TITLE(10),
    RINGTONE_URI(11),
    HOUR(12),
    MINUTE(13),
    DAY_WEEK(14),
    DAY(15),
    MONTH(16),
    YEAR(17),
    PERIOD(18),
    VARIABLE(19),
    COLUMNS(20),
    FIRST_COLUMN(21),
    DATE_FORMAT(22),
    FIND(23),
    REPLACE(24),
    IGNORE_CASE(25),
    REGULAR_EXPRESSION(26),
    IMAGE(27),
    SCALE(28),
    ON_CLICK(29),
    ID_ENTITY(30),
    SMS_COUNT(31),
    SIM_ID(32),
    APPEND_SPACES(33),
    DAYS(34),
    SPLITTER(35),
    DATE_DIFF_TYPE(36),
    DATE_SOURCE_TYPE_1(37),
    DATE_SOURCE_TYPE_2(38),
    ID_ENTITY_1(39),
    ID_ENTITY_2(40),
    DATE_1(41),
    DATE_2(42),
    VALUE(43),
    APP_TITLE(44),
    APP_PACKAGE_NAME(45),
    DELETE_SMS_TYPE(46);

    /**
     * The enum declares no lookup from code to constant, so turning a stored code back into a key
     * means scanning values().
     */
    public int code;

    ParameterKey(int code) {
        this.code = code;
    }
}
