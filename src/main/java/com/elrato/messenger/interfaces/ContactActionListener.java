/*
 * Two callbacks, one per call kind, each handed the search result whose row was tapped.
 */
package com.elrato.messenger.interfaces;

import com.elrato.messenger.search.model.SearchItem;

/**
 * Call buttons of a search result row.
 */
public interface ContactActionListener {

    void onVideoCallClick(SearchItem item);

    void onVoiceCallClick(SearchItem item);
}
