/*
 * Defines codes 0 to 2 for UNSPECIFIED, ALL and PARSER.
 */
package com.eldebex.smsparser3.model.type;

public enum SmsScope {

    UNSPECIFIED(0),
    ALL(1),
    PARSER(2);

    public int code;

    SmsScope(int code) {
        this.code = code;
    }
}
