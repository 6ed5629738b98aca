package com.elrato.messenger.conversation.view;

import android.content.Context;

import com.elrato.messenger.MessengerManager;
import com.elrato.messenger.model.ChatMessage;
import com.elrato.messenger.model.Conversation;
import com.elrato.messenger.model.CustomerModel;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * View side of the conversation screen, giving the presenter access to message list state, the
 * current chat and customer, and input controls. Index-based calls such as notifyMessageChanged
 * use the same order as the list from getMessages.
 */
public interface ConversationView {
    void setRefreshing(boolean status);

    /**
     * The first flag picks the block (true: the other user's on us, false: ours on them), the
     * second whether it is now set.
     */
    void setButtonsEnabled(boolean isReceiverStatus, boolean isBlocked);

    void setLoading(boolean isDone);

    void setUnreadCount(int count);

    void appendMessages(List<ChatMessage> conversationMessages);

    void appendMessage(ChatMessage conversationMessage);

    void notifyMessageChanged(int index, ChatMessage conversationMessage);

    void notifyMessageSent(ChatMessage conversationMessage);

    ChatMessage getCurrentMessage();

    List<ChatMessage> getMessages();

    void replaceMessages(List<ChatMessage> conversationMessages);

    boolean hasMessages();

    void setChat(Conversation conversation);

    Conversation getChat();

    void setCustomer(CustomerModel customer);

    CustomerModel getCustomer();

    String getChatId();

    void showChatInfo(Conversation chatConversation);

    MessengerManager getConfig();

    Map<String, String> getExtras();

    void scrollToBottomNow();

    void hideKeyboardNow();

    void showEmptyState();

    void hideEmptyState();

    void showProgress();

    void hideProgress();

    void enableEditing();

    void disableEditing();

    Context getContext();

    void clearInput();

    void focusInput();

    void showError(String message);

    void showInfo(String message);

    /**
     * The server outcome is passed as raw JSON, so parsing stays with the view.
     */
    void handleServerResponse(JSONObject jsonObject);

    void handleFailure(JSONObject jsonObject);

    boolean canSend();

    void refreshView();

    void openAttachmentMenu();

    void closeAttachmentMenu();

    List<ChatMessage> getSelectedMessages();
}
