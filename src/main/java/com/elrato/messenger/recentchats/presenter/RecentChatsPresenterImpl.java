/*
 * Keeps the recent-chats list in the view in step with the server. It loads pages through ChatApi,
 * then edits the view's chat list in place as socket events arrive. subscribeEvents fills
 * eventTypes, a map from topic to event name, and subscribes to each topic. onSocketEvent looks up
 * the topic, parses the JSON payload and hands it to helpers. These find a chat by id, or by the
 * customer of a non-group chat, and call replaceChatAt, updateChat or removeChat. Loading also
 * adds a presence topic for each user id the repository reports.
 */
package com.elrato.messenger.recentchats.presenter;

import com.elrato.messenger.api.ChatApi;
import com.elrato.messenger.interfaces.UserIdCallback;
import com.elrato.messenger.interfaces.ItemCallback;
import com.elrato.messenger.interfaces.ListCallback;
import com.elrato.messenger.model.ChatMessage;
import com.elrato.messenger.model.Conversation;
import com.elrato.messenger.model.CustomerModel;
import com.elrato.messenger.recentchats.view.RecentChatsView;
import com.elrato.messenger.utils.MessengerDatabaseUtils;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class RecentChatsPresenterImpl implements RecentChatsPresenter {
    public RecentChatsView view;
    public ChatApi repository;
    /**
     * Read once when the presenter is built; every per-user topic and cache key below is formed
     * from this value.
     */
    public String currentUserId = MessengerDatabaseUtils.getInstance().getCurrentUserId();
    /**
     * Maps a topic to an event name, e.g. users/<id>/block to users_block. Written by
     * subscribeEvents and the user-id callbacks, read by onSocketEvent and both subscribe loops;
     * the concurrent map lets those loops iterate while entries are added without
     * ConcurrentModificationException.
     */
    public Map<String, String> eventTypes;

    public RecentChatsPresenterImpl(RecentChatsView view) {
        this.view = view;
        // The repository is built from the view's context, so the view must already supply one
        // during construction.
        this.repository = new ChatApi(view.getContext());
        eventTypes = new ConcurrentHashMap<>();
    }

    @Override
    public void loadChats() {
        // Always requests page 0; a null or empty result shows the empty state instead of setting
        // an empty list.
        repository.loadChats(0, new ListCallback<Conversation>() {
            @Override
            public void onError(String message) {
                view.showError(message);
            }

            @Override
            public void onSuccess(List<Conversation> items) {
                if (items == null || items.size() <= 0) {
                    view.showNoChats();
                } else {
                    view.setChats(items);
                }
            }
        }, new UserIdCallback() {
            @Override
            public void onUserId(String userId) {
                // The second callback hands over a user id. Mapping its presence channel to
                // users_id before listening routes its events to updateChatUser.
                eventTypes.put("users/" + userId,"users_id");
                view.getSocket().subscribeTopic("users/" + userId);
            }
        });
    }

    @Override
    public void loadChatsFrom(int pageIndex) {
        // Same request as loadChats for a later page, but failures and an empty page go to the
        // paging-specific view methods, and results are appended rather than replacing the list.
        repository.loadChats(pageIndex, new ListCallback<Conversation>() {
            @Override
            public void onError(String message) {
                view.showUpdateError(message);
            }

            @Override
            public void onSuccess(List<Conversation> items) {
                if (items == null || items.size() <= 0) {
                    view.showNoMoreChats();
                } else {
                    view.appendChats(items);
                }
            }
        }, new UserIdCallback() {
            @Override
            public void onUserId(String userId) {
                // Same presence mapping as in loadChats, so each loaded page can add further
                // presence topics.
                eventTypes.put("users/" + userId,"users_id");
                view.getSocket().subscribeTopic("users/" + userId);
            }
        });
    }

    public void fetchChat(String chatId) {
        // Used when a message arrives for a chat not in the list; on success the view gets the
        // full conversation, and on error nothing happens, so that message is not shown.
        repository.getChat(chatId, new ItemCallback<Conversation>() {
            @Override
            public void onSuccess(Conversation item) {
                // The chat may have been listed meanwhile (chat_info) without this message.
                view.updateChat(item);
            }

            @Override
            public void onError(Throwable throwable) {

            }
        });
    }



    @Override
    public void onSocketEvent(String eventType, String eventData) {
        try {
            // Only topics registered in eventTypes reach the switch; chat_mute_unmute is matched
            // by its literal name below because it is never put in the map.
            if(eventTypes.containsKey(eventType)) {
                JSONObject valueObject = null;
                JSONArray valueArray = null;

                // nextValue peeks at the payload's first value to tell an object from an array;
                // the payload is then parsed again into that type and the other variable stays
                // null, so each case reads only the form its topic sends.
                Object obj = new JSONTokener(eventData).nextValue();
                if (obj instanceof JSONObject) {
                    valueObject = new JSONObject(eventData);
                } else if (obj instanceof JSONArray) {
                    valueArray = new JSONArray(eventData);
                }

                switch (eventTypes.get(eventType)) {
                    case "chat_info":
                    case "remove_chat_members":
                    case "add_chat_members":
                        view.updateChat(new Conversation(valueObject));
                        break;
                    case "chat_messages":
                        // optInt yields 0 when contentType is absent, so such messages pass; a
                        // value of 4 or more is ignored here.
                        if(valueObject.optInt("contentType") <= 3)
                            updateChat(valueObject);
                        break;
                    case "chats_delete_conversation":
                        Conversation deletedConversation = new Conversation(valueObject.optString("id"));
                        // The cache key is the chat id followed by the current user id, the same
                        // form as in the clear case; the chat is removed only if the list holds
                        // one equal to this id-only Conversation.
                        MessengerDatabaseUtils.getInstance().getCacheManagerInstance().putAsync(deletedConversation.getId() + currentUserId, null, ChatMessage.class,null);
                        if (view.getChats().contains(deletedConversation)) {
                            view.removeChat(deletedConversation);
                        }
                        break;
                    case "chats_clear_conversation":
                        MessengerDatabaseUtils.getInstance().getCacheManagerInstance().putAsync(valueObject.optString("id") + currentUserId, null, ChatMessage.class,null);
                        // Unlike delete, the chat stays listed: replaceChat swaps in the
                        // conversation built from the payload if it is already shown.
                        replaceChat(valueObject);
                        break;
                    case "messages_delete":
                        Conversation conversation = new Conversation(valueObject);
                        // The payload becomes the whole new conversation; after it is set into the
                        // list, sortChats runs because its last activity may have changed, and
                        // notifyChatsChanged refreshes everything since rows can move.
                        int chatIndex = view.getChats().indexOf(conversation);
                        if (chatIndex >= 0) {
                            view.getChats().set(chatIndex, conversation);
                            sortChats();
                            view.notifyChatsChanged();
                        }
                        break;
                    // Both read events go to updateChatReadStatus; the flag is true only for the
                    // recipient topic.
                    case "message_owner_chat_mark_read":
                        updateChatReadStatus(valueObject, false);
                        break;
                    case "recipient_chat_mark_read":
                        updateChatReadStatus(valueObject, true);
                        break;
                    case "users_chats_typing":
                        // Typing events sent by the current user are skipped.
                        if (!valueObject.optString("userId").equals(currentUserId))
                            updateChatTyping(valueObject, true);
                        break;
                    case "users_add_group_admin":
                        // Passes false as the typing flag to updateMemberState for this event.
                        updateChatTyping(valueObject, false);
                        break;
                    case "users_block":
                        // Block and self_blocked payloads are arrays whose first element is the
                        // user id; unblock payloads are objects holding the id in a nested user
                        // object.
                        updateUserBlockState(true,false, valueArray.optString(0));
                        break;
                    case "users_unblock":
                        updateUserBlockState(false,false, valueObject.optJSONObject("unblockedUser").optString("id"));
                        break;
                    case "self_blocked":
                        updateUserBlockState(true,true, valueArray.optString(0));
                        break;
                    case "self_unblocked":
                        updateUserBlockState(false,true, valueObject.optJSONObject("loginUser").optString("id"));
                        break;
                    case "users_offline":
                    case "users_id":
                    case "users_online":
                        updateChatUser(valueObject);
                        break;
                }
            }else if(eventType.equals("chat_mute_unmute")){
                JSONObject valueObject = new JSONObject(eventData);
                Conversation unmuteMuteConversationTemp = new Conversation(valueObject.optString("chatId"));
                int unMuteMuteChatIndex = view.getChats().indexOf(unmuteMuteConversationTemp);
                if (unMuteMuteChatIndex >= 0) {
                    Conversation unmuteMuteConversation = ((Conversation) view.getChats().get(unMuteMuteChatIndex));
                    unmuteMuteConversation.updateMute(valueObject);
                    view.getChats().set(unMuteMuteChatIndex, unmuteMuteConversation);
                    view.replaceChatAt(unMuteMuteChatIndex, unmuteMuteConversation);
                }
            }
        } catch (Exception e) {
            // Any parse failure or missing field in any branch lands here: the trace is printed
            // and the event is dropped, keeping whatever view changes were already made.
            e.printStackTrace();
        }
    }

    @Override
    public void subscribeEvents() {
        // Per-user topics are built from currentUserId; the online and offline topics are shared
        // by all users.
        eventTypes.put("users/" + currentUserId + "/chats/info","chat_info");
        eventTypes.put("users/" + currentUserId + "/chats/messages","chat_messages");
        eventTypes.put("users/" + currentUserId + "/chats/delete-conversation","chats_delete_conversation");
        eventTypes.put("users/" + currentUserId + "/chats/clear-conversation","chats_clear_conversation");
        eventTypes.put("users/" + currentUserId + "/messages/delete","messages_delete");
        eventTypes.put("users/" + currentUserId + "/add-chat-members","add_chat_members");
        eventTypes.put("users/" + currentUserId + "/remove-chat-members","remove_chat_members");
        eventTypes.put("users/" + currentUserId + "/chats/add-group-admin","users_add_group_admin");
        eventTypes.put("messageOwner/" + currentUserId + "/chats/markAsRead","message_owner_chat_mark_read");
        eventTypes.put("recipients/" + currentUserId + "/chats/markAsRead","recipient_chat_mark_read");
        eventTypes.put("users/" + currentUserId + "/chats/isTyping","users_chats_typing");
        eventTypes.put("users/" + currentUserId + "/block","users_block");
        eventTypes.put("users/" + currentUserId + "/unblock","users_unblock");
        eventTypes.put("users/" + currentUserId + "/blocked","self_blocked");
        eventTypes.put("users/" + currentUserId + "/unblocked","self_unblocked");
        eventTypes.put("users/online","users_online");
        eventTypes.put("users/offline","users_offline");
        // Subscribes to every key in the map, including any users/<id> presence topics already
        // added by the load callbacks.
        for (Map.Entry<String, String> entry : eventTypes.entrySet()) {
            view.getSocket().subscribeTopic(entry.getKey());
        }
    }

    @Override
    public void unsubscribeEvents() {
        // Entries stay in eventTypes after unsubscribing, so a later subscribeEvents subscribes to
        // all of them again, and any event still delivered is still dispatched.
        for (Map.Entry<String, String> entry : eventTypes.entrySet()) {
            view.getSocket().unsubscribeTopic(entry.getKey());
        }
    }

    private void updateChat(JSONObject data) {
        Conversation newConversationTemp = new Conversation(data.optString("chatId"));
        // Lookup relies on equality with a Conversation built from the chat id alone; a chat not
        // in the list is fetched from the server instead of being built from the message.
        int newConversationIndex = view.getChats().indexOf(newConversationTemp);
        if (newConversationIndex >= 0) {
            Conversation newConversation = ((Conversation) view.getChats().get(newConversationIndex));
            // The message is built with the chat's customers, then the changed conversation is
            // passed to updateChat.
            newConversation.addMessage(new ChatMessage(data,newConversation.getCustomers()));
            view.updateChat(newConversation);
        } else {
            fetchChat(newConversationTemp.getId());
        }
    }

    private void updateChatReadStatus(JSONObject data, boolean isRead) {
        Conversation readConversationTemp = new Conversation(data.optString("chatId"));
        int readChatIndex = view.getChats().indexOf(readConversationTemp);
        if (readChatIndex >= 0) {
            Conversation readConversation = ((Conversation) view.getChats().get(readChatIndex));
            // The listed conversation is changed in place and then handed back at the same index
            // so the view redraws that row.
            readConversation.updateMessageStatus(data, isRead);
            view.replaceChatAt(readChatIndex, readConversation);
        }
    }

    /**
     * Same find-by-id and replace-at-index pattern as updateChatReadStatus, with the flag
     * forwarded to updateMemberState.
     */
    private void updateChatTyping(JSONObject data, boolean isTyping) {
        Conversation userConversationTemp = new Conversation(data.optString("chatId"));
        int userConversationIndex = view.getChats().indexOf(userConversationTemp);
        if (userConversationIndex >= 0) {
            Conversation userConversation = ((Conversation) view.getChats().get(userConversationIndex));
            userConversation.updateMemberState(data, isTyping);
            view.replaceChatAt(userConversationIndex, userConversation);
        }
    }

    private void updateUserBlockState(boolean isBlock,boolean isLoggedInUser, String userId) {
        try {
            int blockChatIndex = -1;
            Conversation blockConversation = null;
            // Linear scan for the first non-group chat whose customer id equals userId;
            // blockChatIndex stays -1 when none matches, so the leftover blockConversation from
            // the last pass is not used.
            for (int i = 0; i < view.getChats().size(); i++) {
                blockConversation = ((Conversation) view.getChats().get(i));
                if (!blockConversation.isGroup() && blockConversation.getCustomer().getId().equals(userId)) {
                    blockChatIndex = i;
                    break;
                }
            }
            if (blockChatIndex >= 0) {
                // isLoggedInUser is true for the blocked and unblocked topics about the current
                // user, false for block and unblock.
                blockConversation.updateFlags(isBlock,isLoggedInUser);
                view.replaceChatAt(blockChatIndex, blockConversation);
            }

        } catch (Exception e) {
            // Exceptions from the scan, such as a chat whose customer is null, are printed and the
            // update is skipped.
            e.printStackTrace();
        }
    }

    private void updateChatUser(JSONObject data) {
        // The customer built from the payload replaces the matched chat's customer entirely.
        CustomerModel user = new CustomerModel(data);
        int userConversationIndex = -1;
        Conversation userConversation = null;
        for (int i = 0; i < view.getChats().size(); i++) {
            userConversation = ((Conversation) view.getChats().get(i));
            // Unlike the block scan, chats with no customer or no customer id are skipped rather
            // than throwing; only the first match is updated.
            if (!userConversation.isGroup() && userConversation.getCustomer() != null && userConversation.getCustomer().getId() != null && userConversation.getCustomer().getId().equals(user.getId())) {
                userConversationIndex = i;
                break;
            }
        }
        if (userConversationIndex >= 0) {
            userConversation.setCustomer(user);
            view.replaceChatAt(userConversationIndex, userConversation);
        }
    }

    private void replaceChat(JSONObject data) {
        // A chat that is not already listed is ignored rather than added.
        Conversation newConversationTemp = new Conversation(data);
        int newConversationIndex = view.getChats().indexOf(newConversationTemp);
        if (newConversationIndex >= 0) {
            view.replaceChatAt(newConversationIndex, newConversationTemp);
        }
    }

    /**
     * Sorts newest first by lastActivity, so 200 comes before 100. Chats whose value is 0 come
     * after the others and count as equal among themselves. The paging footer stays last.
     */
    private void sortChats() {
        Collections.sort(view.getChats(), new Comparator() {
            public int compare(Object objectA, Object objectB) {
                // A non-Conversation item sorts after any Conversation; two such items compare
                // equal.
                if (!(objectA instanceof Conversation) || !(objectB instanceof Conversation))
                    return objectA instanceof Conversation ? -1 : objectB instanceof Conversation ? 1 : 0;
                Conversation conversationA = (Conversation) objectA;
                Conversation conversationB = (Conversation) objectB;

                // Boolean.compare orders false before true, so with A at 0 and B at 50 the result
                // is 1 and A goes after B; two zeros give 0, and Collections.sort, being stable,
                // keeps their order.
                if (conversationA.getLastActivity() == 0 || conversationB.getLastActivity() == 0)
                    return Boolean.compare(conversationA.getLastActivity() == 0, conversationB.getLastActivity() == 0);

                return Long.valueOf(conversationB.getLastActivity()).compareTo(conversationA.getLastActivity());
            }
        });
    }
}
