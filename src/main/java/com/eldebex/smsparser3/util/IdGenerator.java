/*
 * Hands out integer IDs from two sources. The static nextId uses an in-memory counter that
 * restarts at 1 with the process. nextPersistentId uses a counter in the "AppSettings"
 * SharedPreferences that survives restarts. The singleton's context must be assigned before
 * nextPersistentId is called.
 */
package com.eldebex.smsparser3.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicInteger;

public class IdGenerator {
    /**
     * Shared by all callers of nextId; compareAndSet keeps each returned value unique while the
     * counter has not wrapped.
     */
    private static final AtomicInteger counter = new AtomicInteger(1);
    /**
     * volatile makes the double-checked locking in getInstance publish a fully built instance.
     */
    private static volatile IdGenerator instance;
    public WeakReference<Context> context;

    private IdGenerator() {
    }

    public static IdGenerator getInstance() {
        if (instance == null) {
            synchronized (IdGenerator.class) {
                if (instance == null) {
                    instance = new IdGenerator();
                }
            }
        }

        return instance;
    }

    // Returns the current counter value and advances it, wrapping to 10 past 0xFFFFFF;
    // returns 0 if another thread changed the counter in between.
    public static int nextId() {
        int id = counter.get();
        int newId = id + 1;
        if (newId > 16777215) {
            newId = 10;
        }

        if (counter.compareAndSet(id, newId)) {
            return id;
        }
        return 0;
    }

    public final int nextPersistentId() {
        // A context that was never assigned or has been collected makes this call throw a
        // NullPointerException. Mode 0 opens the preferences privately to the app.
        SharedPreferences preferences = ((Context) this.context.get()).getSharedPreferences("AppSettings", 0);
        int newId = preferences.getInt("IntValue", 1);
        // Returns 1 to 1000000 in turn: after 1000000 the stored value is 1000001, so the next
        // call returns 1 and stores 2.
        if (newId > 1000000) {
            newId = 1;
        }

        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("IntValue", newId + 1);
        // commit writes synchronously, so the stored value is updated before this call returns.
        editor.commit();
        return newId;
    }
}
