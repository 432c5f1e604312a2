/*
 * Holds a named profile with an active flag, an exact flag, an optional executed value and two
 * foreign Expression objects, one for the schedule and one for the task. New profiles start
 * active. copy duplicates both expressions through their own copy. fromMap builds the two
 * expressions from nested maps, always with generateNewId false, and keeps the profile's own id.
 * The parcel path nests both expressions as Parcelables between the scalar fields and the uuid.
 */
package com.eldebex.smsparser3.model2;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.HashMap;
import java.util.Map;

@DatabaseTable(tableName = "Profiles")
public class Profile extends Entity {

    //region Public Fields

    @Expose
    @SerializedName("Caption")
    @DatabaseField(columnName = "Caption", canBeNull = false)
    public String caption;

    @Expose
    @SerializedName("IsActive")
    @DatabaseField(columnName = "IsActive", canBeNull = false)
    public boolean isActive;

    /**
     * Executed can be null, and fromMap does not read it.
     */
    @Expose
    @SerializedName("Executed")
    @DatabaseField(columnName = "Executed", canBeNull = true)
    public Long executed;

    /**
     * fromMap does not read this flag, so a map-loaded profile keeps the default false.
     */
    @Expose
    @SerializedName("isExact")
    @DatabaseField(columnName = "isExact", canBeNull = false)
    public boolean isExact;

    /**
     * ORMLite refreshes the referenced Expression automatically when it loads the profile,
     * following nested foreign links up to 100 levels.
     */
    @Expose
    @SerializedName("ScheduleExpression")
    @DatabaseField(columnName = "idScheduleExpression", canBeNull = false, foreign = true, foreignAutoRefresh = true, maxForeignAutoRefreshLevel = 100)
    public Expression scheduleExpression;

    @Expose
    @SerializedName("TaskExpression")
    @DatabaseField(columnName = "idTaskExpression", canBeNull = false, foreign = true, foreignAutoRefresh = true, maxForeignAutoRefreshLevel = 100)
    public Expression taskExpression;

    //endregion

    //region Constructors

    public Profile() {
        super();
        // The parcel constructor does not run this default, because it reads isActive from the
        // parcel.
        isActive = true;
    }

    //endregion

    //region Parcelable

    public static final Parcelable.Creator<Profile> CREATOR = new Parcelable.Creator<Profile>() {

        public Profile createFromParcel(Parcel source) {
            return new Profile(source);
        }

        public Profile[] newArray(int size) {
            return new Profile[size];
        }
    };

    /**
     * Reads in the writeToParcel order: caption, isActive, executed, isExact, schedule expression,
     * task expression, uuid.
     */
    protected Profile(Parcel parcel) {

        // Caption
        caption = parcel.readString();
        // Is Active
        isActive = parcel.readByte() != 0;

        // Executed
        executed = (Long) parcel.readValue(Long.class.getClassLoader());
        // Is Exact
        isExact = (Boolean) parcel.readValue(Boolean.class.getClassLoader());

        // Schedule Expression
        scheduleExpression = parcel.readParcelable(Expression.class.getClassLoader());
        // Task Expression
        taskExpression = parcel.readParcelable(Expression.class.getClassLoader());

        // Id
        uuid = parcel.readString();
    }

    //endregion

    //region Inherited Methods

    @Override
    public final Entity copy(boolean deepCopy) throws CloneNotSupportedException {

        // The superclass makes the base copy, and the expressions are then replaced so that the
        // copy does not share them with this profile.
        Profile rtnValue = (Profile) super.copy(deepCopy);

        // A null expression stays as it was on the copy instead of being copied.
        if (this.scheduleExpression != null) {
            rtnValue.scheduleExpression = (Expression) this.scheduleExpression.copy(deepCopy);
        }

        if (this.taskExpression != null) {
            rtnValue.taskExpression = (Expression) this.taskExpression.copy(deepCopy);
        }

        return rtnValue;
    }

    /**
     * Unlike the other loaders, this one takes no generateNewId flag, so the profile keeps its
     * incoming id.
     */
    @SuppressWarnings("unchecked")
    public HashMap<String, String> fromMap(int profileOrder, Map<String, Object> objectValue, HashMap<String, String> idMap) {

        this.uuid = objectValue.get("id").toString();
        this.caption = objectValue.get("Caption").toString();
        // The keys id, Caption and IsActive are required, and IsActive must be a Boolean or
        // unboxing throws.
        this.isActive = (Boolean) objectValue.get("IsActive");

        if (objectValue.containsKey("ScheduleExpression")) {
            Map<String, Object> tmpScheduleExpression = (Map<String, Object>) objectValue.get("ScheduleExpression");

            this.scheduleExpression = new Expression();
            // profileOrder is passed through to the expression loader. Passing false means the
            // expression ids are never regenerated here, although the loader may still read and
            // add to idMap.
            idMap.putAll(this.scheduleExpression.fromMap(profileOrder, tmpScheduleExpression, false, idMap));
        }

        if (objectValue.containsKey("TaskExpression")) {
            Map<String, Object> tmpTaskExpression = (Map<String, Object>) objectValue.get("TaskExpression");

            this.taskExpression = new Expression();
            idMap.putAll(this.taskExpression.fromMap(profileOrder, tmpTaskExpression, false, idMap));
        }

        // Returns the caller's idMap with whatever the two expression loaders added.
        return idMap;
    }

    //endregion

    //region Overridden Methods

    @Override
    public int describeContents() {
        // No special Parcelable contents, such as file descriptors, are reported.
        return 0;
    }

    @Override
    public String toString() {
        // Shows the caption as the profile's text form, which is null if no caption has been set.
        return caption;
    }

    //endregion

    /*
     * Model Methods
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must mirror the parcel constructor. The expressions are written with
        // flags 0.
        dest.writeString(this.caption);
        dest.writeByte(this.isActive ? (byte) 1 : (byte) 0);
        dest.writeValue(this.executed);
        dest.writeValue(this.isExact);
        dest.writeParcelable(this.scheduleExpression, 0);
        dest.writeParcelable(this.taskExpression, 0);
        dest.writeString(uuid);
    }
}
