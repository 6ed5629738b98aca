/*
 * Implemented by callers of CacheManager's async methods. For each request with a callback,
 * exactly one of the two methods runs.
 */
package com.elrato.messenger.cache;

/**
 * Result of an asynchronous cache read, delivered on the main thread. A missing key gives a
 * result whose cached object is null; onError is called only when the entry cannot be read.
 */
public interface CacheCallback<T> {

    void onResult(Result<T> result);

    void onError(Exception e);
}
