/*
 * Models an extension: a list of parameters keyed by ParameterKey and an optional nested
 * expression, both stored as database relations and JSON keys. copy, fromMap and the parcel
 * constructor rebuild the parameter list with each parameter's extension pointing back at this
 * object, and copy and fromMap also rebuild the expression. The parameter helpers create the list
 * on first use and find parameters by comparing getType() with the key.
 */
package com.eldebex.smsparser3.model2;

import android.os.Parcel;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;
import com.eldebex.smsparser3.model.type.ParameterKey;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

@DatabaseTable(tableName="Extensions")
public class Extension extends Entity
{
    @Expose
    @SerializedName("Parameters")
    @ForeignCollectionField(eager=true)
    public Collection<Parameter> parameters;

    @Expose
    @SerializedName("Expression")
    @DatabaseField(columnName="idExpression", foreign=true, foreignAutoRefresh=true, maxForeignAutoRefreshLevel=100, canBeNull=true)
    public Expression expression;

    public Extension()
    {
    }

    /**
     * Reads expression, uuid and parameters in the order writeToParcel writes them.
     */
    private Extension(Parcel in)
    {
        this.expression = (Expression)in.readValue(Expression.class.getClassLoader());
        this.uuid = in.readString();
        this.parameters = readEntityList(in, Parameter.CREATOR);
        if (this.parameters != null) {
            for (Parameter param : this.parameters) {
                param.extension = this;
            }
        }
    }

    public static final Creator<Extension> CREATOR = new Creator<Extension>()
    {
        @Override
        public Extension createFromParcel(Parcel source)
        {
            return new Extension(source);
        }

        @Override
        public Extension[] newArray(int size)
        {
            return new Extension[size];
        }
    };

    //Создать клон расширения со всеми параметрами и выражением
    @Override
    public final Entity copy(boolean importing) throws CloneNotSupportedException
    {
        Extension e = (Extension)super.copy(importing);
        if (this.parameters != null)
        {
            e.parameters = new ArrayList();
            for (Parameter param : this.parameters)
            {
                Parameter newParam = (Parameter)param.copy(importing);
                newParam.extension = e;
                e.parameters.add(newParam);
            }
        }
        if (this.expression != null) {
            // The nested expression is deep-copied, and with importing it gets a new uuid as well.
            e.expression = ((Expression)this.expression.copy(importing));
        }
        return e;
    }

    //Создать расширение из Map
    public final HashMap<String, String> fromMap(int backupVersion, Map<String, Object> map, boolean importing, HashMap<String, String> abusiveUuids)
    {
        this.uuid = map.get("id").toString();
        if (importing)
        {
            String newUuid = UUID.randomUUID().toString();
            abusiveUuids.put(this.uuid, newUuid);
            this.uuid = newUuid;
        }
        // The expression is read before the parameters, so uuids it remaps are already in
        // abusiveUuids when the parameters are read.
        if (map.containsKey("Expression"))
        {
            Map expression = (Map)map.get("Expression");
            this.expression = new Expression();
            abusiveUuids.putAll(this.expression.fromMap(backupVersion, expression, importing, abusiveUuids));
        }
        // Parameters are replaced only when the key holds a non-empty list; otherwise the current
        // list stays.
        if ((map.containsKey("Parameters")) && (((ArrayList)map.get("Parameters")).size() > 0))
        {
            ArrayList<Parameter> newParams = new ArrayList();
            for (Map param : (ArrayList<Map>)map.get("Parameters") )
            {
                Parameter newParam = new Parameter();
                newParam.extension = this;
                abusiveUuids.putAll(newParam.fromMap(backupVersion, param, importing, abusiveUuids));
                newParams.add(newParam);
            }
            this.parameters = newParams;
        }
        return abusiveUuids;
    }

    public final void addIntParameter(ParameterKey key, int value)
    {
        // Replaces the first parameter with this key; the number is stored as decimal text, so 42
        // becomes "42".
        addParameter(key, String.valueOf(value), true);
    }

    //При replace удаляется первый параметр с тем же ключом
    public final void addParameter(ParameterKey key, String value, boolean replace)
    {
        // The list is created lazily, so parameters may be null until the first add or attach.
        if (this.parameters == null) {
            this.parameters = new ArrayList();
        }
        if (replace) {
            // Removes at most one parameter with the key; any further duplicates stay.
            removeParameter(key);
        }
        Parameter newParam = new Parameter();
        newParam.setType(key);
        this.parameters.add(newParam);
        // The value is set after the add, which still takes effect because the list holds this
        // same object.
        newParam.value = value;
        newParam.extension = this;
    }

    public final void attachParameter(Parameter param)
    {
        if (this.parameters == null) {
            this.parameters = new ArrayList();
        }
        this.parameters.add(param);
        // The parameter is not removed from a previous extension's list; only its back link moves
        // here.
        param.extension = this;
    }

    public final boolean hasParameter(ParameterKey key)
    {
        if (this.parameters != null) {
            for (Parameter param : this.parameters) {
                if (param.getType() == key) {
                    return true;
                }
            }
        }
        return false;
    }

    public final Parameter getParameter(ParameterKey key)
    {
        if (this.parameters != null) {
            for (Parameter param : this.parameters) {
                // Returns the first match in list order, or null when nothing matches or the list
                // is null.
                if (param.getType() == key) {
                    return param;
                }
            }
        }
        return null;
    }

    public final void setIntParameter(ParameterKey key, int value)
    {
        // Unlike addIntParameter, this appends without removing, so an earlier parameter with the
        // same key stays and getParameter keeps returning that earlier one.
        addParameter(key, String.valueOf(value), false);
    }

    public final ArrayList<Parameter> getParameters(ParameterKey key)
    {
        // A new list is returned every time, empty when nothing matches, so callers can change it
        // without touching parameters.
        ArrayList<Parameter> ret = new ArrayList();
        if (this.parameters != null) {
            for (Parameter param : this.parameters) {
                if (param.getType() == key) {
                    ret.add(param);
                }
            }
        }
        return ret;
    }

    public final void removeParameter(ParameterKey key)
    {
        if (this.parameters != null) {
            for (Parameter param : this.parameters) {
                if (param.getType() == key)
                {
                    // remove matches by equals, that is by uuid; the loop stops right after it so
                    // iteration does not continue over a list that has just changed.
                    this.parameters.remove(param);
                    break;
                }
            }
        }
    }

    public final void clearParameters()
    {
        if (this.parameters != null) {
            // A null list stays null.
            this.parameters.clear();
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeValue(this.expression);
        dest.writeString(this.uuid);
        writeEntityList(dest, this.parameters);
    }
}
