/*
 * Checks that LocaleHelper.wrapContext gives a context in the requested language while the wrapped
 * context stays in its own.
 */
package com.eldebex.smsparser3.domain;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class LocaleHelperTest {
    static String language(Context context) {
        // Reads the first locale of the configuration's list, which is the primary one.
        return context.getResources().getConfiguration().getLocales().get(0).getLanguage();
    }

    @Test
    public void wrappedContextIsInTheGivenLanguage() {
        Context phone = RuntimeEnvironment.getApplication().getBaseContext();
        assertEquals("ru", language(LocaleHelper.wrapContext(phone, "ru")));
        // the context wrapped keeps its own language
        assertEquals("en", language(phone));
    }
}
