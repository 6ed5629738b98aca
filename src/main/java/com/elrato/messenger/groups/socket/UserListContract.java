/*
 * Operations for one group's screen: setting and loading the chat, handling socket pushes, and
 * managing subscriptions, including subscriptions to single users.
 */
package com.elrato.messenger.groups.socket;

public interface UserListContract {

    void loadChat();

    void setChatId(String chatId);

    void handleEvent(String event, String data);

    void subscribeToEvents();

    void subscribeToUser(String userId);

    void unsubscribeFromEvents();
}
