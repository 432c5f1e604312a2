package com.eldebex.smsparser.api.types;

/**
 * How a statistic combines the values of a period, in the editor's button order.
 */
public enum StatisticCalculationType {
    UNSPECIFIED(0),
    SUM(1),
    LAST(2),
    MIN(3),
    MAX(4);

    private final int value;

    StatisticCalculationType(int value) {
        this.value = value;
    }

    /**
     * Equals ordinal(): the stored int is read back as values()[value].
     */
    public int getValue() {
        return value;
    }
}
