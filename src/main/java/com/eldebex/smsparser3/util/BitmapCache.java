/*
 * Holds one lazily created shared instance that carries a public LRU bitmap map and a weak context
 * reference, plus static helpers to scale a bitmap and to test whether storage can load an image.
 * getInstance uses double-checked locking on the volatile field. The cache and context fields
 * start null, so callers must set context before calling getContext.
 */
package com.eldebex.smsparser3.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;


import java.lang.ref.WeakReference;

public class BitmapCache {

    public LruCache<String, Bitmap> cache;
    public WeakReference<Context> context;

    private static volatile BitmapCache instance = null;

    private BitmapCache() {}

    public static Bitmap scaleBitmap(Bitmap bm, int newWidth, int newHeight) {
        return Bitmap.createScaledBitmap(bm, newWidth, newHeight, true);
    }

    public static BitmapCache getInstance() {
        if (instance == null) {
            synchronized (BitmapCache.class) {
                if (instance == null) {
                    instance = new BitmapCache();
                }
            }
        }
        return instance;
    }

    /**
     * Decodes the whole image only to test it, then recycles the bitmap so its pixels are freed at
     * once; returns true just when FileStorage.loadImage gives a non-null bitmap.
     */
    public static boolean imageExists(String key) {
        Bitmap bitmap = FileStorage.loadImage(key);
        boolean result = bitmap != null;
        if (bitmap != null) {
            bitmap.recycle();
        }
        return result;
    }

    public final Context getContext() {
        return context.get();
    }
}
