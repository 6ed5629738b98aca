/*
 * One callback carrying the position of the row that is waiting for storage permission.
 */
package com.elrato.messenger.interfaces;

/**
 * Told when a message needs the storage permission before its file can be saved.
 */
public interface StoragePermissionListener {

    void onStoragePermissionRequired(int position);
}
