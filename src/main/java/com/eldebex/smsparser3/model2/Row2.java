/*
 * Holds one row of a parser: a caption, a splitter that defaults to a single space, an order
 * number, a back-step count, an operation flag and a required Expression, stored in the Rows
 * table. copy duplicates the expression, and fromMap loads the row and its nested expression from
 * a map, optionally with fresh ids recorded in the shared id map. isDeletable allows deletion only
 * when the expression contains no DATE_TIME_NOW or DATE_TODAY tokens. The parcel path carries
 * label, which is not persisted, and leaves out the parser link.
 */
package com.eldebex.smsparser3.model2;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.eldebex.smsparser3.model.type.ScriptToken;
import com.eldebex.smsparser3.util.FormulaEvaluator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

@DatabaseTable(tableName = "Rows")
public class Row2 extends Entity {

    //region Public Fields

    @DatabaseField(columnName = "BackStep", canBeNull = false)
    @Expose
    @SerializedName("BackStep")
    public int backStep;

    @DatabaseField(columnName = "Caption", canBeNull = false)
    @Expose
    @SerializedName("Caption")
    public String caption;

    /**
     * The column may be null, but both constructors and fromMap set it to a single space unless a
     * value is given.
     */
    @DatabaseField(columnName = "Splitter", canBeNull = true)
    @Expose
    @SerializedName("Splitter")
    public String splitter;

    @DatabaseField(columnName = "OrderNumber", canBeNull = false)
    @Expose
    @SerializedName("OrderNumber")
    public Integer orderNumber;

    @DatabaseField(columnName = "IsOperation", canBeNull = false)
    @Expose
    @SerializedName("IsOperation")
    public boolean isOperation;


    /**
     * The expression is required in the database, and ORMLite auto-refreshes it up to 100 nested
     * levels.
     */
    @DatabaseField(columnName = "idExpression", canBeNull = false, foreign = true, foreignAutoRefresh = true, maxForeignAutoRefreshLevel = 100)
    @Expose
    @SerializedName("Expression")
    public Expression expression;

    /**
     * label is parceled but is not persisted or read by fromMap.
     */
    public String label;

    /**
     * Neither the parcel path nor fromMap sets the parser link.
     */
    @DatabaseField(columnName = "idParser", foreign = true)
    public Parser2 parser;

    //endregion

    //////////////////////////////////////////////////

    //region Constructors

    public Row2() {
        super();
        splitter = " ";
    }

    //endregion

    //region Parcelable

    public static final Parcelable.Creator<Row2> CREATOR = new Parcelable.Creator<Row2>() {
        public Row2 createFromParcel(Parcel in) {
            return new Row2(in);
        }

        public Row2[] newArray(int size) {
            return new Row2[size];
        }
    };

    /**
     * Reads in the writeToParcel order: label, isOperation, backStep, splitter, caption,
     * orderNumber, expression, uuid.
     */
    private Row2(Parcel parcel) {

        // Label
        label = parcel.readString();
        // Is Operation
        isOperation = (boolean) parcel.readValue(Boolean.class.getClassLoader());
        // Back Step
        backStep = (int) parcel.readValue(Integer.class.getClassLoader());
        // Splitter
        splitter = parcel.readString();
        // Caption
        caption = parcel.readString();
        // Order Number
        orderNumber = (Integer) parcel.readValue(Integer.class.getClassLoader());

        // Expression
        expression = parcel.readParcelable(Expression.class.getClassLoader());

        // Id
        uuid = parcel.readString();
    }

    //endregion

    //region Inherited Methods

    @Override
    public final Entity copy(boolean deepCopy) throws CloneNotSupportedException {

        // The expression is replaced by its own copy so that the copied row does not share it with
        // the original.
        Row2 copied = (Row2) super.copy(deepCopy);

        if (expression != null) {
            copied.expression = (Expression) this.expression.copy(deepCopy);
        }

        return copied;
    }

    @SuppressWarnings("unchecked")
    public final HashMap<String, String> fromMap(int profileOrder, Map<String, Object> objectMap, boolean generateNewId, HashMap<String, String> idMap) {

        // The keys id, Caption, IsOperation, BackStep and OrderNumber are required. The numbers
        // must be Doubles, so for example 3.0 becomes 3.
        this.uuid = objectMap.get("id").toString();
        this.caption = objectMap.get("Caption").toString();
        this.isOperation = (Boolean) objectMap.get("IsOperation");
        this.backStep = ((Double) objectMap.get("BackStep")).intValue();
        this.orderNumber = ((Double) objectMap.get("OrderNumber")).intValue();

        // Only the row's own id is remapped. The parser link is not in the map.
        if (generateNewId) {
            String oldId = this.uuid;
            String newId = UUID.randomUUID().toString();
            idMap.put(oldId, newId);
            this.uuid = newId;
        }

        if (objectMap.containsKey("Expression")) {
            Map<String, Object> tmpMap = (Map<String, Object>) objectMap.get("Expression");

            this.expression = new Expression();
            // The expression is loaded with the same profileOrder, generateNewId and idMap, so its
            // ids are remapped together with the row's.
            idMap.putAll(this.expression.fromMap(profileOrder, tmpMap, generateNewId, idMap));
        }

        // A missing Splitter resets the value to a single space, even if the row had a different
        // splitter before.
        if (objectMap.containsKey("Splitter")) {
            this.splitter = objectMap.get("Splitter").toString();
        } else {
            this.splitter = " ";
        }

        return idMap;
    }

    @Override
    public final boolean isDeletable() {

        // A row with no expression or no operands has nothing to check and can be deleted.
        if (this.expression == null || this.expression.operands == null) {
            return true;
        }

        FormulaEvaluator formulaEvaluator = new FormulaEvaluator();
        ArrayList<String> tokenList = new ArrayList<>();
        // Both token kinds are collected into one list, so a single DATE_TIME_NOW or DATE_TODAY
        // anywhere in the expression is enough to block deletion.
        formulaEvaluator.collectIdsByType(expression, tokenList, ScriptToken.DATE_TIME_NOW);
        formulaEvaluator.collectIdsByType(expression, tokenList, ScriptToken.DATE_TODAY);

        return tokenList.size() == 0;
    }

    //endregion

    //region Overridden Methods

    @Override
    public String toString() {
        // Shows the caption as the row's text form.
        return caption;
    }

    /**
     * The write order must mirror the parcel constructor, and the expression is written with the
     * same flags this call receives.
     */
    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // Label
        parcel.writeString(label);
        // Is Operation
        parcel.writeValue(isOperation);
        // Back Step
        parcel.writeValue(backStep);
        // Splitter
        parcel.writeString(splitter);
        // Caption
        parcel.writeString(caption);
        // Order Number
        parcel.writeValue(orderNumber);

        // Expression
        parcel.writeParcelable(expression, i);

        // Id
        parcel.writeString(uuid);
    }

    //endregion
}
