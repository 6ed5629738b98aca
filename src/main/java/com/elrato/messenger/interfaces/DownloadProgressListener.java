/*
 * Two callbacks sharing the download's integer id: progress updates while running, then
 * completion.
 */
package com.elrato.messenger.interfaces;

/**
 * Progress of a file download, keyed by the id the download was started with.
 */
public interface DownloadProgressListener {

    void onDownloadProgress(int id, int progress);

    void onDownloadComplete(int id);
}
