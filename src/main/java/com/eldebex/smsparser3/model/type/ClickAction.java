/*
 * Lists what a click can trigger, each constant carrying an int code.
 */
package com.eldebex.smsparser3.model.type;

public enum ClickAction {

    UNSPECIFIED(0),
    DO_NOTHING(1),
    OPEN_APP(2),
    RUN_TASK(3);

    public int code;

    ClickAction(int code) {
        this.code = code;
    }
}
