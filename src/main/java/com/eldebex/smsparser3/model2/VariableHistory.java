/*
 * Records one value that a variable held, stored in the VariableHistories table and linked to an
 * optional Period and to a ParserHistory. loadFromMap fills the record from a generic map. When
 * new UUIDs are generated, it also rewrites the variable reference through the shared id map.
 */
package com.eldebex.smsparser3.model2;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

@DatabaseTable(tableName = "VariableHistories")
public class VariableHistory extends Entity {
	
	public static final Parcelable.Creator<VariableHistory> CREATOR = new Parcelable.Creator<VariableHistory>() {
		@Override
		public VariableHistory[] newArray(int size) {
			return new VariableHistory[size];
		}
		
		@Override
		public VariableHistory createFromParcel(Parcel source) {
			return new VariableHistory(source);
		}
	};
	
	@Expose
	@SerializedName("idVariable")
	@DatabaseField(columnName = "idVariable", canBeNull = false)
	public String variableId;
	
	@Expose
	@SerializedName("Value")
	@DatabaseField(columnName = "Value", canBeNull = false)
	public String value;
	
	@Expose
	@SerializedName("Period")
	@DatabaseField(columnName = "idPeriod", canBeNull = true, foreign = true, foreignAutoRefresh = true, maxForeignAutoRefreshLevel = 100)
	public Period period;
	
	@DatabaseField(columnName = "idParserHistory", foreign = true)
	public ParserHistory parserHistory;
	
	public VariableHistory() {}
	
	/**
	 * The keys id, idVariable and Value are required; a missing one throws NullPointerException.
	 */
	public final HashMap<String, String> loadFromMap(Map<String, Object> map, boolean generateUuid, HashMap<String, String> idMapping) {
		uuid = map.get("id").toString();
		variableId = map.get("idVariable").toString();
		value = map.get("Value").toString();
		
		if(generateUuid) {
			String oldUuid = uuid;
			uuid = UUID.randomUUID().toString();
			idMapping.put(oldUuid, uuid);
			
			// variableId is rewritten only if the variable's old id was already recorded, so
			// variables must be loaded with generateUuid before their histories. For example, with
			// a -> b in the map, idVariable a becomes b, while an unknown id is left as it is.
			if(idMapping.containsKey(variableId))
				variableId = idMapping.get(variableId);
		}
		
		if(map.containsKey("Period")) {
			@SuppressWarnings("unchecked")
			Map<String, Object> periodMap = ((Map<String, Object>) map.get("Period"));
			period = new Period();
			idMapping.putAll(period.fromMap(periodMap, generateUuid, idMapping));
		}
		
		return idMapping;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(variableId);
		dest.writeString(value);
		// The Period goes through writeValue, so the constructor reads it back with readValue and
		// a cast; both sides must keep this order.
		dest.writeValue(period);
		dest.writeString(uuid);
	}
	
	private VariableHistory(Parcel in) {
		variableId = in.readString();
		value = in.readString();
		period = (Period) in.readValue(Period.class.getClassLoader());
		uuid = in.readString();
	}
}
