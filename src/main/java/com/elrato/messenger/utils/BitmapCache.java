/*
 * Keeps one process-wide LRU cache of decoded bitmaps keyed by string, sized in bytes to an eighth
 * of the app's memory class. getInstance creates the instance on its first call and returns that
 * same one afterwards, and callers reach the map through getCache.
 */
package com.elrato.messenger.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

public class BitmapCache {

    public static BitmapCache instance;
    public LruCache<String, Bitmap> cache;

    public BitmapCache(Context context) {
        final ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        final int memClass = activityManager.getMemoryClass();
        // For example, a memory class of 64 MB gives 1024 * 1024 * 64 / 8 = 8,388,608 bytes
        final int cacheSize = 1024 * 1024 * memClass / 8;
        // Cache size is in bytes, so each entry is measured by its byte count
        cache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                return value.getByteCount();
            }
        };
    }

    public static BitmapCache getInstance(Context context) {
        if (instance == null) {
            instance = new BitmapCache(context);
        }
        return instance;
    }

    public LruCache<String, Bitmap> getCache() {
        return cache;
    }
}
