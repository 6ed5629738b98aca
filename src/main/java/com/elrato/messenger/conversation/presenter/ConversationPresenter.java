package com.elrato.messenger.conversation.presenter;

import com.giphy.sdk.core.models.Media;
import com.elrato.messenger.model.ChatMessage;
import com.elrato.messenger.placePicker.model.Place;
import com.elrato.messenger.spyGlass.model.MentionItem;

import java.util.List;

/**
 * Contract the conversation screen uses to drive message list state, sending, typing status and
 * file actions. The position in resendMessage is a list index, so callers must keep it in step
 * with the message list it was taken from.
 */
public interface ConversationPresenter {

    void setGroupChat(boolean isGroupChat);
    void onMessageArrived(String topic, String payload);
    void loadMessages(String chatTitle);
    void resendMessage(int position, ChatMessage conversationMessage);

    void deleteMessages(List<ChatMessage> conversationMessages);

    void addOrReplaceMessage(ChatMessage conversationMessage);

    void markMessageAsRead(ChatMessage conversationMessage);

    void loadMoreMessages(int skip);

    void loadChatRoom();

    void uploadImage(String fileName, String filePath);
    /**
     * Sends a message of the given conversationType ("text", "gif", "sticker" or "location"),
     * carrying an optional GIF, place or mentions.
     */
    void sendMessage(String message, String conversationType, Media giphyMedia,
                     Place place, List<MentionItem> mentionItems);
    void setRedirectedFromPush(boolean redirectedFromPush);

    void loadUserDetails(String otherUserId);
    void scrollToBottom();
    void loadChatRoomForUser(String otherUserId);
    void setDestinationId(String otherUserId);
    void loadFeatures();
    void reconnect();
    void subscribeToUpdates();
    void sendTypingStatus(String isTyping);
    void joinChatRoom(String chatId);
    void addChatMember(String userId);
    void leaveChatRoom(String chatId);

    String generateFileName(String filePath);
    void sendVideo(String filePath);
    void sendAudio(String filePath);
    void setChatId(String chatId);

    void setGroupImagePath(String imagePath);
}
