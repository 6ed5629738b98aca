/*
 * Display side of the recent-chats screen as the presenter uses it: renders full or appended
 * pages, exposes its chat list for in-place edits, holding Object items because non-conversation
 * entries may appear, and supplies context and socket manager.
 */
package com.elrato.messenger.recentchats.view;

import android.content.Context;

import com.elrato.messenger.MessengerManager;
import com.elrato.messenger.model.Conversation;

import java.util.List;

public interface RecentChatsView {
    Context getContext();
    void setChats(List<Conversation> conversations);
    void appendChats(List<Conversation> conversations);
    void updateChat(Conversation conversation);
    void notifyChatsChanged();
    void showNoChats();
    void showNoMoreChats();
    List<Object> getChats();
    void addChat(Conversation conversation);
    void removeChat(Conversation conversation);
    void replaceChatAt(int chatIndex, Conversation conversation);
    MessengerManager getSocket();
    void showError(String message);
    void showUpdateError(String message);
}
