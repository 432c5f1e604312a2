/*
 * Aggregates a parser definition with its phones, groups, variables and rows, which ORMLite loads
 * eagerly as foreign collections keyed back to this row. fromMap builds the whole tree from a
 * generic map, giving each child a back-reference and threading one replaceMap through every child
 * so that regenerated ids stay consistent. copy duplicates the tree and then rewrites expression
 * operands to point at the copied groups and variables instead of the originals. The add helpers
 * insert or replace children by uuid, and the Parcel pair carries the tree plus a file list that
 * is not stored in the database.
 */
package com.eldebex.smsparser3.model2;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;
import com.eldebex.smsparser3.model.StringPair;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

@DatabaseTable(tableName = "Parsers")
public class Parser2 extends Entity {
	
	@Expose
	@SerializedName("idExternal")
	@DatabaseField(canBeNull = true, columnName = "idExternal")
	public String idExternal;	
	
	@Expose
	@SerializedName("time")
	@DatabaseField(canBeNull = true, columnName = "time")
	public Long time;		
	
	@Expose
	@SerializedName("Caption")
	@DatabaseField(canBeNull = false, columnName = "Caption")
	public String caption;
	
	@Expose
	@SerializedName("Identifier")
	@DatabaseField(canBeNull = true, columnName = "Identifier")
	public String identifier;
	
	@Expose
	@SerializedName("IsExpression")
	@DatabaseField(canBeNull = false, columnName = "IsExpression")
	public boolean isExpression;

	@Expose
	@SerializedName("Image")
	@DatabaseField(canBeNull = true, columnName = "Image")
	public String image;


	@Expose
	@SerializedName("Phones")
	@ForeignCollectionField(eager = true)
	public Collection<Phone2> phones;

	@Expose
	@SerializedName("Groups")
	@ForeignCollectionField(eager = true)
	public Collection<Group2> groups;

	@Expose
	@SerializedName("Variables")
	@ForeignCollectionField(eager = true)
	public Collection<Variable2> variables;
	
	@Expose
	@SerializedName("Rows")
	@ForeignCollectionField(eager = true)
	public Collection<Row2> rows;
	
	
	/**
	 * Not annotated, so it is neither stored nor sent as JSON; it lives only in memory and in the
	 * Parcel, and getFiles creates it on first use.
	 */
	private ArrayList<StringPair> files;
	
	
	public Parser2() {
	}
	
	/**
	 * IsExpression must be a Boolean, or the cast throws.
	 */
	public final HashMap<String, String> fromMap(int ver, Map<String, Object> map, boolean regenerateIds, HashMap<String, String> replaceMap) {

		// Parser
		uuid = map.get("id").toString();
		// idExternal, Identifier and Image become null when absent, while id and Caption are
		// required and throw NullPointerException if missing.
		idExternal = map.containsKey("idExternal") ? map.get("idExternal").toString() : null;
		caption = map.get("Caption").toString();		
		identifier = map.containsKey("Identifier") ? map.get("Identifier").toString() : null;
		isExpression = ((Boolean)map.get("IsExpression")).booleanValue();		
		image = map.containsKey("Image") ? map.get("Image").toString() : null;		

		// time may arrive as a whole-number string or as a Double; the Double 1.7E12 prints as
		// 1.7E12, which parseLong rejects, so the fallback parses it as a double and rounds it to
		// 1700000000000. If both fail the field is left as it was.
		if (map.containsKey("time")) {
			String v = map.get("time").toString();;
			try {
				this.time = Long.parseLong(v);				
			} catch(Exception e) {
				// do nothing
			}

			// Пробуем распарсить по-другому				
			if (this.time == null) {
				try {
					this.time = Math.round(Double.parseDouble(v));				
				} catch (Exception e) {
					// do nothing
				}
			}
		}
		
		// Give the entity a new id and remember the old-to-new mapping
		if (regenerateIds) {
			String newGuid = UUID.randomUUID().toString();
			replaceMap.put(uuid, newGuid);
			uuid = newGuid;
		}

		// Phones
		if (map.containsKey("Phones") && ((ArrayList)map.get("Phones")).size() > 0) {
			ArrayList<Map<String,Object>> items = (ArrayList<Map<String,Object>>)map.get("Phones");
			ArrayList<Phone2> container = new ArrayList<Phone2>();
			for (Map<String, Object> item : items) {
				Phone2 entity = new Phone2();
				
				entity.parser = this;
				
				replaceMap.putAll(entity.fromMap(item, regenerateIds, replaceMap));
				
				container.add(entity);
			}
			this.phones = container;
		}
		
		// Groups
		if (map.containsKey("Groups") && ((ArrayList)map.get("Groups")).size() > 0) {
			ArrayList<Map<String,Object>> items = (ArrayList<Map<String,Object>>)map.get("Groups");
			ArrayList<Group2> container = new ArrayList<Group2>();
			for (Map<String, Object> item : items) {
				Group2 entity = new Group2();
				
				// Group2.fromMap does not set parser, so the link is made here for the idParser
				// foreign column to be written when the group is stored.
				entity.parser = this;
				
				replaceMap.putAll(entity.fromMap(ver, item, regenerateIds, replaceMap));
				
				container.add(entity);
			}
			this.groups = container;
		}
		
		// Variables
		if (map.containsKey("Variables") && ((ArrayList)map.get("Variables")).size() > 0) {
			ArrayList<Map<String,Object>> items = (ArrayList<Map<String,Object>>)map.get("Variables");
			ArrayList<Variable2> container = new ArrayList<Variable2>();
			for (Map<String, Object> item : items) {
				Variable2 entity = new Variable2();
				
				entity.parser = this;
				
				// Variable2 names its loader loadFromMap; like the others it receives and returns
				// the shared replaceMap.
				replaceMap.putAll(entity.loadFromMap(ver, item, regenerateIds, replaceMap));
				
				container.add(entity);
			}
			this.variables = container;
		}
		
		// Rows
		if (map.containsKey("Rows") && ((ArrayList)map.get("Rows")).size() > 0) {
			ArrayList<Map<String,Object>> items = (ArrayList<Map<String,Object>>)map.get("Rows");
			ArrayList<Row2> container = new ArrayList<Row2>();
			for (Map<String, Object> item : items) {
				Row2 entity = new Row2();
				
				entity.parser = this;
				
				replaceMap.putAll(entity.fromMap(ver, item, regenerateIds, replaceMap));
				
				container.add(entity);
			}
			this.rows = container;
		}		
		
		return replaceMap;
	}	

	// ---------------------------
	// Copy
	// ---------------------------
		
	private void remapIds(Parser2 copy, HashMap<String, String> replaceMap) {
		// Variables and rows
		if (copy.variables != null) {
			// Only the expressions of variables and rows are rewritten; expressions held by groups
			// are left as copied.
			for(Variable2 item : copy.variables) {
				remapExpression(replaceMap, item.expression);				
			}
		}
		if (copy.rows != null) {
			for(Row2 item : copy.rows) {		
				remapExpression(replaceMap, item.expression);
			}
		}				
	}

	/**
	 * Each operand with a non-empty entityId found in replaceMap gets the mapped id, while unknown
	 * ids stay; an operand's extension expression is handled recursively. Example: with g1 mapped
	 * to g7, an operand pointing at g1 ends up pointing at g7.
	 */
	private void remapExpression(HashMap<String, String> replaceMap, Expression expression) {
		if (expression != null && expression.operands != null) {
			for (ExpressionOperand operand : expression.operands) {
				// Заменяем Id
				if (operand.entityId != null && !operand.entityId.isEmpty()) {
					if (replaceMap.containsKey(operand.entityId)) {
						operand.entityId = replaceMap.get(operand.entityId);
					}						
				}
				
				// По экстеншенам
				if (operand.extension != null) {
					remapExpression(replaceMap, operand.extension.expression);
				}
				
			}
		}
	}	
	
	@Override
	public final Entity copy(boolean regenerateIds) throws CloneNotSupportedException {

		Parser2 entity = (Parser2)super.copy(regenerateIds);

		// The copy keeps neither the external id nor the time of the original.
		entity.idExternal = null;
		entity.time = null;

		// Maps each original group and variable uuid to its copy's uuid; phones and rows are not
		// recorded, so operands referring to them are not rewritten.
		HashMap<String, String> replaceMap = new HashMap<String, String>();

		// Phones
		if (phones != null) {
			// Each list is replaced by a fresh ArrayList of copies whose parser points at the new
			// entity, never at the original.
			entity.phones = new ArrayList<Phone2>();
			for (Phone2 value : phones) {
				Phone2 item = (Phone2)value.copy(regenerateIds);				
				item.parser = entity;
				entity.phones.add(item);
			}
		}
		// Groups
		if (groups != null) {
			entity.groups = new ArrayList<Group2>();
			for (Group2 value : groups) {
				Group2 item = (Group2)value.copy(regenerateIds);				
				item.parser = entity;

				entity.groups.add(item);

				// remmaping
				replaceMap.put(value.getUuid(), item.getUuid());
			}
		}
		// Variables
		if (variables != null) {
			entity.variables = new ArrayList<Variable2>();				
			for (Variable2 value : variables) {
				Variable2 item = (Variable2)value.copy(regenerateIds);
				item.parser = entity;
				entity.variables.add(item);

				replaceMap.put(value.getUuid(), item.getUuid());
			}
		}
		// Rows
		if (rows != null) {
			entity.rows = new ArrayList<Row2>();
			for (Row2 value : rows) {
				Row2 item = (Row2)value.copy(regenerateIds);
				item.parser = entity;
				entity.rows.add(item);				
			}
		}				

		// This runs only after every child is copied, so all group and variable mappings are
		// present when operands are rewritten.
		remapIds(entity, replaceMap);	

		return entity;
	}
	// --------------------
	// Helpers
	// ---------------------
	
	public final void addGroup(Group2 group) {		
		// A group with a matching uuid is removed and the incoming one is appended, keeping its
		// own orderNumber; a new group gets size + 1, for example 4 when three groups exist. The
		// break after remove stops iterating a list that was just modified.
		if (this.groups == null)
			this.groups = new ArrayList<Group2>();
		
		int orderNumber = -1;
		
		for (Group2 item : this.groups) {
			if (item.getUuid().equals(group.getUuid())) {
				// A null orderNumber on the stored group would throw NullPointerException on
				// unboxing.
				orderNumber = item.orderNumber;
				this.groups.remove(item);
				break;
			}
		}
		
		if (orderNumber < 0)
			group.orderNumber = this.groups.size() + 1;
		
		group.parser = this;
		this.groups.add(group);
		
	}
	
	/**
	 * Replaces an existing phone matched by uuid or, failing that, by equal value, then appends;
	 * phones carry no order number. A stored phone with a null value throws on equals when the
	 * uuids differ.
	 */
	public final void addPhone(Phone2 phone) {
		if (this.phones == null)
			this.phones = new ArrayList<Phone2>();
				
		for (Phone2 item : this.phones) {
			if (item.getUuid().equals(phone.getUuid()) || item.value.equals(phone.value)) {
				this.phones.remove(item);
				break;
			}
		}		
		
		phone.parser = this;
		this.phones.add(phone);
	}
	
	/**
	 * Same replace-or-append rule as addGroup, keyed by uuid, with new rows numbered size + 1.
	 */
	public final void addRow(Row2 row) {		
		if (this.rows == null)
			this.rows = new ArrayList<Row2>();

		int orderNumber = -1;

		for (Row2 item : this.rows) {
			if (item.getUuid().equals(row.getUuid())) {
				orderNumber = item.orderNumber;
				this.rows.remove(item);
				break;
			}
		}

		if (orderNumber < 0)
			row.orderNumber = this.rows.size() + 1;

		row.parser = this;
		this.rows.add(row);

	}
	
	/**
	 * Same replace-or-append rule as addGroup, keyed by uuid, with new variables numbered size +
	 * 1.
	 */
	public final void addVariable(Variable2 variable) {		
		if (this.variables == null)
			this.variables = new ArrayList<Variable2>();

		int orderNumber = -1;

		for (Variable2 item : this.variables) {
			if (item.getUuid().equals(variable.getUuid())) {
				orderNumber = item.orderNumber;
				this.variables.remove(item);
				break;
			}
		}

		if (orderNumber < 0)
			variable.orderNumber = this.variables.size() + 1;

		variable.parser = this;
		this.variables.add(variable);

	}	

	// -------------------------
	// Files
	// ------------------------

	public final ArrayList<StringPair> getFiles() {
		if (files == null)
			files = new ArrayList<StringPair>();

		return files;
	}

	// ------------------------
	// PARCELABLE
	// -----------------------
	public static final Parcelable.Creator<Parser2> CREATOR = new Parcelable.Creator<Parser2>() {
		// распаковываем объект из Parcel
		public Parser2 createFromParcel(Parcel in) {
			return new Parser2(in);
		}

		public Parser2[] newArray(int size) {
			return new Parser2[size];
		}
	};

	/**
	 * Reads fields and lists in writeToParcel's order. Child parcels do not carry their parser
	 * link, so each list is walked to point its items back at this instance.
	 */
	private Parser2(Parcel in) {
		this.idExternal = in.readString();
		this.time = (Long)in.readValue(Long.class.getClassLoader());
		
		this.caption = in.readString();
		this.identifier = in.readString();
		// writeToParcel boxes the primitive isExpression, so the value read here is never null and
		// unboxes safely.
		this.isExpression = (Boolean)in.readValue(Boolean.class.getClassLoader());
		this.image = in.readString();
		this.uuid = in.readString();
		
		this.phones = readEntityList(in, Phone2.CREATOR);
		if (this.phones != null) {
			for (Phone2 item : this.phones) {
				item.parser = this;
			}				
		}

		this.groups = readEntityList(in, Group2.CREATOR);
		if (this.groups != null) {
			for (Group2 item : this.groups) {
				item.parser = this;
			}				
		}
		this.variables = readEntityList(in, Variable2.CREATOR);
		if (this.variables != null) {
			for (Variable2 item : this.variables) {
				item.parser = this;
			}				
		}
		this.rows = readEntityList(in, Row2.CREATOR);
		if (this.rows != null) {
			for (Row2 item : this.rows) {
				item.parser = this;
			}				
		}
		
		// writeToParcel always writes a list through getFiles, never null, so reading into a new
		// list keeps the stream aligned.
		files = new ArrayList<StringPair>();
		in.readTypedList(files, StringPair.CREATOR);
	}


	/**
	 * The order of writes here defines the format read by the private constructor; any change must
	 * be mirrored there.
	 */
	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(this.idExternal);
		out.writeValue(this.time);
		out.writeString(this.caption);		
		out.writeString(this.identifier);
		out.writeValue(this.isExpression);
		out.writeString(this.image);
		out.writeString(this.uuid);
		
		// lists
		writeEntityList(out, phones);
		writeEntityList(out, groups);		
		writeEntityList(out, variables);		
		writeEntityList(out, rows);		

		// Files
		out.writeTypedList(this.getFiles());
	}	
	
	@Override
	public String toString() {
		return this.caption;
	}	
	
}
