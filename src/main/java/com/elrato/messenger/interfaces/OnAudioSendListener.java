/*
 * One callback carrying the file path of the finished voice recording.
 */
package com.elrato.messenger.interfaces;

/**
 * Receives the path of a recorded voice clip to send.
 */
public interface OnAudioSendListener {

    void onSendAudio(String audioPath);
}
