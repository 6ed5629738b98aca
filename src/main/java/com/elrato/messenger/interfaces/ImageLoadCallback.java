/*
 * Two argument-free callbacks, one for each outcome of an image load.
 */
package com.elrato.messenger.interfaces;

/**
 * Result of an image load into a view.
 */
public interface ImageLoadCallback {

    void onLoadSuccess();

    void onLoadFailed();
}
