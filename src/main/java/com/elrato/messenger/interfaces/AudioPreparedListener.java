/*
 * Single callback; the message is identified by its id rather than by list position.
 */
package com.elrato.messenger.interfaces;

import android.media.MediaPlayer;

/**
 * Hands over the player prepared for an audio message.
 */
public interface AudioPreparedListener {

    void onAudioPrepared(Integer messageId, MediaPlayer mediaPlayer);
}
