package com.eldebex.smsparser.api.types;

/**
 * Type of a group or variable value. TEXT is 1: DatabaseHelper's upgrade maps the old 0 to it.
 */
public enum ValueType {
    UNSPECIFIED(0),
    TEXT(1),
    NUMBER(2),
    DATETIME(3);

    private final int value;

    ValueType(int value) {
        this.value = value;
    }

    /**
     * Equals ordinal(): the stored int is read back as values()[value].
     */
    public int getValue() {
        return value;
    }
}
