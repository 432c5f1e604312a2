/*
 * Holds a scheduled time with an exact flag and an eagerly loaded collection of ScheduleItem
 * children, stored in the Schedules table. The parcel path writes time, isExact, uuid and then the
 * item list, and the parcel constructor reads them in that order before pointing each item back at
 * this schedule. The two-argument constructor sets time and the exact flag for a new schedule.
 */
package com.eldebex.smsparser3.model2;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Collection;

@DatabaseTable(tableName = "Schedules")
public class Schedule extends Entity {

	 /*
	  * Model Fields
	  */

    @DatabaseField(columnName = "Time", canBeNull = false)
    public long time;

    /**
     * Only scheduleItems carries Expose. Time and isExact are stored in the database but carry no
     * Expose annotation.
     */
    @DatabaseField(columnName = "isExact", canBeNull = false)
    private boolean isExact;

    @Expose
    @SerializedName("ScheduleItems")
    @ForeignCollectionField(eager = true)
    public Collection<ScheduleItem> scheduleItems;


	/*
	 * Model Methods
	 */

    public Schedule() {
        super();
    }

    /**
     * Reads in the writeToParcel order: time, isExact, uuid, then items.
     */
    protected Schedule(Parcel parcel) {

        // Time
        time = parcel.readLong();

        // Is Exact
        isExact = (Boolean) parcel.readValue(Boolean.class.getClassLoader());

        // Id
        uuid = parcel.readString();

        // Schedule Items
        scheduleItems = this.readEntityList(parcel, ScheduleItem.CREATOR);

        // Items come out of the parcel without their parent link, so it is set again here.
        if (scheduleItems != null) {
            for (ScheduleItem o : scheduleItems) {
                o.schedule = this;
            }
        }
    }

    public static final Parcelable.Creator<Schedule> CREATOR = new Parcelable.Creator<Schedule>() {

        @Override
        public Schedule createFromParcel(Parcel source) {
            return new Schedule(source);
        }

        @Override
        public Schedule[] newArray(int size) {
            return new Schedule[size];
        }
    };

    /**
     * Sets the time and exact flag; the item collection stays unset until ORMLite or the parcel
     * path fills it.
     */
    public Schedule(long time, boolean isExact) {
        super();
        this.time = time;
        this.isExact = isExact;
    }

    /**
     * The order must match the parcel constructor, and the item list goes last.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {

        // Time
        dest.writeLong(this.time);

        // Is Exact
        dest.writeValue(this.isExact);

        // Id
        dest.writeString(this.uuid);

        // Schedule Items
        this.writeEntityList(dest, scheduleItems);
    }
}
