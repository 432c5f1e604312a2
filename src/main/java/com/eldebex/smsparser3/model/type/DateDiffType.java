package com.eldebex.smsparser3.model.type;

/**
 * Unit of a date difference or offset. The id is stored as text and read back as values()[id], so
 * it must equal the ordinal; 0 is unspecified, then the units from years down to seconds.
 */
public enum DateDiffType {

    UNSPECIFIED(0),
    YEAR(1),
    MONTH(2),
    WEEK(3),
    DAY(4),
    HOUR(5),
    MINUTE(6),
    SECOND(7);

    public int id;

    DateDiffType(int id) {
        this.id = id;
    }
}
