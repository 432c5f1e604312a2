/*
 * Event kinds that travel through a Parcel as a single int code.
 */
package com.eldebex.smsparser3.f.events;

import android.os.Parcel;
import android.os.Parcelable;

public enum EventKind implements Parcelable {
    UNSPECIFIED(0),
    PROFILE_ALARM(1),
    STATISTICS_RECALCULATED(2);

    public int code;

    public final static Parcelable.Creator<EventKind> CREATOR = new Parcelable.Creator<EventKind>() {
        public EventKind createFromParcel(Parcel in) {
            // Uses the written code as an index into values(), so each constant's code must equal
            // its ordinal, as 0, 1 and 2 do; an out-of-range int throws
            // ArrayIndexOutOfBoundsException.
            return EventKind.values()[in.readInt()];
        }

        public EventKind[] newArray(int size) {
            return new EventKind[size];
        }
    };

    EventKind(int code) {
        this.code = code;
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(code);
    }

}
