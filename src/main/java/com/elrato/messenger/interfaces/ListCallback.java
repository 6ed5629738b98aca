/*
 * Generic page callback: the loaded items of type T, or an error string.
 */
package com.elrato.messenger.interfaces;

import java.util.List;

/**
 * Result of loading a list page.
 */
public interface ListCallback<T> {

    void onSuccess(List<T> items);

    void onError(String message);
}
