/*
 * Pair of strings sent over Binder, the element type of the list parseParser returns; name is
 * written before value and read back in that order.
 */
package com.eldebex.smsparser.api.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One rendered row of a parser: its name and its current text.
 */
public class RowResult implements Parcelable {

    private final String name;
    private final String value;

    public RowResult(String name, String value) {
        this.name = name;
        this.value = value;
    }

    private RowResult(Parcel in) {
        // Either string may be null; writeString and readString carry null through as null.
        this(in.readString(), in.readString());
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(name);
        out.writeString(value);
    }

    public static final Creator<RowResult> CREATOR = new Creator<RowResult>() {
        public RowResult createFromParcel(Parcel in) {
            return new RowResult(in);
        }

        public RowResult[] newArray(int size) {
            return new RowResult[size];
        }
    };
}
