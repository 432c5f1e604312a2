/*
 * Holds one stored record of a parsed message: parser id, date, message text, optional phone
 * number, a message-type code and two eagerly loaded child collections of group and variable
 * histories. Instances come from ORMLite through the no-argument constructor, from a Parcel
 * through CREATOR, or from a generic key/value map through fromMap. The Parcel constructor must
 * read fields in exactly the order writeToParcel writes them. fromMap can swap each id for a fresh
 * UUID and records every old-to-new pair in an id map that it shares with the child loaders. Both
 * the parcel and map paths point each child back at this record.
 */
package com.eldebex.smsparser3.model2;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;
import com.eldebex.smsparser3.model.type.MessageType;
import com.eldebex.smsparser3.util.DateUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Each row belongs to the ParserHistories table, and ORMLite fills the two foreign collections
 * below when it loads the row.
 */
@DatabaseTable(tableName = "ParserHistories")
public class ParserHistory extends Entity {

    //region Public Fields

    @Expose
    @SerializedName("idParser")
    @DatabaseField(columnName = "idParser", canBeNull = false, index = true)
    public String parserId;

    /**
     * In the parcel a null date is written as -1, and the parcel constructor turns -1 back into
     * null.
     */
    @Expose
    @SerializedName("Date")
    @DatabaseField(columnName = "Date", canBeNull = false, index = true)
    public Date date;

    @Expose
    @SerializedName("Message")
    @DatabaseField(columnName = "Message", canBeNull = false)
    public String message;

    /**
     * fromMap sets this only when the map has a PhoneNumber key, so otherwise the field keeps its
     * earlier value.
     */
    @Expose
    @SerializedName("PhoneNumber")
    @DatabaseField(columnName = "PhoneNumber", canBeNull = true)
    public String phoneNumber;

    /**
     * fromMap replaces this collection only when the incoming list exists and is not empty; an
     * empty list leaves the current collection as it is.
     */
    @Expose
    @SerializedName("GroupHistories")
    @ForeignCollectionField(eager = true)
    public Collection<GroupHistory> groupHistories;

    @Expose
    @SerializedName("VariableHistories")
    @ForeignCollectionField(eager = true)
    public Collection<VariableHistory> variableHistories;

    //endregion

    //region Private Fields

    @Expose
    @SerializedName("Type")
    @DatabaseField(columnName = "Type", canBeNull = false)
    private Integer type;

    //endregion

    //////////////////////////////////////////////////

    //region Constructors

    public ParserHistory() {
        super();
    }

    //endregion

    //region Parcelable

    public static final Parcelable.Creator<ParserHistory> CREATOR = new Parcelable.Creator<ParserHistory>() {
        public ParserHistory createFromParcel(Parcel in) {
            return new ParserHistory(in);
        }

        public ParserHistory[] newArray(int size) {
            return new ParserHistory[size];
        }
    };

    /**
     * Reads in the writeToParcel order: parserId, date, message, phoneNumber, type, uuid, group
     * list, then variable list. Moving any one read shifts every later field.
     */
    private ParserHistory(Parcel parcel) {

        // Parser
        parserId = parcel.readString();

        // Date
        long tmpDate = parcel.readLong();
        // -1 is the marker for a null date, so a time of -1 ms cannot be told apart from null.
        date = tmpDate == -1 ? null : new Date(tmpDate);

        // Message
        message = parcel.readString();
        // PhoneNumber
        phoneNumber = parcel.readString();
        // Type
        type = (Integer) parcel.readValue(Integer.class.getClassLoader());

        // Id
        uuid = parcel.readString();

        // Group Histories
        groupHistories = readEntityList(parcel, GroupHistory.CREATOR);
        // The parcel does not carry the parent link, so each child is pointed back at this record
        // after reading.
        if (groupHistories != null) {
            for (GroupHistory o : groupHistories) o.parserHistory = this;
        }

        // Variable Histories
        variableHistories = readEntityList(parcel, VariableHistory.CREATOR);
        if (variableHistories != null) {
            for (VariableHistory o : variableHistories) o.parserHistory = this;
        }
    }

    //endregion

    //region Map Loading

    @SuppressWarnings("unchecked")
    public HashMap<String, String> fromMap(Map<String, Object> objectValue, boolean generateNewId, HashMap<String, String> idMap) {

        // The keys id, idParser, Date, Message and Type are required, and a missing key fails with
        // a NullPointerException on toString.
        uuid = objectValue.get("id").toString();
        parserId = objectValue.get("idParser").toString();
        date = DateUtils.getInstance().parseDate(objectValue.get("Date").toString(), "dd-MM-yyyy HH:mm:ss");
        message = objectValue.get("Message").toString();
        // The map must hold Type as a Double, which is how Gson maps JSON numbers into Object
        // values. For example, 2.0 becomes type 2, and an Integer here would throw
        // ClassCastException.
        type = ((Double) objectValue.get("Type")).intValue();

        // With generateNewId the record gets a random UUID. For example, old id "a" maps to the
        // new UUID in idMap, and later loaders that read "a" can then be redirected.
        if (generateNewId) {
            String oldId = uuid;
            String newId = UUID.randomUUID().toString();
            idMap.put(oldId, newId);
            this.uuid = newId;

            // parserId is remapped only if that parser's old id is already in idMap, so parsers
            // must be loaded into the same map before their histories. Otherwise the old id is
            // kept.
            if (idMap.containsKey(parserId)) {
                oldId = parserId;
                parserId = idMap.get(oldId);
            }
        }

        if (objectValue.containsKey("PhoneNumber")) {
            phoneNumber = objectValue.get("PhoneNumber").toString();
        }

        // Group Histories
        if (objectValue.containsKey("GroupHistories") && ((ArrayList) objectValue.get("GroupHistories")).size() > 0) {
            ArrayList<GroupHistory> tmpList = new ArrayList<>();

            ArrayList tmpArray = (ArrayList) objectValue.get("GroupHistories");
            for (Object o : tmpArray) {
                GroupHistory tmpEntity = new GroupHistory();
                tmpEntity.parserHistory = this;
                // Each child reads the same idMap and may add to it. Its returned map is merged
                // back, and the child's parserHistory is set before it loads.
                idMap.putAll(tmpEntity.fromMap((Map<String, Object>) o, generateNewId, idMap));
                tmpList.add(tmpEntity);
            }

            groupHistories = tmpList;
        }

        // Variable Histories
        if (objectValue.containsKey("VariableHistories") && ((ArrayList) objectValue.get("VariableHistories")).size() > 0) {
            ArrayList<VariableHistory> tmpList = new ArrayList<>();

            ArrayList tmpArray = (ArrayList) objectValue.get("VariableHistories");
            for (Object o : tmpArray) {
                VariableHistory tmpEntity = new VariableHistory();
                tmpEntity.parserHistory = this;
                // Variable histories load through loadFromMap, while group histories use fromMap.
                idMap.putAll(tmpEntity.loadFromMap((Map<String, Object>) o, generateNewId, idMap));
                tmpList.add(tmpEntity);
            }

            variableHistories = tmpList;
        }

        // Returns the same idMap instance that was passed in, now holding this record's and its
        // children's id pairs.
        return idMap;
    }

    //endregion

    //////////////////////////////////////////////////

    //region Getters & Setters

    public final void setType(MessageType type) {
        // Stores only the numeric code of the MessageType.
        this.type = type.code;
    }

    public final MessageType getType() {
        // Uses the stored code as an index into values(), so it matches only while each code
        // equals its ordinal. An out-of-range code throws ArrayIndexOutOfBoundsException, and a
        // null type throws NullPointerException.
        return MessageType.values()[this.type];
    }

    //endregion

    //region Overridden Methods

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // Parser
        parcel.writeString(parserId);

        // Date
        parcel.writeLong((date != null ? date.getTime() : -1));

        // Message
        parcel.writeString(message);
        // PhoneNumber
        parcel.writeString(phoneNumber);
        // Type
        parcel.writeValue(type);

        // Id
        parcel.writeString(uuid);

        // Histories
        writeEntityList(parcel, groupHistories);
        // Group histories are written before variable histories, which is the same order the
        // parcel constructor reads them.
        writeEntityList(parcel, variableHistories);
    }

    //endregion
}
