/*
 * Models a task entry in the Tasks table, serialized with Gson and parcelled between Android
 * components. The Integer type column is mapped to a TaskType by indexing TaskType.values(), and
 * getMenuTitle turns that constant into a localized menu string, falling back to an empty string.
 * loadFromMap reads the id, type and caption from a generic map, builds an optional Extension
 * child and merges the child's id mappings into the caller's map.
 */
package com.eldebex.smsparser3.model2;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.eldebex.smsparser.api.types.TaskType;
import com.eldebex.smsparser3.R;

import java.util.HashMap;
import java.util.Map;

@DatabaseTable(tableName = "Tasks")
public class Task2 extends Entity {
	
	public static final Parcelable.Creator<Task2> CREATOR = new Parcelable.Creator<Task2>() {
		
		@Override
		public Task2[] newArray(int size) {
			return new Task2[size];
		}
		
		@Override
		public Task2 createFromParcel(Parcel source) {
			return new Task2(source);
		}
	};
	
	/**
	 * Holds the TaskType's integer value; it is null until setType or loadFromMap runs, so getType
	 * fails on unboxing before then.
	 */
	@Expose
	@SerializedName("Type")
	@DatabaseField(columnName = "Type", canBeNull = false)
	private Integer type;
	
	@Expose
	@SerializedName("Caption")
	@DatabaseField(columnName = "Caption", canBeNull = false)
	public String caption;
	
	@Expose
	@SerializedName("Extension")
	@DatabaseField(columnName = "idExtension", canBeNull = true, foreign = true, foreignAutoRefresh = true, maxForeignAutoRefreshLevel = 100)
	public Extension extension;
	
	public Task2() {}
	
	@Override
	public final Entity copy(boolean generateUuid) throws CloneNotSupportedException {
		// A non-null extension is swapped for its own copy, made with the same generateUuid flag.
		Task2 task = (Task2) super.copy(generateUuid);
		
		if(extension != null)
			task.extension = (Extension) extension.copy(generateUuid);
		
		return task;
	}
	
	public final String getMenuTitle(Context context) {
		switch(getType()) {
			case SEND_SMS:
				return context.getResources().getString(R.string.menu_send_sms);
			case SEND_PARAMETERIZED_SMS:
				return context.getResources().getString(R.string.menu_send_sms_params);
			case SEND_USSD:
				return context.getResources().getString(R.string.menu_send_ussd);
			case PLAY_MELODY:
				return context.getResources().getString(R.string.menu_play_melody);
			case VIBRATE:
				return context.getResources().getString(R.string.menu_vibrate);
			case SHOW_NOTIFICATION:
				return context.getResources().getString(R.string.menu_notification);
			case CLEAR_VARIABLE:
				return context.getResources().getString(R.string.menu_variable_clear);
			case COPY_TO_CLIPBOARD:
				return context.getResources().getString(R.string.menu_copy_clipboard);
			case PARSE_SMS:
				return context.getResources().getString(R.string.menu_parse_sms);
			case RUN_APP:
				return context.getResources().getString(R.string.menu_run_app);
			default:
				return "";
		}
	}
	
	/**
	 * The keys id, Type and Caption are required, and a missing one throws NullPointerException.
	 * Type is cast to Double and truncated, so 1.0 gives 1. The Extension is read with
	 * generateUuid false, and the pairs it returns are merged into idMapping, which is returned.
	 */
	public final HashMap<String, String> loadFromMap(int idSMS, Map<String, Object> map, HashMap<String, String> idMapping) {
		uuid = map.get("id").toString();
		type = ((Double) map.get("Type")).intValue();
		caption = map.get("Caption").toString();
		
		if(map.containsKey("Extension")) {
			@SuppressWarnings("unchecked")
			Map<String, Object> extensionMap = ((Map<String, Object>) map.get("Extension"));
			extension = new Extension();
			idMapping.putAll(extension.fromMap(idSMS, extensionMap, false, idMapping));
		}
		
		return idMapping;
	}
	
	public final void setType(final TaskType type) {
		this.type = type.getValue();
	}
	
	public final TaskType getType() {
		// The stored integer indexes TaskType.values() directly, so it must lie in range or an
		// ArrayIndexOutOfBoundsException is thrown.
		return TaskType.values()[type];
	}
	
	@Override
	public String toString() {
		return caption;
	}
	
	/**
	 * The write order must stay in step with the Parcel constructor below.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeValue(type);
		dest.writeString(caption);
		dest.writeParcelable(extension, flags);
		dest.writeString(uuid);
	}
	
	private Task2(Parcel in) {
		type = (Integer) in.readValue(Integer.class.getClassLoader());
		caption = in.readString();
		extension = in.readParcelable(Extension.class.getClassLoader());
		uuid = in.readString();
	}
}
