/*
 * Generic single-result callback: the loaded value, or the throwable that stopped it.
 */
package com.elrato.messenger.interfaces;

/**
 * Result of loading one item. The item may be null when the server sends nothing.
 */
public interface ItemCallback<T> {

    void onSuccess(T item);

    void onError(Throwable throwable);
}
