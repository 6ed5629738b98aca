/*
 * One callback that hands over the Giphy SDK Media object the user picked.
 */
package com.elrato.messenger.interfaces;

import com.giphy.sdk.core.models.Media;

/**
 * Receives the GIF or sticker picked by the user.
 */
public interface OnMediaSelectedListener {

    void onMediaSelected(Media media);
}
