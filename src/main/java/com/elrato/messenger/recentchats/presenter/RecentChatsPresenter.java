/*
 * Contract for loading paged recent chats and reacting to socket topic events.
 */
package com.elrato.messenger.recentchats.presenter;

public interface RecentChatsPresenter {
    void loadChats();
    void loadChatsFrom(int pageIndex);
    void onSocketEvent(String event, String data);
    void subscribeEvents();
    void unsubscribeEvents();
}
