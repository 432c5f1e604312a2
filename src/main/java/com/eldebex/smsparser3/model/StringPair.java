package com.eldebex.smsparser3.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Represents pair of name and value to correspond to name/value list.
 */
public final class StringPair implements Parcelable {

    /**
     * Name part of the pair.
     */
    public String name;

    /**
     * Value part of the pair.
     */
    public String value;

    public StringPair() {
    }

    /**
     * Creates pair from name/value.
     *
     * @param name  name key.
     * @param value value.
     */
    public StringPair(String name, String value) {
        this.name = name;
        this.value = value;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int describeContents() {
        // Returns no special content flags.
        return 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Only name and value are written, in the order the private constructor reads them back.
        out.writeString(name);
        out.writeString(value);
    }

    public static final Parcelable.Creator<StringPair> CREATOR
            = new Parcelable.Creator() {

        @Override
        public StringPair createFromParcel(Parcel source) {
            return new StringPair(source);
        }

        @Override
        public StringPair[] newArray(int size) {
            return new StringPair[size];
        }
    };

    /**
     * Private, so a StringPair can only be rebuilt from a Parcel through CREATOR.
     */
    private StringPair(Parcel source) {
        name = source.readString();
        value = source.readString();
    }
}
