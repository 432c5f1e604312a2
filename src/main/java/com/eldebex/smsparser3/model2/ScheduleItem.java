/*
 * Holds one item of a Schedule: an EventKind code and an optional entity id, linked to its
 * schedule through a foreign key, stored in the ScheduleItems table. The parcel path writes type,
 * entityId and uuid in that order and does not carry the schedule link. The Schedule parcel
 * constructor sets that link again on each item it reads. The two-argument constructor stores the
 * kind's numeric code.
 */
package com.eldebex.smsparser3.model2;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.eldebex.smsparser3.f.events.EventKind;

@DatabaseTable(tableName = "ScheduleItems")
public class ScheduleItem extends Entity {

    //region Public Fields

    @Expose
    @SerializedName("Type")
    @DatabaseField(columnName = "Type", canBeNull = false)
    public Integer type;

    /**
     * The entity id may be null in the database.
     */
    @Expose
    @SerializedName("idEntity")
    @DatabaseField(columnName = "idEntity", canBeNull = true)
    public String entityId;

    /**
     * The schedule link is not parceled. Schedule's parcel constructor restores it.
     */
    @DatabaseField(columnName = "idSchedule", foreign = true)
    public Schedule schedule;

    //endregion

    //////////////////////////////////////////////////

    //region Constructors

    public ScheduleItem() {
        super();
    }

    /**
     * Stores only the EventKind's code, not the enum itself.
     */
    public ScheduleItem(EventKind kind, String entityID) {
        super();
        this.type = kind.code;
        this.entityId = entityID;
    }

    //endregion

    //region Parcelable

    public static final Parcelable.Creator<ScheduleItem> CREATOR = new Parcelable.Creator<ScheduleItem>() {

        @Override
        public ScheduleItem createFromParcel(Parcel source) {
            return new ScheduleItem(source);
        }

        @Override
        public ScheduleItem[] newArray(int size) {
            return new ScheduleItem[size];
        }
    };

    /**
     * Reads type, entityId and uuid in the same order writeToParcel writes them.
     */
    protected ScheduleItem(Parcel parcel) {

        // Type
        type = (Integer) parcel.readValue(Integer.class.getClassLoader());

        // Entity Id
        entityId = parcel.readString();

        // Id
        uuid = parcel.readString();
    }

    //endregion

    //region Overridden Methods

    @Override
    public void writeToParcel(Parcel dest, int flags) {

        // Type
        dest.writeValue(this.type);

        // Entity Id
        dest.writeString(this.entityId);

        // Id
        dest.writeString(this.uuid);
    }

    //endregion
}
