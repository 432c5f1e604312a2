/*
 * Numbers the period types from UNSPECIFIED at 0 to SMS_PERIOD at 5, in declaration order.
 */
package com.eldebex.smsparser3.model.type;

/**
 * Statistic rows period types
 */

public enum StatisticPeriod {

    UNSPECIFIED(0),
    SMS_ALL(1),
    SMS_MONTH(2),
    SMS_WEEK(3),
    SMS_LAST(4),
    SMS_PERIOD(5);

    public int code;

    StatisticPeriod(int code) {
        this.code = code;
    }
}
