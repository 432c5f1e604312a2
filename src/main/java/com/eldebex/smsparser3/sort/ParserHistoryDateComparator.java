/*
 * Orders parser history newest first by date.
 */
package com.eldebex.smsparser3.sort;

import com.eldebex.smsparser3.model2.ParserHistory;

import java.util.Comparator;

public final class ParserHistoryDateComparator implements Comparator {

    //Сортировка истории по дате (по убыванию)
    @Override
    public int compare(Object obj1, Object obj2)
    {
        ParserHistory no1 = (ParserHistory)obj1;
        ParserHistory no2 = (ParserHistory)obj2;
        // Comparing the second date to the first reverses the natural order, so later dates come
        // first.
        return no2.date.compareTo(no1.date);
    }
}
