package com.eldebex.smsparser3.domain;

import android.content.Context;
import android.content.res.Configuration;

import java.util.Locale;

/**
 * Gives a context whose resources are in the given language; activities and the application wrap
 * their base context with it in attachBaseContext.
 */
public final class LocaleHelper {

    /**
     * @param language a language code such as "en".
     * @return a context of the same app whose configuration uses that locale.
     */
    public static Context wrapContext(Context context, String language) {
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocale(new Locale(language));
        return context.createConfigurationContext(configuration);
    }
}
