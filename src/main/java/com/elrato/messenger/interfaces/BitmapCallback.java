/*
 * Single-method callback, usable as a lambda.
 */
package com.elrato.messenger.interfaces;

import android.graphics.Bitmap;

/**
 * Receives a bitmap once it is loaded.
 */
public interface BitmapCallback {

    void onBitmapReady(Bitmap bitmap);
}
