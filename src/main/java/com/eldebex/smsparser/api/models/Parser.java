/*
 * Immutable parser definition plus two settable fields, idExternal and time, that the constructor
 * does not take. It crosses Binder whole: writeToParcel writes the scalar fields, then the four
 * nested lists through each element class's own writeToParcel, then idExternal and time. The
 * Parcel constructor reads everything back in that order, calling the main constructor before it
 * sets the last two fields.
 */
package com.eldebex.smsparser.api.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

/**
 * A parser with its phones, groups, variables and rows.
 */
public class Parser implements Parcelable {

    private final String id;
    private final String caption;
    private final String identifier;
    /**
     * Sent as an int, 1 or 0, and read back as true for any nonzero value.
     */
    private final boolean isExpression;
    private final String image;
    /**
     * The constructor keeps the list references it is given, and the getters return those same
     * references.
     */
    private final List<Phone> phones;
    private final List<Group> groups;
    private final List<Variable> variables;
    private final List<Row> rows;
    /**
     * Neither final nor a constructor argument: these are set through setters after creation, and
     * a parcel fills them after the lists.
     */
    private String idExternal;
    private Long time;

    public Parser(String id, String caption, String identifier, boolean isExpression, String image,
                  List<Phone> phones, List<Group> groups, List<Variable> variables, List<Row> rows) {
        this.id = id;
        this.caption = caption;
        this.identifier = identifier;
        this.isExpression = isExpression;
        this.image = image;
        this.phones = phones;
        this.groups = groups;
        this.variables = variables;
        this.rows = rows;
    }

    private Parser(Parcel in) {
        // Each nested list is read with its element's CREATOR; a list written as null comes back
        // as null rather than empty.
        this(in.readString(), in.readString(), in.readString(), in.readInt() != 0, in.readString(),
                in.createTypedArrayList(Phone.CREATOR), in.createTypedArrayList(Group.CREATOR),
                in.createTypedArrayList(Variable.CREATOR), in.createTypedArrayList(Row.CREATOR));
        // Read after this(...) returns, which matches their place at the end of writeToParcel.
        idExternal = in.readString();
        time = (Long) in.readValue(Long.class.getClassLoader());
    }

    public String getId() {
        return id;
    }

    public String getCaption() {
        return caption;
    }

    public String getIdentifier() {
        return identifier;
    }

    public boolean isExpression() {
        return isExpression;
    }

    public String getImage() {
        return image;
    }

    public List<Phone> getPhones() {
        return phones;
    }

    public List<Group> getGroups() {
        return groups;
    }

    public List<Variable> getVariables() {
        return variables;
    }

    public List<Row> getRows() {
        return rows;
    }

    public String getIdExternal() {
        return idExternal;
    }

    public void setIdExternal(String idExternal) {
        this.idExternal = idExternal;
    }

    public Long getTime() {
        return time;
    }

    public void setTime(Long time) {
        this.time = time;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(id);
        out.writeString(caption);
        out.writeString(identifier);
        out.writeInt(isExpression ? 1 : 0);
        out.writeString(image);
        // Each element writes itself with its own writeToParcel, so a change to the layout of
        // Phone, Group, Variable or Row also changes Parser's bytes.
        out.writeTypedList(phones);
        out.writeTypedList(groups);
        out.writeTypedList(variables);
        out.writeTypedList(rows);
        out.writeString(idExternal);
        // writeValue keeps a null time apart from 0.
        out.writeValue(time);
    }

    public static final Creator<Parser> CREATOR = new Creator<Parser>() {
        public Parser createFromParcel(Parcel in) {
            return new Parser(in);
        }

        public Parser[] newArray(int size) {
            return new Parser[size];
        }
    };
}
