package com.elrato.messenger.contacts.view;

import android.content.Context;

import com.elrato.messenger.MessengerManager;
import com.elrato.messenger.model.CustomerModel;

import java.util.List;

/**
 * Screen contract for the contact list. Methods taking a position index into the view's own
 * current list, so callers must pass indices valid for what it holds at that moment.
 */
public interface ContactListView {

    Context getContext();

    void showLoading();
    void hideLoading();

    void showEmptyState();

    MessengerManager getPresenter();

    void showError();

    void clearSelection();



    void addCustomer(CustomerModel customerModel);

    void removeCustomer(CustomerModel customerModel);

    void showCustomers(final List<CustomerModel> customers);

    void removeCustomerAt(int position);

    int getCount();

    void refresh();

    void removeAt(int position);

    void setCustomerAt(int position, CustomerModel customer);

    void setChatId(String chatId);

    void setCustomers(String chatId, List<CustomerModel> customers);

    void replaceCustomerAt(int position, CustomerModel customerModel);

    void removeChatId(String chatId);

    void removeCustomers(List<CustomerModel> customerModel);

    /**
     * Returned as Object lists, so callers must check each element's type before casting.
     */
    List<Object> getSelectedItems();

    void selectAt(int position);

    void selectCustomerAt(int position, CustomerModel customerModel);

    void selectChatId(String chatId);

    void selectCustomers(List<CustomerModel> customerModel);

    List<Object> getItems();

    void showProgressAt(int position);

    List<CustomerModel> getCustomers();


}
