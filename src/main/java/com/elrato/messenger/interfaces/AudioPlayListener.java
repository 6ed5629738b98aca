/*
 * Single-method callback; position indexes the message list.
 */
package com.elrato.messenger.interfaces;

/**
 * Asks the list to download the audio file of the message at a position before it can play.
 */
public interface AudioPlayListener {

    void startDownload(int position);
}
