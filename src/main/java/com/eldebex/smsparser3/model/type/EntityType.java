/*
 * Gives each entity kind an int code, from UNSPECIFIED at 0 through STATISTIC at 9.
 */
package com.eldebex.smsparser3.model.type;

/**
 * Entity types
 */

public enum EntityType {

    UNSPECIFIED(0),
    PARSER(1),
    GROUP(2),
    VARIABLE(3),
    TASK(4),
    PROFILE(5),
    ROW(6),
    WIDGET(7),
    PARSER_HISTORY(8),
    STATISTIC(9);

    public int code;

    EntityType(int code) {
        this.code = code;
    }
}
