/*
 * Immutable task definition sent over Binder in the order id, type, menuTitle, caption; TaskType
 * goes out as getValue() and is looked up by position in TaskType.values() on reading.
 */
package com.eldebex.smsparser.api.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.eldebex.smsparser.api.types.TaskType;

/**
 * A task that the app can run.
 */
public class Task implements Parcelable {

    private final String id;
    private final TaskType type;
    private final String menuTitle;
    private final String caption;

    public Task(String id, TaskType type, String menuTitle, String caption) {
        this.id = id;
        this.type = type;
        this.menuTitle = menuTitle;
        this.caption = caption;
    }

    private Task(Parcel in) {
        // An int outside values() throws ArrayIndexOutOfBoundsException; a null type would already
        // have thrown NullPointerException in writeToParcel.
        this(in.readString(), TaskType.values()[in.readInt()], in.readString(), in.readString());
    }

    public String getId() {
        return id;
    }

    public TaskType getType() {
        return type;
    }

    public String getMenuTitle() {
        return menuTitle;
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
        out.writeString(caption);
    }

    public static final Creator<Task> CREATOR = new Creator<Task>() {
        public Task createFromParcel(Parcel in) {
            return new Task(in);
        }

        public Task[] newArray(int size) {
            return new Task[size];
        }
    };
}
