/*
 * Models a statistic definition kept in the Statistics table, serialized with Gson and passed
 * between Android components as a Parcelable. Its type and calculation type are stored as Integer
 * columns and turned into enum constants by indexing each enum's values() array, and getMenuTitle
 * uses the type to pick a localized menu string. loadFromMap fills the object from a generic map,
 * builds the optional Extension and Expression children and merges their id mappings into the
 * caller's map. copy and the Parcel round trip both carry the two children along with the scalar
 * fields.
 */
package com.eldebex.smsparser3.model2;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.eldebex.smsparser.api.types.StatisticCalculationType;
import com.eldebex.smsparser.api.types.StatisticType;
import com.eldebex.smsparser3.R;

import java.util.HashMap;
import java.util.Map;

@DatabaseTable(tableName = "Statistics")
public class Statistic2 extends Entity {
	
	/**
	 * Android rebuilds instances through this creator, which delegates to the private Parcel
	 * constructor.
	 */
	public static final Parcelable.Creator<Statistic2> CREATOR = new Parcelable.Creator<Statistic2>() {
		
		@Override
		public Statistic2[] newArray(int size) {
			return new Statistic2[size];
		}
		
		@Override
		public Statistic2 createFromParcel(Parcel source) {
			return new Statistic2(source);
		}
	};
	
	/**
	 * Holds the StatisticType's integer value; it stays null until setType or loadFromMap runs, so
	 * calling getType before then fails when the null is unboxed.
	 */
	@Expose
	@SerializedName("Type")
	@DatabaseField(columnName = "Type", canBeNull = false)
	private Integer type;
	
	@Expose
	@SerializedName("CalculationType")
	@DatabaseField(columnName = "CalculationType", canBeNull = false)
	private Integer calculationType;
	
	@Expose
	@SerializedName("Caption")
	@DatabaseField(columnName = "Caption", canBeNull = false)
	public String caption;
	
	@Expose
	@SerializedName("Extension")
	@DatabaseField(columnName = "idExtension", canBeNull = true, foreign = true, foreignAutoRefresh = true, maxForeignAutoRefreshLevel = 100)
	public Extension extension;
	
	@Expose
	@SerializedName("Expression")
	@DatabaseField(columnName = "idExpression", canBeNull = false, foreign = true, foreignAutoRefresh = true, maxForeignAutoRefreshLevel = 100)
	public Expression expression;
	
	public String name;
	
	/**
	 * Only calculationType gets a default (SUM); type must be set separately before getType or
	 * getMenuTitle is called.
	 */
	public Statistic2() {
		this.calculationType = StatisticCalculationType.SUM.getValue();
	}
	
	@Override
	public final Entity copy(boolean generateUuid) throws CloneNotSupportedException {
		// Each non-null child is replaced by the result of its own copy, made with the same
		// generateUuid flag.
		Statistic2 statistic = (Statistic2) super.copy(generateUuid);
		
		if(extension != null)
			statistic.extension = (Extension) extension.copy(generateUuid);
		
		if(expression != null)
			statistic.expression = (Expression) expression.copy(generateUuid);
		
		return statistic;
	}
	
	public final String getMenuTitle(Context context) {
		switch(getType()) {
			case LAST_DAYS:
				return context.getResources().getString(R.string.menu_statistics_last_days);
			case DAY:
				return context.getResources().getString(R.string.menu_statistics_day);
			case WEEK:
				return context.getResources().getString(R.string.menu_statistics_week);
			case MONTH:
				return context.getResources().getString(R.string.menu_statistics_month);
			case YEAR:
				return context.getResources().getString(R.string.menu_statistics_year);
			// Any type without a menu string here yields an empty title rather than null.
			default:
				return "";
		}
	}
	
	/**
	 * The keys id, Type, CalculationType and Caption must be present, or a NullPointerException is
	 * thrown. Numbers are cast to Double and truncated, so 3.0 becomes 3. Both children are read
	 * with generateUuid false, and the id pairs they return are added into idMapping, which is
	 * also the return value.
	 */
	public final HashMap<String, String> loadFromMap(int idSMS, Map<String, Object> map, HashMap<String, String> idMapping) {
		uuid = map.get("id").toString();
		type = ((Double) map.get("Type")).intValue();
		calculationType = ((Double) map.get("CalculationType")).intValue();
		caption = map.get("Caption").toString();
		
		if(map.containsKey("Extension")) {
			@SuppressWarnings("unchecked")
			Map<String, Object> extensionMap = ((Map<String, Object>) map.get("Extension"));
			extension = new Extension();
			idMapping.putAll(extension.fromMap(idSMS, extensionMap, false, idMapping));
		}
		
		if(map.containsKey("Expression")) {
			@SuppressWarnings("unchecked")
			Map<String, Object> expressionMap = ((Map<String, Object>) map.get("Expression"));
			expression = new Expression();
			idMapping.putAll(expression.fromMap(idSMS, expressionMap, false, idMapping));
		}
		
		return idMapping;
	}
	
	public final void setCalculationType(StatisticCalculationType calculationType) {
		this.calculationType = calculationType.getValue();
	}
	
	public final void setType(StatisticType type) {
		this.type = type.getValue();
	}
	
	public final StatisticType getType() {
		// type is used directly as an index into values(), so a stored 5 selects the sixth
		// constant, and a value outside 0 to values().length - 1 throws
		// ArrayIndexOutOfBoundsException.
		return StatisticType.values()[type];
	}
	
	public final StatisticCalculationType getCalculationType() {
		return StatisticCalculationType.values()[calculationType];
	}
	
	@Override
	public String toString() {
		return caption;
	}
	
	/**
	 * The field order here must match the Parcel constructor exactly; reordering only one side
	 * misreads every later field.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(name);
		dest.writeValue(type);
		dest.writeValue(calculationType);
		dest.writeString(caption);
		dest.writeParcelable(extension, flags);
		dest.writeParcelable(expression, flags);
		dest.writeString(uuid);
	}
	
	private Statistic2(Parcel in) {
		name = in.readString();
		type = (Integer) in.readValue(Integer.class.getClassLoader());
		calculationType = (Integer) in.readValue(Integer.class.getClassLoader());
		caption = in.readString();
		extension = in.readParcelable(Extension.class.getClassLoader());
		expression = in.readParcelable(Expression.class.getClassLoader());
		uuid = in.readString();
	}
}
