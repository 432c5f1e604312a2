/*
 * Immutable row definition sent over Binder as id, caption, isOperation as 1 or 0, backStep, and a
 * nullable orderNumber, read back in that same order.
 */
package com.eldebex.smsparser.api.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An output row of a parser.
 */
public class Row implements Parcelable {

    private final String id;
    private final String caption;
    private final boolean isOperation;
    /**
     * A primitive int, so it is always sent and can never be null, unlike orderNumber.
     */
    private final int backStep;
    /**
     * Boxed so null survives: writeValue records it apart from 0 and readValue gives null back.
     */
    private final Integer orderNumber;

    public Row(String id, String caption, boolean isOperation, int backStep, Integer orderNumber) {
        this.id = id;
        this.caption = caption;
        this.isOperation = isOperation;
        this.backStep = backStep;
        this.orderNumber = orderNumber;
    }

    private Row(Parcel in) {
        // Arguments are evaluated left to right, which keeps the reads in the write order.
        this(in.readString(), in.readString(), in.readInt() != 0, in.readInt(),
                (Integer) in.readValue(Integer.class.getClassLoader()));
    }

    public String getId() {
        return id;
    }

    public String getCaption() {
        return caption;
    }

    public boolean isOperation() {
        return isOperation;
    }

    public int getBackStep() {
        return backStep;
    }

    public Integer getOrderNumber() {
        return orderNumber;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(id);
        out.writeString(caption);
        out.writeInt(isOperation ? 1 : 0);
        out.writeInt(backStep);
        out.writeValue(orderNumber);
    }

    public static final Creator<Row> CREATOR = new Creator<Row>() {
        public Row createFromParcel(Parcel in) {
            return new Row(in);
        }

        public Row[] newArray(int size) {
            return new Row[size];
        }
    };
}
