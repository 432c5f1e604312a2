/*
 * Models a parser variable in the Variables table, persisted by ORMLite, serialized with Gson and
 * parcelled between Android components. loadFromMap fills the variable from a generic map. When
 * asked, it swaps in a fresh random UUID and records the old-to-new pair in the shared id map, so
 * later records that refer to the old id can be rewritten. Runtime-only fields such as name, date
 * and enabled have no database column but still travel through the Parcel.
 */
package com.eldebex.smsparser3.model2;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.eldebex.smsparser.api.types.ValueType;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

@DatabaseTable(tableName = "Variables")
public class Variable2 extends Entity {
	
	public static final Parcelable.Creator<Variable2> CREATOR = new Parcelable.Creator<Variable2>() {
		@Override
		public Variable2[] newArray(int size) {
			return new Variable2[size];
		}
		
		@Override
		public Variable2 createFromParcel(Parcel source) {
			return new Variable2(source);
		}
	};
	
	@Expose
	@SerializedName("IsCumulative")
	@DatabaseField(columnName = "IsCumulative", canBeNull = false)
	public boolean cumulative;
	
	@Expose
	@SerializedName("Caption")
	@DatabaseField(columnName = "Caption", canBeNull = false)
	public String caption;
	
	@Expose
	@SerializedName("DefaultValue")
	@DatabaseField(columnName = "DefaultValue", canBeNull = false)
	public String defaultValue;
	
	@Expose
	@SerializedName("Type")
	@DatabaseField(columnName = "Type", canBeNull = false)
	public Integer type;
	
	@Expose
	@SerializedName("DateTimeFormat")
	@DatabaseField(columnName = "DateTimeFormat", canBeNull = true)
	public String dateTimeFormat;
	
	@Expose
	@SerializedName("Expression")
	@DatabaseField(columnName = "idExpression", canBeNull = false, foreign = true, foreignAutoRefresh = true, maxForeignAutoRefreshLevel = 100)
	public Expression expression;
	
	@Expose
	@SerializedName("OrderNumber")
	@DatabaseField(columnName = "OrderNumber", canBeNull = false)
	public Integer orderNumber;
	
	@Expose
	@SerializedName("Splitter")
	@DatabaseField(columnName = "Splitter", canBeNull = true)
	public String splitter;
	
	@DatabaseField(columnName = "idParser", foreign = true)
	public Parser2 parser;
	
	/**
	 * date, values, name and enabled carry no DatabaseField, so ORMLite neither stores nor loads
	 * them.
	 */
	public Date date;
	
	public ArrayList<Period> values;
	
	public String name;
	
	public boolean enabled;
	
	/**
	 * New variables default to TEXT values and a single-space splitter; loadFromMap restores the
	 * same splitter when the map has none.
	 */
	public Variable2() {
		type = ValueType.TEXT.getValue();
		splitter = " ";
	}
	
	@Override
	public final Entity copy(boolean generateUuid) throws CloneNotSupportedException {
		Variable2 variable = (Variable2) super.copy(generateUuid);
		
		// The copy starts with no name, so it does not carry over the source's runtime name.
		variable.name = null;
		
		if(expression != null)
			variable.expression = (Expression) expression.copy(generateUuid);
		
		return variable;
	}
	
	/**
	 * The keys id, IsCumulative, Caption, DefaultValue, Type and OrderNumber must be present, or a
	 * NullPointerException is thrown. Numbers are cast to Double and truncated. The generateUuid
	 * flag is passed on to the Expression as well.
	 */
	public final HashMap<String, String> loadFromMap(int idSMS, Map<String, Object> map, boolean generateUuid, HashMap<String, String> idMapping) {
		uuid = map.get("id").toString();
		cumulative = (Boolean) map.get("IsCumulative");
		caption = map.get("Caption").toString();
		defaultValue = map.get("DefaultValue").toString();
		type = ((Double) map.get("Type")).intValue();
		orderNumber = ((Double) map.get("OrderNumber")).intValue();
		dateTimeFormat = map.containsKey("DateTimeFormat") ? map.get("DateTimeFormat").toString() : null;
		
		// The old-to-new pair goes into idMapping before the Expression is read, so the
		// Expression's fromMap already receives it. For example, old id a and new id b leave a ->
		// b in the map.
		if(generateUuid) {
			String oldUuid = uuid;
			uuid = UUID.randomUUID().toString();
			idMapping.put(oldUuid, uuid);
		}
		
		if(map.containsKey("Expression")) {
			@SuppressWarnings("unchecked")
			Map<String, Object> expressionMap = ((Map<String, Object>) map.get("Expression"));
			expression = new Expression();
			idMapping.putAll(expression.fromMap(idSMS, expressionMap, generateUuid, idMapping));
		}
		
		splitter = map.containsKey("Splitter") ? map.get("Splitter").toString() : " ";
		
		return idMapping;
	}
	
	public final ValueType getType() {
		// type indexes ValueType.values() directly, so a value outside the array throws
		// ArrayIndexOutOfBoundsException.
		return ValueType.values()[type];
	}
	
	@Override
	public String toString() {
		return caption;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeValue(enabled);
		dest.writeString(name);
		// -1 marks a missing date
		dest.writeLong(date != null ? date.getTime() : -1);
		dest.writeValue(cumulative);
		dest.writeString(splitter);
		dest.writeString(caption);
		dest.writeString(defaultValue);
		dest.writeValue(type);
		dest.writeString(dateTimeFormat);
		dest.writeParcelable(expression, flags);
		dest.writeValue(orderNumber);
		dest.writeString(uuid);
	}
	
	/**
	 * The read order must match writeToParcel field for field; enabled and cumulative come back as
	 * Boolean objects and are unboxed.
	 */
	private Variable2(Parcel in) {
		enabled = (Boolean) in.readValue(Boolean.class.getClassLoader());
		name = in.readString();
		long aLong = in.readLong();
		date = aLong == -1 ? null : new Date(aLong);
		cumulative = (Boolean) in.readValue(Boolean.class.getClassLoader());
		splitter = in.readString();
		caption = in.readString();
		defaultValue = in.readString();
		type = (Integer) in.readValue(Integer.class.getClassLoader());
		dateTimeFormat = in.readString();
		expression = in.readParcelable(Expression.class.getClassLoader());
		orderNumber = (Integer) in.readValue(Integer.class.getClassLoader());
		uuid = in.readString();
	}
}
