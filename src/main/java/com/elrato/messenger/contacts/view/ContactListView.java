/*
 * Declares what a contact-list screen offers to whatever drives it. It reports empty, error and
 * paging states. It accepts full, appended, online and search-result contact lists, contact and
 * blocked counts, and notices that the entry at a position has changed or been removed. It also
 * returns its Context, a MessengerManager and its current item lists.
 */
package com.elrato.messenger.contacts.view;

import android.content.Context;

import com.elrato.messenger.MessengerManager;
import com.elrato.messenger.model.CustomerModel;

import java.util.List;

public interface ContactListView {

    Context getContext();

    void showNoContacts();
    void showNoMoreContacts();

    void clearOnlineContacts();

    MessengerManager getSocket();

    void showError();

    void notifyContactsChanged();



    void addBlockedContact(CustomerModel customerModel);

    void addContact(CustomerModel customerModel);

    void showOnlineContacts(final List<CustomerModel> customers);

    void setContactCount(int count);

    int getOnlineHeaderPosition();

    void updateOnlineHeader();

    void setBlockedCount(int count);

    void notifyContactChanged(int position, CustomerModel customer);

    void onOnlineContactsError(String message);

    void showSearchResults(String query, List<CustomerModel> customers);

    void notifyContactRemoved(int position, CustomerModel customerModel);

    void showLoadError(String message);

    void showContacts(List<CustomerModel> customers);

    /**
     * Both item getters return List<Object>, so their entries are not limited to CustomerModel.
     */
    List<Object> getContactItems();

    void setListSize(int listSize);

    void notifyBlockStateChanged(int position, CustomerModel customerModel);

    void showPageError(String message);

    void appendContacts(List<CustomerModel> customers);

    List<Object> getItems();

    void setOnlineHeaderPosition(int position);

    List<CustomerModel> getOnlineContacts();


}
