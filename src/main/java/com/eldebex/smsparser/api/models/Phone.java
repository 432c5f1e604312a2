/*
 * Immutable phone entry sent over Binder; its QueryType goes out as getValue() and comes back by
 * position in QueryType.values(), so those two must match for each constant.
 */
package com.eldebex.smsparser.api.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.eldebex.smsparser.api.types.QueryType;

/**
 * A phone number or USSD code that a parser listens to.
 */
public class Phone implements Parcelable {

    private final String id;
    private final QueryType type;
    private final String value;
    private final boolean isExpression;

    public Phone(String id, QueryType type, String value, boolean isExpression) {
        this.id = id;
        this.type = type;
        this.value = value;
        this.isExpression = isExpression;
    }

    private Phone(Parcel in) {
        // Reads id, type index, value and the expression flag in the order writeToParcel writes
        // them; an index outside values() throws ArrayIndexOutOfBoundsException.
        this(in.readString(), QueryType.values()[in.readInt()], in.readString(), in.readInt() != 0);
    }

    public String getId() {
        return id;
    }

    public QueryType getType() {
        return type;
    }

    public String getValue() {
        return value;
    }

    public boolean isExpression() {
        return isExpression;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(id);
        // A null type throws NullPointerException here.
        out.writeInt(type.getValue());
        out.writeString(value);
        out.writeInt(isExpression ? 1 : 0);
    }

    public static final Creator<Phone> CREATOR = new Creator<Phone>() {
        public Phone createFromParcel(Parcel in) {
            return new Phone(in);
        }

        public Phone[] newArray(int size) {
            return new Phone[size];
        }
    };
}
