/*
 * LRU bitmap cache whose sizeOf charges each entry its byte count divided by 1024, so maxSize is a
 * kilobyte budget and bitmaps under 1024 bytes count as zero.
 */
package com.eldebex.smsparser3.util;

import android.graphics.Bitmap;
import android.util.LruCache;

public final class BitmapLruCache extends LruCache {
    final BitmapCache bitmapCache;

    public BitmapLruCache(BitmapCache bitmapCache, int maxSize) {
        super(maxSize);
        this.bitmapCache = bitmapCache;
    }

    // Entries are measured in kilobytes
    @Override
    protected final int sizeOf(Object key, Object value) {
        return ((Bitmap) value).getByteCount() / 1024;
    }
}
