/*
 * One callback keyed by adapter position; the implementer looks up the message there.
 */
package com.elrato.messenger.interfaces;

/**
 * Told when the media of the message at a position is to be downloaded or played.
 */
public interface DownloadListener {

    void onDownload(int position);
}
