/*
 * Declares the contract that a search screen fulfils. A caller uses it to read and change result
 * lists, push contact and group results or load errors, mark each search as done for a query,
 * switch between the empty and results states, and reach the messenger connection and an Android
 * context.
 */
package com.elrato.messenger.search.view;

import android.content.Context;

import com.elrato.messenger.MessengerManager;
import com.elrato.messenger.model.Conversation;
import com.elrato.messenger.model.CustomerModel;
import com.elrato.messenger.search.model.SearchItem;

import java.util.List;

public interface SearchView {
    void notifyResultRemoved(int position);

    List<SearchItem> getSearchResults();

    List<Object> getCustomerItems();

    List<Object> getGroupItems();

    MessengerManager getSocket();

    void updateResult(int position, SearchItem item);

    void showContacts(List<CustomerModel> contactsList);

    void showGroups(List<Conversation> groups);

    List<SearchItem> getResults();

    void onContactsLoadError(String message);

    void onContactSearchDone(String query);

    void showMessage(String msg);

    void showNoContacts();

    void showEmptyView();

    void showResults();

    void onGroupSearchDone(String query);

    Context getContext();
}
