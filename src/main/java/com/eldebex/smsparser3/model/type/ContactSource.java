/*
 * Names where a contact is taken from, each with a numeric code.
 */
package com.eldebex.smsparser3.model.type;

public enum ContactSource {

    UNSPECIFIED(0),
    SMS_LOG(1),
    CALLS_LOG(2),
    CONTACTS_LIST(3);

    public int code;

    ContactSource(int code) {
        this.code = code;
    }
}
