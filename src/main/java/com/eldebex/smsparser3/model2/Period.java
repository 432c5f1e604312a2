/*
 * Holds a period tied to a variable id, with a start date and an open flag, stored in the Periods
 * table. The parcel path writes and reads variableId, startDate, isOpen and uuid in that order.
 * fromMap fills the same persisted fields from a generic map and, when asked, replaces the id with
 * a random UUID, records the pair in the shared id map and redirects variableId if that variable
 * was already remapped.
 */
package com.eldebex.smsparser3.model2;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.eldebex.smsparser3.util.DateUtils;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

@DatabaseTable(tableName = "Periods")
public class Period extends Entity {

    //region Public Fields

    @DatabaseField(columnName = "StartDate", canBeNull = false)
    @Expose
    @SerializedName("StartDate")
    public Date startDate;

    /**
     * Parceled as a single byte, 1 for true and 0 for false.
     */
    @DatabaseField(columnName = "IsOpen", canBeNull = false)
    @Expose
    @SerializedName("IsOpen")
    public boolean isOpen;

    @DatabaseField(columnName = "idVariable", canBeNull = false)
    @Expose
    @SerializedName("idVariable")
    public String variableId;

    /**
     * name has no database or Expose annotation, and neither the parcel path nor fromMap sets it.
     */
    public String name;

    //endregion

    //region Constructors

    public Period() {
        super();
    }

    //endregion

    //region Parcelable

    public static final Parcelable.Creator<Period> CREATOR = new Parcelable.Creator<Period>() {
        public Period createFromParcel(Parcel in) {
            return new Period(in);
        }

        public Period[] newArray(int size) {
            return new Period[size];
        }
    };

    /**
     * The read order must mirror writeToParcel: variableId, startDate, isOpen, uuid.
     */
    private Period(Parcel parcel) {

        // Variable Id
        variableId = parcel.readString();

        // Start Date
        long tmpStartDate = parcel.readLong();
        // -1 in the parcel stands for a null start date.
        startDate = tmpStartDate == -1 ? null : new Date(tmpStartDate);

        // Is Open
        isOpen = parcel.readByte() != 0;

        // Id
        uuid = parcel.readString();
    }

    //endregion

    //region Map Loading

    @SuppressWarnings("unchecked")
    public HashMap<String, String> fromMap(Map<String, Object> objectValue, boolean generateNewId, HashMap<String, String> idMap) {

        // The keys id, idVariable, StartDate and IsOpen are all required. StartDate must use the
        // dd-MM-yyyy HH:mm:ss pattern, and IsOpen must be a Boolean or unboxing fails.
        this.uuid = objectValue.get("id").toString();
        this.variableId = objectValue.get("idVariable").toString();
        this.startDate = DateUtils.getInstance().parseDate(objectValue.get("StartDate").toString(), "dd-MM-yyyy HH:mm:ss");
        this.isOpen = (Boolean) objectValue.get("IsOpen");

        if (generateNewId) {
            String oldId = uuid;
            String newId = UUID.randomUUID().toString();
            idMap.put(oldId, newId);
            this.uuid = newId;

            // variableId is redirected only when its old id is already in idMap, so the owning
            // variable has to be loaded first with the same map.
            if (idMap.containsKey(variableId)) {
                oldId = variableId;
                variableId = idMap.get(oldId);
            }
        }

        // Returns the caller's idMap, with this period's old-to-new pair added when generateNewId
        // is true.
        return idMap;
    }

    //endregion

    //region Overridden Methods

    @Override
    public void writeToParcel(Parcel parcel, int flags) {

        // Variable Id
        parcel.writeString(variableId);

        // Start Date
        parcel.writeLong((startDate != null ? startDate.getTime() : -1));

        // Is Open
        parcel.writeByte((byte) (isOpen ? 1 : 0));

        // Id
        parcel.writeString(uuid);
    }

    //endregion
}
