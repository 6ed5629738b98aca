/*
 * Declares what a contacts-list presenter offers its view: socket topic subscription and message
 * dispatch, paged, online and search loading, counts, and upkeep of the online section at the top
 * of the list.
 */
package com.elrato.messenger.contacts.mvp;

import com.elrato.messenger.model.CustomerModel;

import java.util.List;

public interface ContactsListPresenter {

    void subscribeAll();

    void unsubscribeAll();

    void onSocketMessage(String channel, String event);

    void setFlags(boolean updateCount, boolean addBlockedUsers);

    void loadUsersExcluding(String searchText, List<CustomerModel> excluded, List<CustomerModel> toSearch);

    void loadContacts(boolean isFriends, int page);

    void loadBlockedCount();

    void loadMoreContacts(boolean isFriends, int page);

    void loadContactCount();

    void loadOnlineContacts();

    void refreshListState();

    void updateOnlineList(boolean remove, CustomerModel item);
}
