/*
 * Checks that formatInList quotes each id, joins the ids with commas and wraps the result in
 * brackets.
 */
package com.eldebex.smsparser3.util;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.assertEquals;

public class ListFormatterTest {
    @Test
    public void idsBecomeAnSqlInList() {
        // as SmsGateway builds "thread_id IN (...)" for the SMS provider
        assertEquals("('12','7')", ListFormatter.formatInList(ListFormatter.asIds(Arrays.asList(12L, 7L)), ",", "'", "(", ")"));
        // An empty id list still gets both brackets.
        assertEquals("()", ListFormatter.formatInList(ListFormatter.asIds(Collections.<Long>emptyList()), ",", "'", "(", ")"));
    }
}
