/*
 * Carries a parser between the app and a client: a mutable bean, filled through setters, that
 * writes its five fields into a Parcel and reads them back in one fixed order.
 */
package com.eldebex.smsparser.api.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A parser as JSON, for export and import. An import replaces the parser imported earlier with the
 * same idExternal and time.
 */
public class ExternalParserData implements Parcelable {

    private String id;
    private String caption;
    private String json;
    private String idExternal;
    /**
     * A boxed Long so it can be null; writeValue records the type along with the value, so a null
     * time survives the trip.
     */
    private Long time;

    public ExternalParserData() {
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them; moving a line on one side
     * only would shift every later field.
     */
    private ExternalParserData(Parcel in) {
        id = in.readString();
        caption = in.readString();
        json = in.readString();
        idExternal = in.readString();
        // readValue returns an Object that the cast turns into a Long, or null when null was
        // written.
        time = (Long) in.readValue(Long.class.getClassLoader());
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public String getJson() {
        return json;
    }

    public void setJson(String json) {
        this.json = json;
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
        out.writeString(json);
        out.writeString(idExternal);
        out.writeValue(time);
    }

    /**
     * readNullable uses this on both sides of exportParser and importParser.
     */
    public static final Creator<ExternalParserData> CREATOR = new Creator<ExternalParserData>() {
        public ExternalParserData createFromParcel(Parcel in) {
            return new ExternalParserData(in);
        }

        public ExternalParserData[] newArray(int size) {
            return new ExternalParserData[size];
        }
    };
}
