/*
 * Keeps one group's screen current. loadChat fetches the chat whose id setChatId stored. Only
 * after that fetch succeeds are the socket channels subscribed, so no pushes are handled before
 * the chat is shown. handleEvent filters pushes through eventTypes, the same channel-to-kind map
 * that the subscribe methods fill. It then updates member rows for presence, blocking and admin
 * changes, or redraws the chat when a push names the current chatId. subscribeToUser can add
 * per-user channels to that map at any time.
 */
package com.elrato.messenger.groups.socket;

import com.elrato.messenger.groups.view.GroupView;
import com.elrato.messenger.interfaces.ItemCallback;
import com.elrato.messenger.model.ChatMember;
import com.elrato.messenger.model.Conversation;
import com.elrato.messenger.model.CustomerModel;
import com.elrato.messenger.api.ChatApi;
import com.elrato.messenger.utils.MessengerDatabaseUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * This Class managed to load chat information for its view and handle socket events.
 */

public class UserListPresenter implements UserListContract {

    private GroupView view;
    /**
     * Empty until setChatId runs. loadChat sends whatever is stored here, and admin pushes are
     * ignored while it is empty.
     */
    private String chatId = "";
    private String currentUserId;
    private ChatApi api;
    private Map<String, String> eventTypes;

    public UserListPresenter(GroupView view) {
        this.currentUserId = MessengerDatabaseUtils.getInstance().getCurrentUserId();
        this.view = view;
        this.api = new ChatApi(view.getContext());
        eventTypes = new ConcurrentHashMap<>();
    }

    private void updateUser(CustomerModel user){
        int index = view.getCustomers().indexOf(user);
        if(index >= 0){
            view.getCustomers().set(index, user);
            view.updateCustomerItem(index, user);
        }
    }

    /**
     * isBlockedByReceiver is false for the block and unblock channels and true for the blocked and
     * unblocked ones, and it picks which flag changes. Users not in the rows are ignored.
     */
    private void setUserBlocked(boolean isBlocked, boolean isBlockedByReceiver, String userId){
        try {
            int index = view.getCustomers().indexOf(new CustomerModel(userId));
            if(index >= 0){
                CustomerModel user = (CustomerModel) view.getCustomers().get(index);
                if(isBlockedByReceiver){
                    user.setBlockedByReceiver(isBlocked);
                } else {
                    user.setBlockedBySender(isBlocked);
                }
                view.updateCustomerItem(index, user);
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void loadChat() {
        api.getChat(chatId, new ItemCallback<Conversation>() {
            @Override
            public void onSuccess(Conversation chat) {
                // A failed load leaves the screen with no content and no subscriptions.
                subscribeToEvents();
                view.showContent(true);
                view.showChat(chat);
            }

            @Override
            public void onError(Throwable t) {

            }
        });
    }

    @Override
    public void setChatId(String chatId) {
        this.chatId = chatId;
    }

    @Override
    public void handleEvent(String channelName, String body) {
        try {
            if (eventTypes.containsKey(channelName)) {
                // The first JSON value is read to tell an object body from an array body. The
                // matching variable is filled and the other stays null. A handler that expects the
                // other shape throws, and the catch below swallows it.
                JSONTokener token = new JSONTokener(body);
                JSONObject data = null;
                JSONArray members = null;
                CustomerModel user = null;
                Object json = token.nextValue();
                if (json instanceof JSONObject) {
                    data = new JSONObject(body);
                } else if (json instanceof JSONArray) {
                    members = new JSONArray(body);
                }
                Conversation chat;
                switch (eventTypes.get(channelName)) {
                    case "users_id":
                    case "users_online":
                    case "users_offline":
                        // Presence and per-user pushes carry a whole user object, which replaces
                        // the matching row.
                        user = new CustomerModel(data);
                        updateUser(user);
                        break;
                    case "users_block":
                        // Block pushes are arrays with the user id first. Unblock pushes are
                        // objects with the id nested under unblockedUser or loginUser.
                        setUserBlocked(true, false, members.optString(0));
                        break;
                    case "users_unblock":
                        setUserBlocked(false, false, data.optJSONObject("unblockedUser").optString("id"));
                        break;
                    case "self_blocked":
                        setUserBlocked(true, true, members.optString(0));
                        break;
                    case "self_unblocked":
                        setUserBlocked(false, true, data.optJSONObject("loginUser").optString("id"));
                        break;
                    case "chat_info":
                    case "chats_delete_conversation":
                    case "remove_chat_members":
                    case "add_chat_members":
                        chat = new Conversation(data);
                        // Chat pushes cover all of the user's chats, so only those for the open
                        // chat redraw it.
                        if(chat.getId().equals(chatId)) {
                            view.showChat(chat);
                        }
                        break;
                    case "users_add_group_admin":
                        user = new CustomerModel(data.optString("userId"));
                        // Needs a set chatId that matches the payload's chatId, and the promoted
                        // user must be among the rows.
                        if(chatId != null && !chatId.isEmpty() && chatId.equals(data.optString("chatId"))) {
                            int index = view.getCustomers().indexOf(user);
                            if (index >= 0) {
                                user = (CustomerModel) view.getCustomers().get(index);
                                user.setAdmin(true);
                                view.getCustomers().set(index, user);
                                view.updateCustomerItem(index, user);
                                // Admin is set both on the row model and in the chat's member map,
                                // and the admin count goes up, so that the two stay in agreement.
                                HashMap<String, ChatMember> members_list = view.getChat().getMembers();
                                ChatMember member = members_list.get(user.getId());
                                member.setAdmin(true);
                                members_list.put(user.getId(), member);
                                view.getChat().setMembers(members_list);
                                view.incrementAdminCount();
                                // When the promoted user is the current user, the view also
                                // switches into its admin state.
                                if (user.getId().equals(currentUserId)) {
                                    view.setAdminState(user.isAdmin());
                                }
                            }
                        }
                        break;
                }
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void subscribeToEvents() {
        // users/online and users/offline are shared channels, not per-user ones. Channels added
        // through subscribeToUser stay in the map alongside these.
        eventTypes.put("users/"+currentUserId+"/block", "users_block");
        eventTypes.put("users/"+currentUserId+"/unblock", "users_unblock");
        eventTypes.put("users/"+currentUserId+"/blocked", "self_blocked");
        eventTypes.put("users/"+currentUserId+"/unblocked", "self_unblocked");
        eventTypes.put("users/online", "users_online");
        eventTypes.put("users/offline", "users_offline");
        eventTypes.put("users/"+currentUserId+"/chats/add-group-admin", "users_add_group_admin");
        eventTypes.put("users/"+currentUserId+"/chats/info", "chat_info");
        eventTypes.put("users/"+currentUserId+"/chats/delete-conversation", "chats_delete_conversation");
        eventTypes.put("users/"+currentUserId+"/remove-chat-members", "remove_chat_members");
        eventTypes.put("users/"+currentUserId+"/add-chat-members", "add_chat_members");
        for (Map.Entry<String, String> entry : eventTypes.entrySet()) {
            view.getSocket().subscribeTopic(entry.getKey());
        }
    }

    @Override
    public void subscribeToUser(String userId) {
        // Null or empty ids are ignored. Each user gets a users/<id> channel, mapped to users_id
        // and subscribed at once.
        if(userId != null && !userId.isEmpty()) {
            eventTypes.put("users/" + userId, "users_id");
            view.getSocket().subscribeTopic("users/" + userId);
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
