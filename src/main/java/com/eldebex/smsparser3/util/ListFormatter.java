package com.eldebex.smsparser3.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ListFormatter {

    private ListFormatter() {
    }

    // The ids as strings, in the collection's order.
    public static List<String> asIds(Collection<Long> ids) {
        List<String> result = new ArrayList<>();
        for (Long id : ids) {
            result.add(String.valueOf(id));
        }
        return result;
    }

    /**
     * Each item wrapped in quote, joined by separator, between prefix and suffix:
     * ("1", "2") with ",", "'", "(", ")" gives ('1','2').
     */
    public static String formatInList(List<String> items, String separator, String quote, String prefix, String suffix) {
        StringBuilder builder = new StringBuilder(prefix);
        for (int i = 0; i < items.size(); i++) {
            if (i > 0) {
                builder.append(separator);
            }
            builder.append(quote).append(items.get(i)).append(quote);
        }
        return builder.append(suffix).toString();
    }
}
