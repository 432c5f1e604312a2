package com.eldebex.smsparser3.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.eldebex.smsparser3.model2.Entity;

import java.util.Date;

/**
 * Represents an entry with a date.
 */
public final class DatedEntry extends Entity implements Parcelable {

    /**
     * Date/Time of the entry.
     */
    public Date sentAt;

    /**
     * Address of the entry.
     */
    public String address;

    /**
     * Title of the entry.
     */
    public String title;

    /**
     * Subtitle of the entry.
     */
    public String subtitle;

    public DatedEntry() {
    }

    /**
     * Creates dated entry using date/time, address and subject.
     *
     * @param sentAt  date/time of the entry.
     * @param address address of the entry.
     * @param subject subject, used as title.
     */
    public DatedEntry(Date sentAt, String address, String subject) {
        // subtitle is not set here and stays null.
        this.sentAt = sentAt;
        this.address = address;
        this.title = subject;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        return title;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The order title, subtitle, address, sentAt must match the Parcel constructor. The
        // inherited uuid and persisted are not written and are lost on unparceling.
        out.writeString(title);
        out.writeString(subtitle);
        out.writeString(address);
        // sentAt must be non-null here, or writing throws NullPointerException.
        out.writeLong(sentAt.getTime());
    }

    public static final Parcelable.Creator<DatedEntry> CREATOR
            = new Parcelable.Creator() {

        @Override
        public DatedEntry createFromParcel(Parcel source) {
            return new DatedEntry(source);
        }

        @Override
        public DatedEntry[] newArray(int size) {
            return new DatedEntry[size];
        }
    };

    private DatedEntry(Parcel source) {
        title = source.readString();
        subtitle = source.readString();
        address = source.readString();
        // Restores the date from its millisecond value, so the time zone plays no part.
        sentAt = new Date(source.readLong());
    }
}
