/*
 * Orders periods by start date, latest first.
 */
package com.eldebex.smsparser3.sort;

import com.eldebex.smsparser3.model2.Period;

import java.util.Comparator;

public final class PeriodDateComparator implements Comparator {

    //Сортировка периодов по дате начала (по убыванию)
    @Override
    public int compare(Object obj1, Object obj2)
    {
        Period o1 = (Period)obj1;
        Period o2 = (Period)obj2;
        // The second argument's date is compared to the first's to get descending order.
        return o2.startDate.compareTo(o1.startDate);
    }
}
