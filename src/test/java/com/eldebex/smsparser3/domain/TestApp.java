package com.eldebex.smsparser3.domain;

import android.content.Intent;

import com.eldebex.smsparser3.database.DatabaseManager;
import com.eldebex.smsparser3.services.BackgroundService;
import com.eldebex.smsparser3.util.ServiceConnector;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;

import static org.robolectric.Shadows.shadowOf;

/**
 * Robolectric starts this in place of the manifest's App (by its "Test" name) for every test. Each
 * test is a new process: it gets a DatabaseManager and a ServiceConnector of its own (the statics
 * outlive the previous test, whose App.onTerminate closed its database), and binding
 * BackgroundService reaches the service itself, as on a phone.
 */
public class TestApp extends App {
    /** The service that binding BackgroundService reaches. */
    public ServiceController<BackgroundService> backgroundService;

    @Override
    public void onCreate() {
        DatabaseManager database = DatabaseManager.getInstance();
        if (database.dbHelper != null && !database.dbHelper.isOpen()) {
            forget(DatabaseManager.class);
            forget(ServiceConnector.class);
        }
        super.onCreate();
        Intent bind = new Intent(this, BackgroundService.class);
        backgroundService = Robolectric.buildService(BackgroundService.class).create();
        shadowOf(this).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(),
                backgroundService.get().onBind(bind));
    }

    private static void forget(Class<?> singleton) {
        try {
            Field instance = singleton.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
