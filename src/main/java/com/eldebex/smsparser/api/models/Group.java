/*
 * Immutable description of one extracted value, sent over Binder with its fields written and read
 * in one fixed order. The value type crosses as an int: writeToParcel writes type.getValue() and
 * the Parcel constructor looks the constant up by position in ValueType.values(), so for each
 * constant the two must agree.
 */
package com.eldebex.smsparser.api.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.eldebex.smsparser.api.types.ValueType;

/**
 * A value that a parser extracts from each message.
 */
public class Group implements Parcelable {

    private final String id;
    private final String caption;
    private final String defaultValue;
    /**
     * Boxed so an absent order number can be sent; writeValue keeps null apart from 0.
     */
    private final Integer orderNumber;
    private final ValueType type;
    private final String dateTimeFormat;

    public Group(String id, String caption, String defaultValue, Integer orderNumber, ValueType type, String dateTimeFormat) {
        this.id = id;
        this.caption = caption;
        this.defaultValue = defaultValue;
        this.orderNumber = orderNumber;
        this.type = type;
        this.dateTimeFormat = dateTimeFormat;
    }

    private Group(Parcel in) {
        // Java evaluates the arguments left to right, so these reads happen in the same order that
        // writeToParcel writes.
        this(in.readString(), in.readString(), in.readString(), (Integer) in.readValue(Integer.class.getClassLoader()),
                ValueType.values()[in.readInt()], in.readString());
    }

    public String getId() {
        return id;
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
        out.writeString(caption);
        out.writeString(defaultValue);
        out.writeValue(orderNumber);
        // type must not be null here, or getValue throws NullPointerException; on reading, an int
        // outside values() throws ArrayIndexOutOfBoundsException.
        out.writeInt(type.getValue());
        out.writeString(dateTimeFormat);
    }

    public static final Creator<Group> CREATOR = new Creator<Group>() {
        public Group createFromParcel(Parcel in) {
            return new Group(in);
        }

        public Group[] newArray(int size) {
            return new Group[size];
        }
    };
}
