/*
 * Models one operand of an expression: a token type code, an order number, an optional referenced
 * entity id and text value, and an optional extension. The parent Expression sets the expression
 * back link when it builds, copies or unparcels operands. fromMap reads an operand from a backup
 * map and, when importing, replaces its uuid and rewrites entityId to the new uuid if that id was
 * already remapped earlier in the same import.
 */
package com.eldebex.smsparser3.model2;

import android.os.Parcel;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.eldebex.smsparser3.model.type.ScriptToken;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

@DatabaseTable(tableName="ExpressionOperands")
public class ExpressionOperand extends Entity
{
    @Expose
    @SerializedName("Type")
    @DatabaseField(columnName="Type", canBeNull=false)
    private Integer type;

    @Expose
    @SerializedName("idEntity")
    @DatabaseField(columnName="idEntity", canBeNull=true)
    public String entityId;

    @Expose
    @SerializedName("Value")
    @DatabaseField(columnName="Value", canBeNull=true)
    public String value;

    @Expose
    @SerializedName("OrderNumber")
    @DatabaseField(columnName="OrderNumber", canBeNull=false)
    public Integer orderNumber;

    @DatabaseField(columnName="idExpression", foreign=true)
    public Expression expression;

    @Expose
    @SerializedName("Extension")
    @DatabaseField(columnName="idExtension", foreign=true, foreignAutoRefresh=true, maxForeignAutoRefreshLevel=100, canBeNull=true)
    public Extension extension;

    public ExpressionOperand()
    {
    }

    public ExpressionOperand(ScriptToken type)
    {
        this.type = type.code;
    }

    public ExpressionOperand(ScriptToken type, String entityId)
    {
        this.type = type.code;
        this.entityId = entityId;
    }

    /**
     * Fields are read in the same order writeToParcel writes them; the expression link is not part
     * of the parcel.
     */
    private ExpressionOperand(Parcel in)
    {
        this.type = (Integer)in.readValue(Integer.class.getClassLoader());
        this.entityId = in.readString();
        this.value = in.readString();
        this.orderNumber = (Integer)in.readValue(Integer.class.getClassLoader());
        this.extension = (Extension)in.readValue(Extension.class.getClassLoader());
        this.uuid = in.readString();
    }

    public static final Creator<ExpressionOperand> CREATOR = new Creator<ExpressionOperand>()
    {
        @Override
        public ExpressionOperand createFromParcel(Parcel source)
        {
            return new ExpressionOperand(source);
        }

        @Override
        public ExpressionOperand[] newArray(int size)
        {
            return new ExpressionOperand[size];
        }
    };

    //Создать клон операнда со всеми дополнениями
    @Override
    public final Entity copy(boolean importing) throws CloneNotSupportedException
    {
        // Only the extension is copied deeply; the expression link still points at the original
        // until the caller, such as Expression.copy, resets it.
        ExpressionOperand eo = (ExpressionOperand)super.copy(importing);
        if (this.extension != null) {
            eo.extension = ((Extension)this.extension.copy(importing));
        }
        return eo;
    }

    //Создать операнд из Map
    public final HashMap<String, String> fromMap(int backupVersion, Map<String, Object> map, boolean importing, HashMap<String, String> abusiveUuids)
    {
        this.uuid = map.get("id").toString();
        // Numbers in a parsed JSON map arrive as Double, so 3.0 becomes 3; a missing Type or
        // OrderNumber key throws NullPointerException.
        this.type = ((Double)map.get("Type")).intValue();
        this.orderNumber = ((Double)map.get("OrderNumber")).intValue();
        this.entityId = (map.containsKey("idEntity") ? map.get("idEntity").toString() : null);
        this.value = (map.containsKey("Value") ? map.get("Value").toString() : null);
        if (importing)
        {
            String newUuid = UUID.randomUUID().toString();
            abusiveUuids.put(this.uuid, newUuid);
            this.uuid = newUuid;
            // Only ids recorded before this operand are rewritten; an entity whose uuid is
            // remapped after this call keeps its old id here.
            if (abusiveUuids.containsKey(this.entityId)) {
                this.entityId = ((String)abusiveUuids.get(this.entityId));
            }
        }
        if (map.containsKey("Extension"))
        {
            Map extension = (Map)map.get("Extension");
            this.extension = new Extension();
            // The nested extension reads and updates the same id map, so uuids it remaps are
            // visible to operands read later.
            abusiveUuids.putAll(this.extension.fromMap(backupVersion, extension, importing, abusiveUuids));
        }
        return abusiveUuids;
    }

    public final void setType(ScriptToken type) {
        this.type = type.code;
    }

    public final ScriptToken getType() {
        // The stored code is used as an index into ScriptToken.values(), so 2 gives the third
        // constant; a code outside the range throws ArrayIndexOutOfBoundsException.
        return ScriptToken.values()[this.type];
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // writeValue is used for the Integer fields so that a null type or order number is written
        // and read back as null.
        dest.writeValue(this.type);
        dest.writeString(this.entityId);
        dest.writeString(this.value);
        dest.writeValue(this.orderNumber);
        dest.writeValue(this.extension);
        dest.writeString(this.uuid);
    }
}
