/*
 * Orders groups by ascending order number.
 */
package com.eldebex.smsparser3.sort;

import com.eldebex.smsparser3.model2.Group2;

import java.util.Comparator;

public final class GroupOrderComparator implements Comparator {

    //Сортировка групп по порядковому номеру по возрастанию
    @Override
    public int compare(Object obj1, Object obj2)
    {
        Group2 no1 = (Group2) obj1;
        Group2 no2 = (Group2) obj2;
        // The difference gives the sign, so 3 and 5 give -2 and 3 sorts first.
        return no1.orderNumber - no2.orderNumber;
    }
}
