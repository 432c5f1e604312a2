package com.eldebex.smsparser3.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.eldebex.smsparser3.model2.Entity;

/**
 * Represents pair of name and value to correspond to name/value list.
 */
public final class NameValuePair extends Entity {

    /**
     * Name part of the pair.
     */
    public String name;

    /**
     * Value part of the pair.
     */
    public String value;

    /**
     * Both name and value stay null.
     */
    public NameValuePair() {
    }

    /**
     * Creates pair from name/value.
     *
     * @param name  name key.
     * @param value value.
     */
    public NameValuePair(String name, String value) {
        this.name = name;
        this.value = value;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        return name;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order must match the Parcel constructor exactly: name, value, uuid, persisted.
        out.writeString(name);
        out.writeString(value);
        out.writeString(uuid);
        // The boolean is written as a byte, and any nonzero byte reads back as true.
        out.writeByte(persisted ? (byte) 1 : 0);
    }

    public static final Parcelable.Creator<NameValuePair> CREATOR
            = new Parcelable.Creator() {

        @Override
        public Object createFromParcel(Parcel source) {
            return new NameValuePair(source);
        }

        @Override
        public Object[] newArray(int size) {
            return new NameValuePair[size];
        }
    };

    /**
     * Reads fields in the same order writeToParcel wrote them.
     */
    protected NameValuePair(Parcel source) {
        name = source.readString();
        value = source.readString();
        uuid = source.readString();
        persisted = source.readByte() != 0;
    }
}
