/*
 * One callback carrying the row position and the path of the saved file.
 */
package com.elrato.messenger.interfaces;

/**
 * Told when the file of the message at a position has been saved.
 */
public interface OnFileDownloadListener {

    void onFileDownloaded(int position, String filePath);
}
