/*
 * Gives each period filter option an int code, UNSPECIFIED being 0.
 */
package com.eldebex.smsparser3.model.type;

public enum PeriodFilter {

    UNSPECIFIED(0),
    ALL(1),
    PERIOD(2),
    NONE(3);

    public int code;

    PeriodFilter(int code) {
        this.code = code;
    }
}
