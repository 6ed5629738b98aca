/*
 * Holds the single value a cache get returned; the field is final and is set only by the
 * constructor.
 */
package com.elrato.messenger.cache;

/**
 * One value read from the cache; null when the key holds nothing.
 */
public class Result<T> {

    private final T cachedObject;

    public Result(T cachedObject) {
        this.cachedObject = cachedObject;
    }

    public T getCachedObject() {
        return cachedObject;
    }
}
