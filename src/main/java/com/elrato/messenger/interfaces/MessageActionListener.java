/*
 * One callback carrying the adapter position of the audio row that began playback.
 */
package com.elrato.messenger.interfaces;

/**
 * Told when the audio message at a position starts playing.
 */
public interface MessageActionListener {

    void onPlay(int position);
}
