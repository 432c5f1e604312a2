/*
 * Keeps a name and value on top of Entity and makes them parcelable. writeToParcel writes name,
 * value, uuid and the persisted flag, and the Parcel constructor reads them back in the same
 * order. toString shows the name.
 */
package com.eldebex.smsparser3.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.eldebex.smsparser3.model2.Entity;

/**
 * Represents simple entity (only name/value).
 */
public final class SimpleEntity extends Entity {

    /**
     * Name part of the entity.
     */
    public String name;

    /**
     * Value part of the entity.
     */
    public String value;

    public SimpleEntity() {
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
        out.writeString(name);
        out.writeString(value);
        out.writeString(uuid);
        // persisted is stored as one byte, 1 for true and 0 for false; reading treats any non-zero
        // byte as true.
        out.writeByte(persisted ? (byte) 1 : 0);
    }

    public static final Parcelable.Creator<SimpleEntity> CREATOR
            = new Parcelable.Creator() {

        @Override
        public Object createFromParcel(Parcel source) {
            return new SimpleEntity(source);
        }

        @Override
        public Object[] newArray(int size) {
            return new SimpleEntity[size];
        }
    };

    protected SimpleEntity(Parcel source) {
        // Reads must follow the write order of writeToParcel; swapping two of them would put
        // values in the wrong fields.
        name = source.readString();
        value = source.readString();
        uuid = source.readString();
        persisted = source.readByte() != 0;
    }
}
