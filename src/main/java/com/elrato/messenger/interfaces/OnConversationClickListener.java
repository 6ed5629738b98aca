/*
 * One callback carrying the id of the chat that was opened.
 */
package com.elrato.messenger.interfaces;

/**
 * Told when a chat is opened.
 */
public interface OnConversationClickListener {

    void onChatOpened(String chatId);
}
