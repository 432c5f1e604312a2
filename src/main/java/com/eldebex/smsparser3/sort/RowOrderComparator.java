/*
 * Orders rows by ascending order number.
 */
package com.eldebex.smsparser3.sort;

import com.eldebex.smsparser3.model2.Row2;

import java.util.Comparator;

public final class RowOrderComparator implements Comparator {

    //Сортировка строк по порядковому номеру
    @Override
    public int compare(Object obj1, Object obj2)
    {
        Row2 no1 = (Row2)obj1;
        Row2 no2 = (Row2)obj2;
        // Subtracting gives the sign, so 4 and 1 give 3 and row 1 sorts first.
        return no1.orderNumber - no2.orderNumber;
    }
}
