/*
 * One callback that hands over the whole failed message object so it can be sent again.
 */
package com.elrato.messenger.interfaces;

import com.elrato.messenger.model.ChatMessage;

/**
 * Asks for a failed message to be sent again.
 */
public interface MessageRetryListener {

    void onRetry(ChatMessage message);
}
