/*
 * One callback carrying the unread message count plus an isNewMessage flag.
 */
package com.elrato.messenger.interfaces;

/**
 * Receives the number of unread messages.
 */
public interface OnNewMessageReceivedListener {

    void updateNewMessageCount(int count, boolean isNewMessage);
}
