/*
 * Holds the value one group produced within a single parser history entry, stored in
 * GroupHistories and carried as JSON and Parcel. fromMap loads it from a generic map and, when ids
 * are regenerated, redirects its group reference through the shared replaceMap.
 */
package com.eldebex.smsparser3.model2;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

@DatabaseTable(tableName = "GroupHistories")
public class GroupHistory extends Entity {

	/**
	 * A plain string column rather than a foreign key, so it links to a group only through the id
	 * text.
	 */
	@Expose
	@SerializedName("idGroup")
	@DatabaseField(canBeNull = false, columnName = "idGroup")
	public String groupId;
	
	@Expose
	@SerializedName("Value")
	@DatabaseField(canBeNull = false, columnName = "Value")
	public String value;
	
	@DatabaseField(columnName = "idParserHistory", foreign = true)
	public ParserHistory parserHistory;

	public GroupHistory() {
	}

	public final HashMap<String, String> fromMap(Map<String, Object> map,
			boolean regenerateIds, HashMap<String, String> replaceMap) {
	
		// The id, idGroup and Value keys are all required; a missing one throws
		// NullPointerException.
		uuid = map.get("id").toString();
		groupId = map.get("idGroup").toString();
		value = map.get("Value").toString();
		
		// Give the entity a new id and point the group reference at its new id
		if (regenerateIds) {
			String newGuid = UUID.randomUUID().toString();
			replaceMap.put(uuid, newGuid);
			uuid = newGuid;
			
			// This only redirects if the group was loaded earlier into the same replaceMap; an id
			// not found there is kept unchanged.
			if (replaceMap.containsKey(this.groupId))
				groupId = replaceMap.get(groupId);
		}
		
		return replaceMap;
	}

	// ---------------------------
	// Parcelable
	// ---------------------------
	
	public static final Parcelable.Creator<GroupHistory> CREATOR = new Parcelable.Creator<GroupHistory>() {
		// распаковываем объект из Parcel
		public GroupHistory createFromParcel(Parcel in) {
			return new GroupHistory(in);
		}

		public GroupHistory[] newArray(int size) {
			return new GroupHistory[size];
		}
	};

	/**
	 * Reads in writeToParcel's order; the parserHistory link is not carried and stays null after
	 * unparceling.
	 */
	private GroupHistory(Parcel in) {
		this.groupId = in.readString();
		this.value = in.readString();
		this.uuid = in.readString();
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(this.groupId);
		out.writeString(this.value);
		out.writeString(this.uuid);
	}

	
}
