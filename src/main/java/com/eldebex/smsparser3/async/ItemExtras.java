/*
 * Pairs an entity with extra values stored under int keys. The SparseArray is made on the first
 * setValue, so getValue returns null both for a key that is missing and when nothing was ever
 * stored.
 */
package com.eldebex.smsparser3.async;

import android.util.SparseArray;

import com.eldebex.smsparser3.model2.Entity;

public final class ItemExtras {

    private SparseArray<Object> values;
    public Entity item;

    public ItemExtras() {}

    public ItemExtras(Entity item) {
        this.item = item;
    }


    public final Object getValue(int key) {
        if (values != null) {
            return values.get(key);
        }
        return null;
    }

    public final void setValue(int key, Object value) {
        if (values == null) {
            values = new SparseArray();
        }
        values.put(key, value);
    }
}
