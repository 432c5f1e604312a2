package com.eldebex.smsparser.api.types;

/**
 * Period kind of a statistic, in StatisticsCalculator's order.
 */
public enum StatisticType {
    UNSPECIFIED(0),
    DAY(1),
    WEEK(2),
    MONTH(3),
    YEAR(4),
    LAST_DAYS(5);

    private final int value;

    StatisticType(int value) {
        this.value = value;
    }

    /**
     * Equals ordinal(): the stored int is read back as values()[value].
     */
    public int getValue() {
        return value;
    }
}
