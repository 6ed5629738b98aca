package com.elrato.messenger.interfaces;

/**
 * Told when the quote of a message is tapped, with the quoted message's id.
 */
public interface OnMessageRetryListener {

    void onQuoteClick(String messageId);
}
