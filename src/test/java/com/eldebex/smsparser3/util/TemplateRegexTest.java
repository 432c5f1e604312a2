package com.eldebex.smsparser3.util;

import com.eldebex.smsparser3.domain.App;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** The template regex that the editor builds from a selection in a message. */
@RunWith(RobolectricTestRunner.class)
public class TemplateRegexTest {
    private static String template(String sample, String selection) {
        int start = sample.indexOf(selection);
        return App.getSmsGateway().buildRegex(sample, start, start + selection.length());
    }

    @Test
    public void regexFromASelectionMatchesTheNextMessageOfThatForm() {
        // a time and a date next to the selection stand for any time and date
        String balance = template("Balance at 12:30: 120.50 RUB", "120.50");
        assertEquals("99.10", SmsGateway.extractFirstGroup("Balance at 08:15: 99.10 RUB", balance));
        String paid = template("Card *1234 12.05.2024: 1 500,00 RUB", "1 500,00");
        assertEquals("7,5", SmsGateway.extractFirstGroup("Card *1234 03.06.2024: 7,5 RUB", paid));
        String code = template("Your code: AB12", "AB12");
        assertEquals("ZX9", SmsGateway.extractFirstGroup("Your code: ZX9", code));
        // signs beside the selection are taken as they are written
        String credit = template("Card *1234: +150.00 RUB", "150.00");
        assertEquals("20.00", SmsGateway.extractFirstGroup("Card *1234: +20.00 RUB", credit));
        String price = template("Total $35 paid", "35");
        assertEquals("12", SmsGateway.extractFirstGroup("Total $12 paid", price));
        // another form does not match
        assertNull(SmsGateway.extractFirstGroup("Balance unknown", balance));
    }
}
