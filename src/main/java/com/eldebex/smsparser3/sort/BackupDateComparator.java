/*
 * Orders backups newest first by creation date.
 */
package com.eldebex.smsparser3.sort;

import com.eldebex.smsparser3.backup.Backup;

import java.util.Comparator;

public final class BackupDateComparator implements Comparator {

    //Сортировка Backup по дате создания (по убыванию)
    @Override
    public int compare(Object obj1, Object obj2)
    {
        // Arguments are swapped so that a later created date sorts first; a null date throws
        // NullPointerException.
        Backup o1 = (Backup)obj2;
        Backup o2 = (Backup)obj1;
        return o1.created.compareTo(o2.created);
    }
}
