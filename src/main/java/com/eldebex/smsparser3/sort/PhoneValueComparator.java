/*
 * Orders phones by value in ascending order using the value's compareTo.
 */
package com.eldebex.smsparser3.sort;

import com.eldebex.smsparser3.model2.Phone2;

import java.util.Comparator;

public final class PhoneValueComparator implements Comparator {

    //Сортировка телефонов по значению (по возрастанию)
    @Override
    public int compare(Object obj1, Object obj2)
    {
        Phone2 phone1 = (Phone2)obj1;
        Phone2 phone2 = (Phone2)obj2;
        // A null value on the first phone throws NullPointerException.
        return phone1.value.compareTo(phone2.value);
    }
}
