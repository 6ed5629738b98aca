/*
 * Declares method shapes only, with no behaviour: loading and showing of contacts and chats,
 * searches that take a query together with the blocked chats or users, and socket subscription
 * with a per-topic message callback.
 */
package com.elrato.messenger.search.presenter;

import com.elrato.messenger.model.Conversation;
import com.elrato.messenger.model.CustomerModel;

import java.util.List;

/**
 * Presenter-side contract for loading and searching contacts and group chats, and for reacting to
 * socket topic messages.
 */
public interface SearchPresenterContract {
    void showCustomers();
    void subscribe();
    void onSocketMessage(String topic, String message);
    void resubscribe();
    void showChats();
    void loadCustomers();
    void loadChats();
    void searchChats(String query, List<Conversation> blockedChats);
    void searchCustomers(String query, List<CustomerModel> blockedUsers);
}
