/*
 * Models an expression as a collection of operands kept in their own table. copy and fromMap both
 * build the operand list anew and point each operand's expression field back at the new
 * expression, and the parcel constructor restores that back link after reading. fromMap fills the
 * expression from a map parsed from a backup and, when importing, gives it and each nested item a
 * new uuid, logging every old-to-new pair in the shared abusiveUuids map.
 */
package com.eldebex.smsparser3.model2;

import android.os.Parcel;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

@DatabaseTable(tableName = "Expressions")
public class Expression extends Entity
{
    @Expose
    @SerializedName("ExpressionOperands")
    @ForeignCollectionField(eager=true)
    public Collection<ExpressionOperand> operands;

    public Expression()
    {
    }

    private Expression(Parcel in)
    {
        // The uuid must be read before the operand list because writeToParcel writes it first.
        this.uuid = in.readString();
        this.operands = readEntityList(in, ExpressionOperand.CREATOR);
        if (this.operands != null) {
            for (ExpressionOperand op : this.operands) {
                // Operands are parcelled without their parent, so the link is restored here.
                op.expression = this;
            }
        }
    }

    //Создать клон выражения со всеми операндами
    @Override
    public final Entity copy(boolean importing) throws CloneNotSupportedException
    {
        Expression e = (Expression)super.copy(importing);
        if (this.operands != null)
        {
            e.operands = new ArrayList();
            for (ExpressionOperand operand : this.operands)
            {
                ExpressionOperand newOperand = (ExpressionOperand)operand.copy(importing);
                newOperand.expression = e;
                e.operands.add(newOperand);
            }
        }
        return e;
    }

    //Создать выражение из Map
    public final HashMap<String, String> fromMap(int backupVersion, Map<String, Object> map, boolean importing, HashMap<String, String> abusiveUuids)
    {
        // A missing "id" key throws NullPointerException here.
        this.uuid = map.get("id").toString();
        if (importing)
        {
            String newUuid = UUID.randomUUID().toString();
            abusiveUuids.put(this.uuid, newUuid);
            this.uuid = newUuid;
        }
        // When the key is absent or its list is empty, operands stays as it was, which is null on
        // a new instance.
        if ((map.containsKey("ExpressionOperands")) && (((ArrayList)map.get("ExpressionOperands")).size() > 0))
        {
            ArrayList<ExpressionOperand> newOperands = new ArrayList();
            for (Map operand : (ArrayList<Map>)map.get("ExpressionOperands") )
            {
                ExpressionOperand newOperand = new ExpressionOperand();
                newOperand.expression = this;
                // Each operand writes into and returns the same map, so putAll adds nothing new;
                // the operand already sees the uuids recorded so far, including this expression's.
                abusiveUuids.putAll(newOperand.fromMap(backupVersion, operand, importing, abusiveUuids));
                newOperands.add(newOperand);
            }
            this.operands = newOperands;
        }
        return abusiveUuids;
    }

    public static final Creator<Expression> CREATOR = new Creator<Expression>()
    {
        @Override
        public Expression createFromParcel(Parcel source)
        {
            return new Expression(source);
        }

        @Override
        public Expression[] newArray(int size)
        {
            return new Expression[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(this.uuid);
        writeEntityList(dest, this.operands);
    }
}
