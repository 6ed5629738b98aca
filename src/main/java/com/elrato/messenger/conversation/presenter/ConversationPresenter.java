package com.elrato.messenger.conversation.presenter;

import com.giphy.sdk.core.models.Media;
import com.elrato.messenger.model.ChatMessage;
import com.elrato.messenger.placePicker.model.Place;
import com.elrato.messenger.spyGlass.model.MentionItem;

import java.util.List;

/**
 * Contract the conversation screen uses to drive message list state, sending, typing status and
 * file actions. Positions in addMessageAt and deleteMessageAt are list indexes, so callers must
 * keep them in step with the message list they were taken from.
 */
public interface ConversationPresenter {

    void setLoading(boolean loading);
    void setTitle(String title, String subtitle);
    void setSubtitle(String subtitle);
    void updateMessage(ChatMessage conversationMessage);

    void setMessages(List<ChatMessage> conversationMessages);

    void addMessage(ChatMessage conversationMessage);

    void addMessageAt(int position, ChatMessage conversationMessage);

    void deleteMessageAt(int position);

    void clearConversation();

    void sendMessageText(String message, String quoteMessageId);
    /**
     * Sends a non-plain message of the given conversationType, carrying an optional GIF, place or
     * mentions.
     */
    void sendMediaMessage(String message, String conversationType, Media giphyMedia,
                          Place place, List<MentionItem> mentionItems);
    void setTyping(boolean typing);

    void showAttachment(String attachmentUrl);
    void scrollToBottom();
    void showToast(String text);
    void showAlert(String message);
    void dismissDialog();
    void hideKeyboard();
    void refresh();
    void openUrl(String url);
    void openImage(String filePath);
    void openVideo(String url);
    void openLocation(String geo);

    String resolveFilePath(String filePath);
    void shareFile(String filePath);
    void deleteFile(String filePath);
    void showDownloadFailed(String reasonMessage);

    void copyText(String text);
}
