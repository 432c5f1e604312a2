package com.eldebex.smsparser.api.types;

/**
 * Why DATA_UPDATED is broadcast; getValue() goes into the extra com.eldebex.smsparser.api.extra.reason.
 */
public enum ReasonType {
    SMS_USSD_PARSED(0),
    VARIABLE_RESET(1),
    STATISTICS_RECALCULATED(2),
    PHONE_BOOT(3);

    private final int value;

    ReasonType(int value) {
        this.value = value;
    }

    /**
     * Equals ordinal(): the stored int is read back as values()[value].
     */
    public int getValue() {
        return value;
    }
}
