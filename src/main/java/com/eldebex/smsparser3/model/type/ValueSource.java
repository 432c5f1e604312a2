/*
 * Numbers the value source kinds 0 to 5, with UNSPECIFIED at 0 and CUSTOM last.
 */
package com.eldebex.smsparser3.model.type;

/**
 * Value source types
 */

public enum ValueSource {

    UNSPECIFIED(0),
    DATE_NOW(1),
    DATE_GROUP(2),
    GROUP_VALUE(3),
    VARIABLE_VALUE(4),
    CUSTOM(5);

    public int code;

    ValueSource(int code) {
        this.code = code;
    }
}
