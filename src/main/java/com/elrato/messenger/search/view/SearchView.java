package com.elrato.messenger.search.view;

import android.content.Context;

import com.elrato.messenger.MessengerManager;
import com.elrato.messenger.model.Conversation;
import com.elrato.messenger.model.CustomerModel;
import com.elrato.messenger.search.model.SearchItem;

import java.util.List;

/**
 * Contract for the search screen's view. It hands its history, selections, filters and results to
 * the caller as lists, and receives state, loading, empty, message and error updates.
 */
public interface SearchView {
    void setState(int newState);

    List<SearchItem> getHistory();

    List<Object> getSelectedItems();

    List<Object> getFilters();

    MessengerManager getSettings();

    void updateResult(int position, SearchItem item);

    void showContacts(List<CustomerModel> contactsList);

    void showContactItems(List<Conversation> contactsList);

    List<SearchItem> getResults();

    void setQuery(String query);

    void setEmptyMessage(String emptyMessage);

    void showMessage(String msg);

    void hideLoading();

    void showEmptyView();

    void showLoading();

    void showErrorMessage(String msg);

    Context getContext();
}
