/*
 * Pairs each message kind with an int code, UNSPECIFIED being 0.
 */
package com.eldebex.smsparser3.model.type;

public enum MessageType {

    UNSPECIFIED(0),
    SMS(1),
    USSD(2),
    VARIABLE_CLEAR(3);

    public int code;

    MessageType(int code) {
        this.code = code;
    }
}
