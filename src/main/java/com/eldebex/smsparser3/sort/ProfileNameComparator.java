package com.eldebex.smsparser3.sort;

import com.eldebex.smsparser3.model2.Phone2;

import java.util.Comparator;

public final class ProfileNameComparator implements Comparator {

    //Сортировка телефонов по значению (по возрастанию)
    @Override
    public int compare(Object obj1, Object obj2)
    {
        Phone2 appointment1 = (Phone2)obj1;
        Phone2 appointment2 = (Phone2)obj2;
        // Case-sensitive String order of value. A null value throws NullPointerException.
        return appointment1.value.compareTo(appointment2.value);
    }
}
