package com.elrato.messenger.interfaces;

/**
 * Told when a message needs the storage permission before its file can be saved.
 */
public interface OnMessageClickListener {

    void onStoragePermissionRequired(int position);
}
