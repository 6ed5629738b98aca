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
    void onMessagesDeleted(boolean status);

    /**
     * The first flag picks the block (true: the other user's on us, false: ours on them), the
     * second whether it is now set.
     */
    void onBlockStatusChanged(boolean isReceiverStatus, boolean isBlocked);

    void setHasMoreMessages(boolean isDone);

    void setScrollPosition(int count);

    void onOlderMessagesLoaded(List<ChatMessage> conversationMessages);

    void appendMessage(ChatMessage conversationMessage);

    void notifyMessageChanged(int index, ChatMessage conversationMessage);

    void onChatRoomCreated(ChatMessage conversationMessage);

    ChatMessage getQuotedMessage();

    List<ChatMessage> getMessages();

    void onMessagesLoaded(List<ChatMessage> conversationMessages);

    boolean hasLoadedHistory();

    void setChat(Conversation conversation);

    Conversation getChat();

    void setCustomer(CustomerModel customer);

    CustomerModel getCustomer();

    String getChatTitle();

    void onConversationCreated(Conversation chatConversation);

    MessengerManager getMessengerManager();

    Map<String, String> getChatMembers();

    void showUnreadMarker();

    void refreshConversation();

    void updateTypingStatus();

    void onChatDetailsReady();

    void onChatLoadingFailed();

    void onHistoryLoaded();

    void onLoadMoreFinished();

    void onMessageSent();

    Context getContext();

    void onChatCleared();

    void showProgressDialog();

    void showError(String message);

    void onMediaUploaded(String message);

    /**
     * The server outcome is passed as raw JSON, so parsing stays with the view.
     */
    void onBlockStatusLoaded(JSONObject jsonObject);

    void onFeaturesLoaded(JSONObject jsonObject);

    boolean isActivityFinishing();

    void onChatDeleted();

    void hideProgressDialog();

    void onMessagesRemoved();

    List<ChatMessage> getUnsentMessages();
}
