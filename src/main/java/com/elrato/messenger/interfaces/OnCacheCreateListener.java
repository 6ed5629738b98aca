/*
 * Lets the host app supply its own CacheManager instance through one getter.
 */
package com.elrato.messenger.interfaces;

import com.elrato.messenger.cache.CacheManager;

/**
 * Supplies a cache manager made by the host app.
 */
public interface OnCacheCreateListener {

    CacheManager getCacheManager();
}
