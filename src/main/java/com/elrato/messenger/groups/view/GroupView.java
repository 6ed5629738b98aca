/*
 * Presenter-facing contract: the presenter reads chat, socket and context from the view and pushes
 * back member updates, admin state and visibility changes.
 */
package com.elrato.messenger.groups.view;

import android.content.Context;

import com.elrato.messenger.MessengerManager;
import com.elrato.messenger.model.Conversation;
import com.elrato.messenger.model.CustomerModel;

import java.util.List;

/**
 * Screen showing one group chat and its members, driven by UserListPresenter. getCustomers
 * returns the member list itself, which the presenter reads and edits in place.
 */
public interface GroupView {
    Context getContext();
    MessengerManager getSocket();
    List<Object> getCustomers();
    /**
     * Takes a position into the list returned by getCustomers.
     */
    void updateCustomerItem(int position, CustomerModel customer);
    void incrementAdminCount();
    void showContent(boolean show);
    void showChat(Conversation chat);
    Conversation getChat();
    void setAdminState(boolean isAdmin);
}
