/*
 * Base for the stored model types: every instance gets a random string uuid that serves as the
 * database id and the JSON "id" key, and equality and hashing go by that uuid among objects of the
 * same class. Subclasses build deep clones on copy, where importing asks for fresh uuids, and use
 * the list helpers to parcel child collections. persisted starts false and only markPersisted sets
 * it.
 */
package com.eldebex.smsparser3.model2;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

public abstract class Entity implements Parcelable, Cloneable {

    @Expose
    @SerializedName("id")
    @DatabaseField(id=true, canBeNull=false, columnName="id")
    protected String uuid;

    protected boolean persisted;

    protected final int defaultLimit = 100;

    public Entity()
    {
        this.uuid = UUID.randomUUID().toString();
    }

    //Создать клон сущности
    public Entity copy(boolean importing) throws CloneNotSupportedException {
        // Object.clone makes a shallow copy: fields that refer to other objects still point at the
        // same instances until an overriding copy replaces them.
        Entity e = (Entity)super.clone();
        if (importing) {
            e.uuid = UUID.randomUUID().toString();
        }
        return e;
    }

    //Получить id
    public final String getUuid() {
        return this.uuid;
    }

    //Установить id
    public final void setUuid(String uuid)
    {
        this.uuid = uuid;
    }

    /**
     * The count goes before the list so the reader can tell null (-1) from an empty list (0).
     */
    protected static <T extends Entity> void writeEntityList(Parcel dest, Collection<T> obj)
    {
        if (obj != null)
        {
            dest.writeInt(obj.size());
            dest.writeTypedList(new ArrayList(obj));
        }
        else
        {
            dest.writeInt(-1);
        }
    }

    public static ArrayList<String> collectIds(Collection<? extends Entity> obj)
    {
        ArrayList ret = new ArrayList();
        for (Entity entity : obj) {
            ret.add(entity.uuid);
        }
        return ret;
    }

    /**
     * Mirrors writeEntityList: a count of -1 yields null and any other count reads the list that
     * follows, so reads must happen in the same order as the writes.
     */
    protected static <T extends Entity> Collection<T> readEntityList(Parcel in, Creator<T> creator)
    {
        Object ret = null;
        int count = in.readInt();
        if (count >= 0)
        {
            ret = new ArrayList(count);
            in.readTypedList((List)ret, creator);
        }
        return (Collection)ret;
    }

    public boolean isDeletable()
    {
        return true;
    }

    //Помечает объект как сохранённый
    public final void markPersisted()
    {
        this.persisted = true;
    }

    //Возвращает, был ли объект помечен как сохранённый
    public final boolean isPersisted()
    {
        return this.persisted;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object object) {
        boolean same = false;
        if (object == this) {
            same = true;
        } else if (object != null && object.getClass() == this.getClass()) {
            Entity another = (Entity) object;
            same = this.uuid.equals(another.uuid);
        }
        return same;
    }

    @Override
    public int hashCode() {
        return this.uuid != null ? this.uuid.hashCode() : 0;
    }

}
