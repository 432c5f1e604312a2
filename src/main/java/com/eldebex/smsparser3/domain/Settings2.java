/*
 * Lazily created singleton that reads and writes app preferences through a SharedPreferences and a
 * context that App.onCreate assigns to its fields. Each accessor looks up its key from a string
 * resource on every call, so getContext() must return a live context. Numeric settings are stored
 * as strings and parsed with a fallback on bad input. It also reports the package version code and
 * a multi-SIM check built from two separate tests.
 */
package com.eldebex.smsparser3.domain;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.eldebex.smsparser3.R;
import com.eldebex.smsparser3.util.SmsGateway;

import java.lang.ref.WeakReference;

public class Settings2 {

    /**
     * volatile, so the double-checked creation in getInstance publishes a fully built object to
     * other threads.
     */
    private static volatile Settings2 instance = null;
    /**
     * prefs and contextRef start null and are set by App.onCreate; any accessor used before then
     * throws NullPointerException.
     */
    public SharedPreferences prefs;
    WeakReference<Context> contextRef;

    private Settings2() {}

    public static Settings2 getInstance() {
        if (instance == null) {
            synchronized (Settings2.class) {
                if (instance == null) {
                    instance = new Settings2();
                }
            }
        }
        return instance;
    }

    public final void setLanguage(String newLang) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(getContext().getString(R.string.pref_language_key), newLang);
        editor.apply();
    }

    public final void setWelcomePopupShown(boolean value) {
        SharedPreferences.Editor editor = prefs.edit();
        String key = getContext().getString(R.string.pref_show_welcome_popup);
        editor.putBoolean(key, value);
        editor.apply();
    }

    public final Context getContext() {
        return contextRef.get();
    }

    public final void setUpdatePopupShown(boolean value) {
        SharedPreferences.Editor editor = prefs.edit();
        String key = getContext().getString(R.string.pref_show_update_popup);
        editor.putBoolean(key, value);
        editor.apply();
    }

    public final String getLanguage() {
        String key = getContext().getString(R.string.pref_language_key);
        // Returns "" while no language is stored, as is the case before App.onCreate's first-start
        // block runs.
        return prefs.getString(key, "");
    }

    public final boolean isShowNotification() {
        String key = getContext().getString(R.string.pref_show_notification_key);
        return prefs.getBoolean(key, true);
    }

    public final boolean isHideNotificationIcon() {
        String key = getContext().getString(R.string.pref_hide_notification_icon_key);
        return prefs.getBoolean(key, false);
    }

    /**
     * Returns 0 when the lookup throws NameNotFoundException, since packageInfo then stays null.
     */
    public final Integer getVersionCode() {
        Integer versionCode = 0;
        PackageInfo packageInfo = null;
        try {
            packageInfo = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        if (packageInfo != null) {
            versionCode = packageInfo.versionCode;
        }
        return versionCode;
    }

    /**
     * Returns 0 when nothing is stored or when parsing throws; for example "12" gives 12 and "abc"
     * gives 0.
     */
    public final int getSavedVersion() {
        int number = 0;
        try {
            String numberString =
                    prefs.getString(getContext().getString(R.string.pref_version_key), null);
            if (numberString != null) {
                number = Integer.valueOf(numberString);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return number;
    }

    public final boolean isHideValues() {
        String key = getContext().getString(R.string.pref_show_values_key);
        return prefs.getBoolean(key, false);
    }

    public final boolean isHideImages() {
        String key = getContext().getString(R.string.pref_show_images_key);
        return prefs.getBoolean(key, false);
    }

    public final boolean isShowSmsNotification() {
        String key = getContext().getString(R.string.pref_show_sms_notification_key);
        return prefs.getBoolean(key, true);
    }

    /**
     * Parses the same way as getSavedVersion but defaults to 1000; an unset key or "x" gives 1000,
     * and "500" gives 500.
     */
    public final int getHistorySize() {
        int number = 1000;
        try {
            String numberString =
                    prefs.getString(getContext().getString(R.string.pref_history_size_key), null);
            if (numberString != null) {
                number = Integer.valueOf(numberString);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return number;
    }

    public final boolean isUseUssdService() {
        String key = getContext().getString(R.string.pref_use_ussd_service_key);
        return prefs.getBoolean(key, false);
    }

    /**
     * Returns "light" when no theme is stored.
     */
    public final String getTheme() {
        String key = getContext().getString(R.string.pref_theme_key);
        return prefs.getString(key, "light");
    }

    /**
     * hasTwoSims runs only when hasSimSignal returns false, because || short-circuits.
     */
    public final boolean isMultiSim() {
        return hasSimSignal() || hasTwoSims();
    }

    /**
     * Both values start at 0 and stay 0 if construction or either call throws, which gives false.
     * Otherwise both must be positive for true.
     */
    public final boolean hasSimSignal() {
        int slotID0 = 0;
        int slotID1 = 0;
        try {
            new com.b.a.a(getContext());
            slotID0 = com.b.a.a.a();
            slotID1 = com.b.a.a.a();
        } catch (Exception ignore) {
        }
        return slotID0 > 0 && slotID1 > 0;
    }

    public final boolean hasTwoSims() {
        // Exactly two active subscriptions give true; one or three give false.
        return SmsGateway.getActiveSubscriptions(getContext()).size() == 2;
    }
}
