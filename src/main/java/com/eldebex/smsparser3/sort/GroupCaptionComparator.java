/*
 * Orders groups by caption in ascending order using the caption's compareTo.
 */
package com.eldebex.smsparser3.sort;

import com.eldebex.smsparser3.model2.Group2;

import java.util.Comparator;

public final class GroupCaptionComparator implements Comparator {

    //Сортировка групп по имени по возрастанию
    @Override
    public int compare(Object obj1, Object obj2)
    {
        Group2 no1 = (Group2) obj1;
        Group2 no2 = (Group2) obj2;
        // A null caption on the first group throws NullPointerException.
        return no1.caption.compareTo(no2.caption);
    }
}
