package com.eldebex.smsparser.api.types;

/**
 * Kind of a task. The order is fixed by TaskActionRunner's ordinal cases and Task2's menu titles.
 */
public enum TaskType {
    UNSPECIFIED(0),
    SEND_SMS(1),
    SEND_PARAMETERIZED_SMS(2),
    SEND_USSD(3),
    PLAY_MELODY(4),
    VIBRATE(5),
    SHOW_NOTIFICATION(6),
    CLEAR_VARIABLE(7),
    COPY_TO_CLIPBOARD(8),
    PARSE_SMS(9),
    RUN_APP(10);

    private final int value;

    TaskType(int value) {
        this.value = value;
    }

    /**
     * Equals ordinal(): the stored int is read back as values()[value].
     */
    public int getValue() {
        return value;
    }
}
