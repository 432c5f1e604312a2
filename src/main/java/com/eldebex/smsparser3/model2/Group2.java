/*
 * Models one value slot of a parser. It is stored in the Groups table, sent as JSON through the
 * exposed fields, and passed between Android components as a Parcelable. fromMap fills it from a
 * generic key/value map and, when asked, swaps its id for a fresh UUID while recording the
 * old-to-new pair in a shared replaceMap that later loaders consult. copy and the Parcel pair
 * duplicate it together with its two expressions. The parser back-reference is set by the owning
 * Parser2, not by these methods.
 */
package com.eldebex.smsparser3.model2;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.eldebex.smsparser.api.types.ValueType;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

@DatabaseTable(tableName = "Groups")
public class Group2 extends Entity {

	/**
	 * Plain field with no ORM or JSON annotation; only the Parcel pair carries it, and copy clears
	 * it.
	 */
	public String idParser;

	@Expose
	@SerializedName("Caption")
	@DatabaseField(canBeNull = false, columnName = "Caption")
	public String caption;

	@Expose
	@SerializedName("DefaultValue")
	@DatabaseField(canBeNull = false, columnName = "DefaultValue")
	public String defaultValue;

	@Expose
	@SerializedName("OrderNumber")
	@DatabaseField(canBeNull = false, columnName = "OrderNumber")
	public Integer orderNumber;

	@Expose
	@SerializedName("Type")
	@DatabaseField(canBeNull = false, columnName = "Type")
	public Integer type;
	
	@Expose
	@SerializedName("DateTimeFormat")
	@DatabaseField(canBeNull = true, columnName = "DateTimeFormat")
	public String dateTimeFormat;
	
	@Expose
	@SerializedName("Expression")
	@DatabaseField(canBeNull = false, columnName = "idExpression", foreign = true, foreignAutoRefresh = true, maxForeignAutoRefreshLevel = 100)
	public Expression expression;
	
	@Expose
	@SerializedName("ReplaceExpression")
	@DatabaseField(canBeNull = true, columnName = "idReplaceExpression", foreign = true, foreignAutoRefresh = true, maxForeignAutoRefreshLevel = 100)
	public Expression replaceExpression;
	
	/**
	 * Back-reference to the owning parser, written only as the idParser foreign key column; it is
	 * neither exposed to JSON nor parceled, so owners reassign it after loading, copying or
	 * unparceling.
	 */
	@DatabaseField(columnName = "idParser", foreign = true)
	public Parser2 parser;
	
	/**
	 * The current value shown in lists (like Variable2.name); not stored.
	 */
	public String serverId;
	
	public Group2() {
		// New groups default to the TEXT value type until fromMap or a caller overrides it.
		this.type = ValueType.TEXT.getValue();
	}
	
	public final ValueType getType() {
		// The stored number is used as an index into ValueType.values(), so an out-of-range number
		// throws ArrayIndexOutOfBoundsException and a null one throws NullPointerException on
		// unboxing.
		return ValueType.values()[this.type];
	}
	
	@Override
	public String toString() {		
		return this.caption;
	}

	/**
	 * Requires the id, Caption, Type and OrderNumber keys, with both numbers held as Double or the
	 * cast throws; DefaultValue and DateTimeFormat become null when absent, and ver is only passed
	 * on to the expressions.
	 */
	public final HashMap<String, String> fromMap(int ver, Map<String, Object> map, boolean regenerateIds, HashMap<String, String> replaceMap) {

		uuid = map.get("id").toString();
		caption = map.get("Caption").toString();		
		type = ((Double)map.get("Type")).intValue();
		orderNumber = ((Double)map.get("OrderNumber")).intValue();				
		defaultValue = map.containsKey("DefaultValue") ? map.get("DefaultValue").toString() : null;
		dateTimeFormat = map.containsKey("DateTimeFormat") ? map.get("DateTimeFormat").toString() : null;
		
		// Give the entity a new id and remember the old-to-new mapping
		if (regenerateIds) {
			// Example: id a becomes a random UUID b and replaceMap gains a to b, so records loaded
			// later with the same map can repoint references to a.
			String newGuid = UUID.randomUUID().toString();
			replaceMap.put(uuid, newGuid);
			uuid = newGuid;
		}
		
		// Expressions
		if (map.containsKey("Expression")){
			Map<String, Object> itemMap = (Map<String, Object>) map.get("Expression");
			
			expression = new Expression();
			// The nested loader receives the same replaceMap and whatever map it returns is merged
			// back, so ids regenerated inside the expression also reach the caller.
			replaceMap.putAll(expression.fromMap(ver, itemMap, regenerateIds, replaceMap));		
		}
		if (map.containsKey("ReplaceExpression")){
			Map<String, Object> itemMap = (Map<String, Object>) map.get("ReplaceExpression");
			
			replaceExpression = new Expression();
			replaceMap.putAll(replaceExpression.fromMap(ver, itemMap, regenerateIds, replaceMap));		
		}	
		
		return replaceMap;
	}

	@Override
	public final Entity copy(boolean regenerateIds) throws CloneNotSupportedException {

		Group2 item = (Group2)super.copy(regenerateIds);
		
		// Only the parser id string is dropped here; the parser field is left for the caller to
		// set, as Parser2.copy does.
		item.idParser = null;
		
		// expressions
		if (expression != null)
			item.expression = (Expression)expression.copy(regenerateIds);
		// Each expression is replaced by its own copy, made with the same regenerateIds flag as
		// the group.
		if (replaceExpression != null)
			item.replaceExpression = (Expression)replaceExpression.copy(regenerateIds);
		
		return item;
	}
	
	// ---------------------------
	// Parcelable
	// ---------------------------
	
	public static final Parcelable.Creator<Group2> CREATOR = new Parcelable.Creator<Group2>() {
		// распаковываем объект из Parcel
		public Group2 createFromParcel(Parcel in) {
			return new Group2(in);
		}

		public Group2[] newArray(int size) {
			return new Group2[size];
		}
	};

	/**
	 * Reads fields in exactly the order writeToParcel writes them; changing one side without the
	 * other shifts every later value.
	 */
	private Group2(Parcel in) {
		this.idParser = in.readString();
		this.caption = in.readString();
		this.defaultValue = in.readString();
		this.orderNumber = (Integer)in.readValue(Integer.class.getClassLoader());
		this.type = (Integer)in.readValue(Integer.class.getClassLoader());
		this.dateTimeFormat = in.readString();
		this.expression = (Expression)in.readParcelable(Expression.class.getClassLoader());
		this.replaceExpression = (Expression)in.readParcelable(Expression.class.getClassLoader());
		this.uuid = in.readString();
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(this.idParser);
		out.writeString(this.caption);
		out.writeString(this.defaultValue);
		// writeValue is used for the Integer fields so a null number survives the round trip,
		// which writeInt could not carry.
		out.writeValue(this.orderNumber);
		out.writeValue(this.type);
		out.writeString(this.dateTimeFormat);
		out.writeParcelable(this.expression, flags);
		out.writeParcelable(this.replaceExpression, flags);
		out.writeString(this.uuid);
	}	
}
