/*
 * Application subclass that binds the app's singletons to a context at startup and acts as a
 * factory for context-bound helpers. onCreate keeps the application context in a static weak
 * reference for the static getters. It hands weak references to itself to the settings and helper
 * singletons, opens the database helper once and sizes the bitmap cache. It then runs first-start
 * and version-change work tracked in shared preferences and starts the background service.
 * onTerminate releases the database helper.
 */
package com.eldebex.smsparser3.domain;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import android.support.v4.os.ConfigurationCompat;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.eldebex.smsparser3.R;
import com.eldebex.smsparser3.database.DatabaseHelper;
import com.eldebex.smsparser3.database.DatabaseManager;
import com.eldebex.smsparser3.services.BackgroundService;
import com.eldebex.smsparser3.util.AddressBookReader;
import com.eldebex.smsparser3.util.AlarmScheduler;
import com.eldebex.smsparser3.util.BitmapCache;
import com.eldebex.smsparser3.util.BitmapLruCache;
import com.eldebex.smsparser3.util.DataExporter;
import com.eldebex.smsparser3.util.DateUtils;
import com.eldebex.smsparser3.util.ExtensionHelper;
import com.eldebex.smsparser3.util.FileStorage;
import com.eldebex.smsparser3.util.IdGenerator;
import com.eldebex.smsparser3.util.PermissionHelper;
import com.eldebex.smsparser3.util.ServiceConnector;
import com.eldebex.smsparser3.util.ShortcutHelper;
import com.eldebex.smsparser3.util.SmsGateway;
import com.eldebex.smsparser3.util.StatisticsCalculator;
import com.eldebex.smsparser3.util.TaskActionRunner;
import com.eldebex.smsparser3.util.TextCache;
import com.eldebex.smsparser3.util.ToastNotifier;
import com.eldebex.smsparser3.util.UssdSender;
import com.eldebex.smsparser3.util.WidgetRenderer;

import java.lang.ref.WeakReference;

public class App extends Application {
    /**
     * Assigned in onCreate; the getters below dereference it, so calling them earlier throws
     * NullPointerException, and get() can return null once the context is collected.
     */
    private static WeakReference<Context> contextRef;

    /**
     * Each getter is synchronized on the App class and builds a new helper on every call; nothing
     * is cached.
     */
    public static synchronized FileStorage getFileStorage() {
        return new FileStorage(contextRef.get());
    }

    public static synchronized DataExporter getDataExporter() {
        return new DataExporter(contextRef.get());
    }

    public static synchronized AlarmScheduler getAlarmScheduler() {
        return new AlarmScheduler(contextRef.get());
    }

    public static synchronized ShortcutHelper getShortcutHelper() {
        return new ShortcutHelper(contextRef.get());
    }

    public static synchronized SmsGateway getSmsGateway() {
        return new SmsGateway(contextRef.get());
    }

    public static synchronized StatisticsCalculator getStatisticsCalculator() {
        return new StatisticsCalculator(contextRef.get());
    }

    public static synchronized TaskActionRunner getTaskActionRunner() {
        return new TaskActionRunner(contextRef.get());
    }

    public static synchronized WidgetRenderer getWidgetRenderer() {
        // Unlike the other getters, this one passes the application context of the stored context.
        return new WidgetRenderer(contextRef.get().getApplicationContext());
    }

    @Override
    protected void attachBaseContext(Context base) {
        // attachBaseContext runs before onCreate, so the context wrapped by LocaleHelper with "en"
        // is in place before any setup below.
        super.attachBaseContext(LocaleHelper.wrapContext(base, "en"));
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Assigned first in onCreate so the static getters work for the rest of startup.
        contextRef = new WeakReference<>(this.getApplicationContext());

        // settings
        Settings2 settings = Settings2.getInstance();
        // Must precede the next line, which reads the context back through settings.getContext().
        // Settings2 needs both fields before any of its accessors is used.
        settings.contextRef = new WeakReference<Context>(this);
        settings.prefs = PreferenceManager.getDefaultSharedPreferences(settings.getContext());

        // permission helper
        PermissionHelper.getInstance().context = new WeakReference<Context>(this);

        // date utils
        DateUtils.getInstance().context = new WeakReference<Context>(this);

        // id generator
        IdGenerator.getInstance().context = new WeakReference<Context>(this);

        // address book manager
        AddressBookReader.getInstance().contextRef = new WeakReference<Context>(this);

        // database manager, the helper is only opened once
        DatabaseManager databaseManager = DatabaseManager.getInstance();
        if (databaseManager.dbHelper == null) {
            databaseManager.contextRef = new WeakReference<Context>(this);
            databaseManager.dbHelper = OpenHelperManager.getHelper(this, DatabaseHelper.class);
        }

        // service connector
        ServiceConnector.getInstance().contextRef = new WeakReference<Context>(this);

        // extension helper
        ExtensionHelper.getInstance().contextRef = new WeakReference<Context>(this);

        // bitmap cache, sized to an eighth of the maximum memory in kilobytes
        BitmapCache bitmapCache = BitmapCache.getInstance();
        bitmapCache.context = new WeakReference<Context>(this);
        // Example: a maxMemory of 268435456 bytes gives 262144 KB, and an eighth of that is 32768.
        int cacheSize = (int) (Runtime.getRuntime().maxMemory() / 1024L) / 8;
        bitmapCache.cache = new BitmapLruCache(bitmapCache, cacheSize);

        // toast notifier
        ToastNotifier.getInstance().context = new WeakReference<Context>(this);

        // ussd sender
        UssdSender.getInstance().context = new WeakReference<Context>(this);

        BackgroundService.requestShortcutUpdate(this);

        // The preference defaults to true, so this block runs while the key is absent; the false
        // written in step 2 keeps it from running again.
        if (settings.prefs.getBoolean(settings.getContext().getString(R.string.pref_first_start_key), true)) {
            // 1. set default language
            // get system locale language
            Configuration configuration = Resources.getSystem().getConfiguration();
            // The first of the phone's locales; ConfigurationCompat reads the single locale of
            // releases before API 24.
            String origLang = ConfigurationCompat.getLocales(configuration).get(0).getLanguage();
            // check language and set default accordingly
            if (origLang.equals("ru") || origLang.equals("uk")) {
                // Both "ru" and "uk" map to "ru"; every other language, for example "de", maps to
                // "en".
                Settings2.getInstance().setLanguage("ru");
            } else {
                Settings2.getInstance().setLanguage("en");
            }
            // 2. mark that app was started
            SharedPreferences.Editor editor = settings.prefs.edit();
            editor.putBoolean(settings.getContext().getString(R.string.pref_first_start_key), false);
            // apply writes to disk asynchronously, but later reads in this process already see
            // false.
            editor.apply();
            // 3. show welcome popup
            Settings2.getInstance().setWelcomePopupShown(true);
        }

        // The Integer is unboxed for a numeric comparison. With no stored version getSavedVersion
        // gives 0, so a fresh install enters this block unless its version code is 0.
        if (Settings2.getInstance().getVersionCode() != Settings2.getInstance().getSavedVersion()) {
            TextCache.getInstance().clearAll();
            BackgroundService.startOnBoot(this);
            // store the new version code
            Integer versionCode = Settings2.getInstance().getVersionCode();
            SharedPreferences.Editor editor = settings.prefs.edit();
            // Saved as a string because getSavedVersion reads it with getString and parses it; for
            // example, version 42 is saved as "42".
            editor.putString(settings.getContext().getString(R.string.pref_version_key), String.valueOf(versionCode));
            editor.apply();
            // set flag for update dialog to be shown
            Settings2.getInstance().setUpdatePopupShown(true);
        }

        // Runs on every onCreate, whether or not the version block above has already called it.
        BackgroundService.startOnBoot(this);
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        // Release happens only when dbHelper is set, pairing it with the single getHelper call in
        // onCreate.
        if (DatabaseManager.getInstance().dbHelper != null) {
            OpenHelperManager.releaseHelper();
        }
    }
}
