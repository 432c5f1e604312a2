package com.eldebex.smsparser3.model;

import com.eldebex.smsparser3.util.UssdSender;

import java.util.Date;

/**
 * Entry with a timestamp and a status.
 */
public final class TimestampedEntry {

    /**
     * Timestamp of the entry.
     */
    public final Date timestamp;

    /**
     * Status of the entry.
     */
    public final UssdSender.UssdCallback status;

    /**
     * Label of the entry.
     */
    public String label;

    /**
     * label is not set here and stays null until assigned; timestamp and status cannot change
     * afterwards.
     */
    public TimestampedEntry(Date timestamp, UssdSender.UssdCallback status) {
        this.timestamp = timestamp;
        this.status = status;
    }

}
