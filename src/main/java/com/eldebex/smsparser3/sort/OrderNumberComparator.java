package com.eldebex.smsparser3.sort;

import com.eldebex.smsparser3.model2.ExpressionOperand;

import java.util.Comparator;

/**
 * Orders expression operands by ascending order number.
 */
public final class OrderNumberComparator implements Comparator {

    //Сортировка ExpressionOperand
    @Override
    public int compare(Object obj1, Object obj2)
    {
        ExpressionOperand no1 = (ExpressionOperand)obj1;
        ExpressionOperand no2 = (ExpressionOperand)obj2;
        // Both Integers are unboxed, so a null orderNumber throws NullPointerException; 2 and 1
        // give 1.
        return no1.orderNumber - no2.orderNumber;
    }
}
