/*
 * Holds a phone value for a Parser2, either a literal number or an expression (isExpression),
 * together with a QueryType code, stored in the Phones table. The parcel path carries type, value,
 * isExpression and uuid in that order and leaves the parser link unset. fromMap loads the same
 * fields from a map and can replace the id with a fresh UUID recorded in the shared id map.
 * getDescription looks up a contact name for the value through AddressBookReader and caches it,
 * and toString shows that name next to the value.
 */
package com.eldebex.smsparser3.model2;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.eldebex.smsparser.api.types.QueryType;
import com.eldebex.smsparser3.util.AddressBookReader;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

@DatabaseTable(tableName = "Phones")
public class Phone2 extends Entity {

    //region Public Fields

    @Expose
    @SerializedName("Value")
    @DatabaseField(columnName = "Value", canBeNull = false)
    public String value;

    @Expose
    @SerializedName("IsExpression")
    @DatabaseField(columnName = "IsExpression", canBeNull = false)
    public boolean isExpression;

    /**
     * The parser link is neither parceled nor set by fromMap, so the owner has to assign it.
     */
    @DatabaseField(columnName = "idParser", foreign = true)
    public Parser2 parser;

    //endregion

    //region Private Fields

    @Expose
    @SerializedName("Type")
    @DatabaseField(columnName = "Type", canBeNull = false)
    private Integer type;

    /**
     * A cache for the contact-name lookup; it is not persisted or parceled.
     */
    private String description;

    //endregion

    //////////////////////////////////////////////////

    //region Constructors

    public Phone2() {
        super();
    }

    public Phone2(String value, QueryType type) {
        super();
        this.value = value;
        // Stores the QueryType's getValue(), which getQueryType later uses as an index into
        // values().
        this.type = type.getValue();
    }

    //endregion

    //region Parcelable

    public static final Parcelable.Creator<Phone2> CREATOR = new Parcelable.Creator<Phone2>() {
        public Phone2 createFromParcel(Parcel in) {
            return new Phone2(in);
        }

        public Phone2[] newArray(int size) {
            return new Phone2[size];
        }
    };

    private Phone2(Parcel parcel) {

        // Type
        type = (Integer) parcel.readValue(Integer.class.getClassLoader());
        // Value
        value = parcel.readString();
        // Is Expression
        isExpression = (Boolean) parcel.readValue(Boolean.class.getClassLoader());

        // Id
        uuid = parcel.readString();
    }

    //endregion

    //region Inherited Methods

    @SuppressWarnings("unchecked")
    public HashMap<String, String> fromMap(Map<String, Object> objectValue, boolean generateNewId, HashMap<String, String> idMap) {

        // The keys id, Type and Value are required, and Type must be a Double (for example 1.0
        // becomes 1).
        this.uuid = objectValue.get("id").toString();
        this.type = ((Double) objectValue.get("Type")).intValue();
        this.value = objectValue.get("Value").toString();
        // A missing IsExpression key defaults to false instead of failing.
        this.isExpression = objectValue.containsKey("IsExpression") && (Boolean) objectValue.get("IsExpression");

        // Only this phone's own id is remapped. No parent id is carried in the map.
        if (generateNewId) {
            String oldId = this.uuid;
            String newId = UUID.randomUUID().toString();
            idMap.put(oldId, newId);
            this.uuid = newId;
        }

        return idMap;
    }

    @Override
    public final Entity copy(boolean deepCopy) throws CloneNotSupportedException {

        // Adds nothing to the inherited copy.
        return super.copy(deepCopy);
    }

    //endregion

    //region Getters & Setters

    public final QueryType getQueryType() {
        // Indexes QueryType.values() with the stored code, so it is correct only while getValue()
        // equals the ordinal. An out-of-range code throws.
        return QueryType.values()[this.type];
    }

    public final String getDescription() {
        // The lookup is repeated on each call for as long as the cached name is null or empty, so
        // a number with no contact queries the address book every time.
        if (description == null || description.isEmpty()) {
            description = AddressBookReader.getInstance().lookupContactName(value);
        }

        return description;
    }

    //endregion

    //region Overridden Methods

    @Override
    public String toString() {
        // For example, a description of "Home" and a value of "555" give "(Home) 555". This calls
        // getDescription, which may trigger a lookup.
        return String.format("(%s) %s", getDescription(), value);
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // The write order must match the parcel constructor: type, value, isExpression, uuid.
        parcel.writeValue(type);
        parcel.writeString(value);
        parcel.writeValue(this.isExpression);
        parcel.writeString(uuid);
    }

    //endregion
}
