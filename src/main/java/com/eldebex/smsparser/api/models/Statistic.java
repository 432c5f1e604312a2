/*
 * Immutable statistic definition sent over Binder in the order id, type, menuTitle,
 * calculationType, caption. Both enum fields go out as ints from getValue() and come back by
 * position in their values() arrays, so for each constant getValue must equal that position.
 */
package com.eldebex.smsparser.api.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.eldebex.smsparser.api.types.StatisticCalculationType;
import com.eldebex.smsparser.api.types.StatisticType;

/**
 * A statistic: values of groups and variables combined per period.
 */
public class Statistic implements Parcelable {

    private final String id;
    /**
     * Must not be null when written, since writeToParcel calls getValue on it; the same holds for
     * calculationType.
     */
    private final StatisticType type;
    private final String menuTitle;
    private final StatisticCalculationType calculationType;
    private final String caption;

    public Statistic(String id, StatisticType type, String menuTitle, StatisticCalculationType calculationType, String caption) {
        this.id = id;
        this.type = type;
        this.menuTitle = menuTitle;
        this.calculationType = calculationType;
        this.caption = caption;
    }

    private Statistic(Parcel in) {
        // Reads left to right, mirroring writeToParcel; an index past the end of either values()
        // array throws ArrayIndexOutOfBoundsException.
        this(in.readString(), StatisticType.values()[in.readInt()], in.readString(),
                StatisticCalculationType.values()[in.readInt()], in.readString());
    }

    public String getId() {
        return id;
    }

    public StatisticType getType() {
        return type;
    }

    public String getMenuTitle() {
        return menuTitle;
    }

    public StatisticCalculationType getCalculationType() {
        return calculationType;
    }

    public String getCaption() {
        return caption;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(id);
        out.writeInt(type.getValue());
        out.writeString(menuTitle);
        out.writeInt(calculationType.getValue());
        out.writeString(caption);
    }

    public static final Creator<Statistic> CREATOR = new Creator<Statistic>() {
        public Statistic createFromParcel(Parcel in) {
            return new Statistic(in);
        }

        public Statistic[] newArray(int size) {
            return new Statistic[size];
        }
    };
}
