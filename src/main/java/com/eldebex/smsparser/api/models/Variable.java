/*
 * Immutable variable definition sent over Binder with the same fields as Group plus the cumulative
 * flag. ValueType travels as getValue() and is looked up by position in ValueType.values(), so
 * those must agree for each constant. orderNumber goes through writeValue so that null survives.
 */
package com.eldebex.smsparser.api.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.eldebex.smsparser.api.types.ValueType;

/**
 * A value that a parser computes from its groups; a cumulative one adds to its last value.
 */
public class Variable implements Parcelable {

    private final String id;
    private final boolean cumulative;
    private final String caption;
    private final String defaultValue;
    /**
     * Boxed and written with writeValue, so null arrives as null, not 0.
     */
    private final Integer orderNumber;
    private final ValueType type;
    private final String dateTimeFormat;

    public Variable(String id, boolean cumulative, String caption, String defaultValue, Integer orderNumber, ValueType type, String dateTimeFormat) {
        this.id = id;
        this.cumulative = cumulative;
        this.caption = caption;
        this.defaultValue = defaultValue;
        this.orderNumber = orderNumber;
        this.type = type;
        this.dateTimeFormat = dateTimeFormat;
    }

    private Variable(Parcel in) {
        // Reads id, cumulative, caption, defaultValue, orderNumber, type, dateTimeFormat; Java's
        // left-to-right argument evaluation keeps this identical to writeToParcel's order.
        this(in.readString(), in.readInt() != 0, in.readString(), in.readString(),
                (Integer) in.readValue(Integer.class.getClassLoader()), ValueType.values()[in.readInt()], in.readString());
    }

    public String getId() {
        return id;
    }

    public boolean isCumulative() {
        return cumulative;
    }

    public String getCaption() {
        return caption;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public Integer getOrderNumber() {
        return orderNumber;
    }

    public ValueType getType() {
        return type;
    }

    public String getDateTimeFormat() {
        return dateTimeFormat;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(id);
        // The flag sits between id and caption on the wire, which is where Variable's layout
        // differs from Group's.
        out.writeInt(cumulative ? 1 : 0);
        out.writeString(caption);
        out.writeString(defaultValue);
        out.writeValue(orderNumber);
        // A null type throws NullPointerException here, and on reading an int outside
        // ValueType.values() throws ArrayIndexOutOfBoundsException.
        out.writeInt(type.getValue());
        out.writeString(dateTimeFormat);
    }

    public static final Creator<Variable> CREATOR = new Creator<Variable>() {
        public Variable createFromParcel(Parcel in) {
            return new Variable(in);
        }

        public Variable[] newArray(int size) {
            return new Variable[size];
        }
    };
}
