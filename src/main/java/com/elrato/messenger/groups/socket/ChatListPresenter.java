/*
 * Keeps a view's list of group chats current: ChatApi fetches pages of chats for the view, and
 * socket pushes on per-user channels patch, add, reorder or drop entries. subscribeToEvents fills
 * eventTypes with channel-to-event-kind pairs and subscribes each channel on the view's socket.
 * handleEvent later uses that same map to filter incoming channels and to pick a handler. The
 * handlers work on the view's chat list, either directly or through the view's update methods.
 */
package com.elrato.messenger.groups.socket;

import com.elrato.messenger.api.ChatApi;
import com.elrato.messenger.recentchats.view.RecentChatsView;
import com.elrato.messenger.interfaces.ItemCallback;
import com.elrato.messenger.interfaces.ListCallback;
import com.elrato.messenger.model.ChatMessage;
import com.elrato.messenger.model.Conversation;
import com.elrato.messenger.utils.MessengerDatabaseUtils;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * This Class managed to load chats list for its view and handle socket events.
 */

public class ChatListPresenter implements ChatListContract {

    private RecentChatsView view;
    private String currentUserId;
    private ChatApi api;
    /**
     * Maps each subscribed channel name to the event kind that handleEvent switches on.
     * subscribeToEvents fills it, and handleEvent and unsubscribeFromEvents read it.
     */
    private Map<String, String> eventTypes;

    public ChatListPresenter(RecentChatsView view) {
        // Read once. Every channel name in subscribeToEvents is built from it, and typing pushes
        // are checked against it.
        this.currentUserId = MessengerDatabaseUtils.getInstance().getCurrentUserId();
        this.view = view;
        this.api = new ChatApi(view.getContext());
        this.api.setGroupsOnly();
        eventTypes = new ConcurrentHashMap<>();
    }

    /**
     * A message whose contentType is above 3 is dropped. A missing contentType reads as 0 through
     * optInt, so that message is kept.
     */
    private void handleChatMessage(JSONObject data){
        int contentType = data.optInt("contentType");
        if(contentType > 3){
            return;
        }

        Conversation chat = new Conversation(data.optString("chatId"));
        // The probe carries only the id, so this lookup relies on Conversation equality to match
        // the listed entry. The listed instance is then used so that its customers and messages
        // are kept.
        int index = view.getChats().indexOf(chat);
        if(index >= 0){
            chat = (Conversation) view.getChats().get(index);
            ChatMessage chatMessage = new ChatMessage(data, chat.getCustomers());
            chat.addMessage(chatMessage);
            view.updateChat(chat);
        } else{
            // For an unlisted chat, loadChat fetches it and adds it only if it is a group.
            loadChat(chat.getId());
        }
    }

    /**
     * Applies a member-state payload to a chat that is already listed. isTyping is true for typing
     * pushes and false for admin changes. Unlisted chats are ignored, not fetched.
     */
    private void updateChat(JSONObject data, boolean isTyping){
        Conversation chat = new Conversation(data.optString("chatId"));
        int index = view.getChats().indexOf(chat);
        if(index >= 0){
            chat = (Conversation) view.getChats().get(index);
            chat.updateMemberState(data, isTyping);
            view.replaceChatAt(index, chat);
        }
    }

    /**
     * Sorts newest activity first. Chats whose last activity is zero come after the others and
     * keep their order among themselves. The paging footer stays last.
     */
    private void sortChatsByTime(){
        // Worked case: chats with last activity 5, 0 and 9, plus a non-Conversation footer, end up
        // as 9, 5, 0, footer. Collections.sort is stable, which is what holds zero-activity chats
        // in order.
        Collections.sort(view.getChats(), new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                if(!(o1 instanceof Conversation) || !(o2 instanceof Conversation)) {
                    return o1 instanceof Conversation ? -1 : o2 instanceof Conversation ? 1 : 0;
                }
                Conversation chat1 = (Conversation)o1;
                Conversation chat2 = (Conversation)o2;
                if(chat1.getLastActivity() != 0 && chat2.getLastActivity() != 0) {
                    return Long.valueOf(chat2.getLastActivity()).compareTo(chat1.getLastActivity());
                }
                // Reached when at least one side is zero. false sorts before true, so the nonzero
                // chat comes first, and two zeros compare equal.
                return Boolean.compare(chat1.getLastActivity() == 0, chat2.getLastActivity() == 0);
            }
        });
    }

    @Override
    public void loadChats() {
        // Page 0 replaces the whole list. A null or empty result shows the empty state instead.
        api.loadChats(0, new ListCallback<Conversation>() {
            @Override
            public void onError(String error) {
                view.showError(error);
            }

            @Override
            public void onSuccess(List<Conversation> chats) {
                if(chats != null){
                    if(chats.size() > 0){
                        view.setChats(chats);
                    } else{
                        view.showNoChats();
                    }
                } else{
                    view.showNoChats();
                }
            }
        });
    }

    @Override
    public void loadChatsPage(int page) {
        // Later pages are appended. A null or empty result marks the end of paging, and failures
        // go to the update error.
        api.loadChats(page, new ListCallback<Conversation>() {
            @Override
            public void onError(String error) {
                view.showUpdateError(error);
            }

            @Override
            public void onSuccess(List<Conversation> chats) {
                if(chats != null){
                    if(chats.size() > 0){
                        view.appendChats(chats);
                    } else{
                        view.showNoMoreChats();
                    }
                } else{
                    view.showNoMoreChats();
                }
            }
        });
    }

    public void loadChat(String chatId) {
        api.getChat(chatId, new ItemCallback<Conversation>() {
            @Override
            public void onSuccess(Conversation chat) {
                // Only group chats are added. Other results and failures leave the view as it was.
                if(chat.isGroup()) {
                    view.addChat(chat);
                }
            }

            @Override
            public void onError(Throwable t) {

            }
        });
    }

    @Override
    public void handleEvent(String channelName, String body) {
        try {
            if(eventTypes.containsKey(channelName)) {
                JSONObject data = new JSONObject(body);
                switch (eventTypes.get(channelName)) {
                    case "chat_info":
                    case "add_chat_members":
                        Conversation chatInfo = new Conversation(data);
                        if(chatInfo.isGroup()) {
                            view.updateChat(chatInfo);
                        }
                        break;
                    case "chat_messages":
                        handleChatMessage(data);
                        break;
                    case "users_chats_typing":
                        // The user's own typing push is skipped, so only other members show as
                        // typing.
                        if (!data.optString("userId").equals(currentUserId)) {
                            updateChat(data, true);
                        }
                        break;
                    case "messages_delete":
                        // The pushed chat replaces the listed one outright. The list is then
                        // resorted and redrawn in full, because the chat's position may move.
                        Conversation chat = new Conversation(data);
                        int index = view.getChats().indexOf(chat);
                        if(index >= 0){
                            view.getChats().set(index, chat);
                            sortChatsByTime();
                            view.notifyChatsChanged();
                        }
                        break;
                    case "chats_delete_conversation":
                        Conversation chatItem = new Conversation(data);
                        if(chatItem.isGroup()) {
                            int chatIndex = view.getChats().indexOf(chatItem);
                            if(chatIndex >= 0){
                                // Replaced in place without resorting. Non-group or unlisted chats
                                // are ignored.
                                view.replaceChatAt(chatIndex, chatItem);
                            }
                        }
                        break;
                    case "remove_chat_members":
                        // This payload carries the chat under "id", not "chatId". Every member
                        // is told; the group goes only for a user who is no longer in it.
                        Conversation userChat = new Conversation(data);
                        if(view.getChats().contains(userChat) && !userChat.isAllActive()){
                            view.removeChat(userChat);
                        }
                        break;
                    case "users_add_group_admin":
                        updateChat(data, false);
                        break;
                }
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void subscribeToEvents() {
        // Calling this again overwrites the same keys and subscribes every channel again.
        eventTypes.put("users/"+currentUserId+"/chats/info", "chat_info");
        eventTypes.put("users/"+currentUserId+"/chats/messages", "chat_messages");
        eventTypes.put("users/"+currentUserId+"/messages/delete", "messages_delete");
        eventTypes.put("users/"+currentUserId+"/chats/delete-conversation", "chats_delete_conversation");
        eventTypes.put("users/"+currentUserId+"/add-chat-members", "add_chat_members");
        eventTypes.put("users/"+currentUserId+"/remove-chat-members", "remove_chat_members");
        eventTypes.put("users/"+currentUserId+"/chats/isTyping", "users_chats_typing");
        eventTypes.put("users/"+currentUserId+"/chats/add-group-admin", "users_add_group_admin");
        for (Map.Entry<String, String> entry : eventTypes.entrySet()) {
            view.getSocket().subscribeTopic(entry.getKey());
        }
    }

    @Override
    public void unsubscribeFromEvents() {
        // releases every registered channel on the socket
        for (Map.Entry<String, String> entry : eventTypes.entrySet()) {
            view.getSocket().unsubscribeTopic(entry.getKey());
        }
    }

}
