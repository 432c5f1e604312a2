package com.eldebex.smsparser.api.types;

/**
 * Kind of a parser's phone: the messages come by SMS or as USSD replies.
 */
public enum QueryType {
    SMS(0),
    USSD(1);

    private final int value;

    QueryType(int value) {
        this.value = value;
    }

    /**
     * Equals ordinal(): the stored int is read back as values()[value].
     */
    public int getValue() {
        return value;
    }
}
