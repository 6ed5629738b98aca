/*
 * Operations for a group chat list: first-page and paged loading, handling socket pushes, and
 * subscribing or unsubscribing.
 */
package com.elrato.messenger.groups.socket;

public interface ChatListContract {

    void loadChats();

    void loadChatsPage(int page);

    void handleEvent(String event, String data);

    void subscribeToEvents();

    void unsubscribeFromEvents();
}
