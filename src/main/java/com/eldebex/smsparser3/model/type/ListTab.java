/*
 * Numbers the list tabs, with UNSPECIFIED at 0 and WIDGETS at 5.
 */
package com.eldebex.smsparser3.model.type;

public enum ListTab {

    UNSPECIFIED(0),
    PARSERS(1),
    TASKS(2),
    PROFILES(3),
    STATISTICS(4),
    WIDGETS(5);

    public int code;

    ListTab(int code) {
        this.code = code;
    }
}
