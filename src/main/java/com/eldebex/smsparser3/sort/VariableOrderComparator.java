/*
 * Orders variables by ascending order number.
 */
package com.eldebex.smsparser3.sort;

import com.eldebex.smsparser3.model2.Variable2;

import java.util.Comparator;

public final class VariableOrderComparator implements Comparator {

    //Сортировка переменных по порядковому номеру
    @Override
    public int compare(Object obj1, Object obj2)
    {
        Variable2 no1 = (Variable2)obj1;
        Variable2 no2 = (Variable2)obj2;
        // The difference decides the order, so 1 and 6 give -5 and 1 sorts first.
        return no1.orderNumber - no2.orderNumber;
    }
}
