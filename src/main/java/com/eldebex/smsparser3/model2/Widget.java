/*
 * Models a widget record in the Widgets table, with an optional Extension and an Expression child,
 * serialized with Gson and parcelled between components. loadFromMap restores the stored fields
 * from a generic map, and both copy and the Parcel round trip carry the two children along.
 */
package com.eldebex.smsparser3.model2;

import android.os.Parcel;
import android.os.Parcelable;
import android.widget.RemoteViews;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.HashMap;
import java.util.Map;

@DatabaseTable(tableName = "Widgets")
public class Widget extends Entity {
	
	public static final Parcelable.Creator<Widget> CREATOR = new Parcelable.Creator<Widget>() {
		
		@Override
		public Widget[] newArray(int size) {
			return new Widget[size];
		}
		
		@Override
		public Widget createFromParcel(Parcel source) {
			return new Widget(source);
		}
	};
	
	@Expose
	@SerializedName("Deleted")
	@DatabaseField(columnName = "Deleted", canBeNull = false)
	public boolean deleted;
	
	/**
	 * Widget id column; loadFromMap sets it to -1 instead of reading it from the map.
	 */
	@Expose
	@SerializedName("idWidget")
	@DatabaseField(columnName = "idWidget", canBeNull = false)
	public Integer widgetId;
	
	@Expose
	@SerializedName("Extension")
	@DatabaseField(columnName = "idExtension", canBeNull = true, foreign = true, foreignAutoRefresh = true, maxForeignAutoRefreshLevel = 100)
	public Extension extension;
	
	@Expose
	@SerializedName("Expression")
	@DatabaseField(columnName = "idExpression", canBeNull = false, foreign = true, foreignAutoRefresh = true, maxForeignAutoRefreshLevel = 100)
	public Expression expression;
	
	/**
	 * remoteViews has no DatabaseField and is not written to the Parcel, so it exists only on the
	 * live object.
	 */
	public RemoteViews remoteViews;
	
	public Widget() {}
	
	@Override
	public final Entity copy(boolean generateUuid) throws CloneNotSupportedException {
		// Each non-null child is replaced by its own copy, made with the same generateUuid flag.
		Widget widget = (Widget) super.copy(generateUuid);
		
		if(extension != null)
			widget.extension = (Extension) extension.copy(generateUuid);
		
		if(expression != null)
			widget.expression = (Expression) expression.copy(generateUuid);
		
		return widget;
	}
	
	/**
	 * The keys id and Deleted must be present, and Deleted is cast to Boolean, so a missing value
	 * throws NullPointerException on unboxing. Both children are read with generateUuid false, and
	 * their pairs are merged into idMapping.
	 */
	public final HashMap<String, String> loadFromMap(int idSMS, Map<String, Object> map, HashMap<String, String> idMapping) {
		uuid = map.get("id").toString();
		deleted = (Boolean) map.get("Deleted");
		
		widgetId = -1;
		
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
	
	/**
	 * The order must match the private Parcel constructor.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeValue(deleted);
		dest.writeValue(widgetId);
		dest.writeParcelable(extension, flags);
		dest.writeParcelable(expression, flags);
		dest.writeString(uuid);
	}
	
	private Widget(Parcel in) {
		deleted = (Boolean) in.readValue(Boolean.class.getClassLoader());
		widgetId = (Integer) in.readValue(Integer.class.getClassLoader());
		extension = in.readParcelable(Extension.class.getClassLoader());
		expression = in.readParcelable(Expression.class.getClassLoader());
		uuid = in.readString();
	}
}
