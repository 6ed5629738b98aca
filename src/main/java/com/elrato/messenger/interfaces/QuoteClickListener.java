/*
 * One callback; only the quoted message's id is passed, not its list position.
 */
package com.elrato.messenger.interfaces;

/**
 * Told when the quote of a message is tapped, with the quoted message's id.
 */
public interface QuoteClickListener {

    void onQuoteClick(String messageId);
}
