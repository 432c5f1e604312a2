package com.eldebex.smsparser3.sort;

import com.eldebex.smsparser3.model.DatedEntry;

import java.util.Comparator;

public final class DatedEntryDateComparator implements Comparator {

    //Сортировка записей по дате
    @Override
    public int compare(Object obj1, Object obj2)
    {
        return compareDates((DatedEntry)obj1, (DatedEntry)obj2);
    }

    /**
     * A null entry or null sentAt sorts after a non-null one; two nulls compare as equal.
     * Otherwise, an earlier sentAt sorts first.
     */
    private static int compareDates(DatedEntry dated1, DatedEntry dated2)
    {
        int result = 1;
        try {
            if (dated1 == null) {
                return dated2 == null ? 0 : result;
            }
            if (dated2 == null) {
                return -1;
            }
            if (dated1.sentAt == null) {
                return dated2.sentAt == null ? 0 : result;
            }
            if (dated2.sentAt == null) {
                return -1;
            }
            if (dated1.sentAt.getTime() == dated2.sentAt.getTime()) {
                return 0;
            }
            return dated1.sentAt.compareTo(dated2.sentAt);
        } catch (Exception localException) {
        }
        return 1;
    }
}
