/*
 * Holds one typed setting of an extension, stored in the Parameters table with an optional linked
 * expression, and carried through JSON, generic maps, copies and Parcels. The type is kept as a
 * number behind setType and getType. fromMap follows the same id-regeneration scheme as the other
 * entities, sharing one replaceMap with its expression.
 */
package com.eldebex.smsparser3.model2;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.eldebex.smsparser3.model.type.ParameterKey;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

@DatabaseTable(tableName = "Parameters")
public class Parameter extends Entity {

	@Expose
	@SerializedName("Type")
	@DatabaseField(canBeNull = false, columnName = "Type")
	private Integer type;
	
	@Expose
	@SerializedName("Value")
	@DatabaseField(canBeNull = true, columnName = "Value")
	public String value;
	
	@Expose
	@SerializedName("Expression")
	@DatabaseField(canBeNull = true, columnName = "idExpression", foreign = true, foreignAutoRefresh = true, maxForeignAutoRefreshLevel = 100)
	public Expression expression;		
	
	/**
	 * Back-reference to the owning extension, kept only as the idExtension column; it is neither
	 * exposed to JSON nor written to the Parcel.
	 */
	@DatabaseField(columnName = "idExtension", foreign = true)
	Extension extension;
	
	public Parameter() {
	}
	
	/**
	 * setType stores the key's code, while getType indexes ParameterKey.values() by the stored
	 * number, so a round trip returns the same key only when each key's code equals its position
	 * in the enum.
	 */
	public final void setType(ParameterKey value) {
		this.type = value.code;
	}

	public final ParameterKey getType() {
		return ParameterKey.values()[this.type];
	}

	public final HashMap<String, String> fromMap(int ver, Map<String, Object> map, boolean regenerateIds, HashMap<String, String> replaceMap) {

		uuid = map.get("id").toString();
		// Type must arrive as a Double or the cast throws, the id key is required, and Value
		// becomes null when absent.
		type = ((Double)map.get("Type")).intValue();
		value = map.containsKey("Value") ? map.get("Value").toString() : null;		
		
		// Give the entity a new id and remember the old-to-new mapping
		if (regenerateIds) {
			String newGuid = UUID.randomUUID().toString();
			replaceMap.put(uuid, newGuid);
			uuid = newGuid;
		}
		
		// Expressions
		if (map.containsKey("Expression")){
			Map<String, Object> itemMap = (Map<String, Object>) map.get("Expression");
			
			expression = new Expression();
			// Any ids regenerated for the expression are merged back into replaceMap for the
			// caller.
			replaceMap.putAll(expression.fromMap(ver, itemMap, regenerateIds, replaceMap));		
		}
		
		return replaceMap;
	}

	@Override
	public final Entity copy(boolean regenerateIds) throws CloneNotSupportedException {

		Parameter item = (Parameter)super.copy(regenerateIds);
				
		// expressions
		if (expression != null)
			item.expression = (Expression)expression.copy(regenerateIds);
		
		return item;
	}
	
	// ---------------------------
	// Parcelable
	// ---------------------------
	
	public static final Parcelable.Creator<Parameter> CREATOR = new Parcelable.Creator<Parameter>() {
		// распаковываем объект из Parcel
		public Parameter createFromParcel(Parcel in) {
			return new Parameter(in);
		}

		public Parameter[] newArray(int size) {
			return new Parameter[size];
		}
	};

	private Parameter(Parcel in) {
		this.type = (Integer)in.readValue(Integer.class.getClassLoader());
		this.value = in.readString();
		// The expression goes through readValue and writeValue, which record the class with the
		// object, so both sides must keep using that pair to stay aligned.
		this.expression = (Expression)in.readValue(Expression.class.getClassLoader());
		this.uuid = in.readString();
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeValue(this.type);
		out.writeString(this.value);
		out.writeValue(this.expression);
		out.writeString(this.uuid);
	}

}
