/*
 * Drives the search screen: it loads friends and group chats through the customer and chat APIs
 * and turns them into SearchItem rows in the view's results list. It also runs remote searches
 * that append highlighted rows to the view's search results, and keeps rows up to date from socket
 * pushes. The topics map links each subscribed socket topic to a handler key. subscribe fills it
 * with the current user's topics, subscribeUser adds one per shown contact, and onSocketMessage
 * ignores topics that are not in it. Rows are found by building a SearchItem from just a user or
 * conversation id and calling indexOf, which relies on SearchItem equality.
 */
package com.elrato.messenger.search.presenter;

import com.elrato.messenger.api.ChatApi;
import com.elrato.messenger.api.CustomerApi;
import com.elrato.messenger.interfaces.UserIdCallback;
import com.elrato.messenger.interfaces.ListCallback;
import com.elrato.messenger.model.ChatMember;
import com.elrato.messenger.model.Conversation;
import com.elrato.messenger.model.CustomerModel;
import com.elrato.messenger.search.model.SearchItem;
import com.elrato.messenger.utils.MessengerDatabaseUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class SearchPresenter implements SearchPresenterContract {
    /**
     * Keys are full topic paths and values are the handler keys switched on in onSocketMessage. As
     * a ConcurrentHashMap, it allows entries to be added while it is being read or iterated.
     */
    public Map<String, String> topics;
    public com.elrato.messenger.search.view.SearchView view;
    public CustomerApi customerLoader;
    public ChatApi chatLoader;
    /**
     * Read once at construction; it builds the per-user topic paths and filters out the user's own
     * typing events.
     */
    public String currentUserId;

    public SearchPresenter(com.elrato.messenger.search.view.SearchView view) {
        this.currentUserId = MessengerDatabaseUtils.getInstance().getCurrentUserId();
        this.view = view;
        customerLoader = new CustomerApi(view.getContext());
        chatLoader = new ChatApi(view.getContext());
        topics = new ConcurrentHashMap<>();
    }

    /**
     * Nothing happens when no row is equal to the given item; otherwise the view is told the
     * removed position.
     */
    private void removeItem(SearchItem chatItem){
        int pos = view.getResults().indexOf(chatItem);

        if(pos >= 0) {
            view.getResults().remove(pos);
            view.notifyResultRemoved(pos);
        }
    }

    /**
     * Stored under the users_id key, so later pushes on this topic rebuild that contact's row
     * through replaceItem.
     */
    private void subscribeUser(String userId){
        topics.put("users/" + userId, "users_id");
        view.getSocket().subscribeTopic("users/" + userId);
    }

    /**
     * When byReceiver is true, blockedByReceiver is set; otherwise blockedBySender is set. Any
     * exception is printed and swallowed.
     */
    private void updateBlockStatus(boolean blocked, boolean byReceiver, String userId){
        try {
            // An item holding only the user id is enough for indexOf to find the customer row.
            SearchItem model = new SearchItem(new CustomerModel(userId));
            int pos = view.getResults().indexOf(model);

            if (pos >= 0) {
                SearchItem item = (SearchItem) view.getResults().get(pos);

                if (byReceiver)
                    item.setBlockedByReceiver(blocked);
                else
                    item.setBlockedBySender(blocked);

                Conversation customerChatModel = item.getChat();
                CustomerModel customerModel = item.getCustomer();

                // The flags are copied back into the underlying chat or customer model so the
                // model agrees with the row, using the same inactive and muted mapping that
                // SearchItem reads them from.
                if (customerChatModel != null) {
                    customerChatModel.setInactive(item.isBlockedByReceiver());
                    customerChatModel.setMuted(item.blockedBySender);
                }

                if (customerModel != null) {
                    customerModel.setBlockedByReceiver(item.isBlockedByReceiver());
                    customerModel.setBlockedBySender(item.blockedBySender);
                }

                view.updateResult(pos, item);
            }
        }
        catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * When success is false, nothing is updated. A row built from the chat id finds the group, the
     * member's typing or admin flag is changed, and the row is replaced by a fresh SearchItem from
     * the chat, so an earlier highlighted title or member list is not kept. A member id missing
     * from the chat gives a null member, and the exception reaches the catch in onSocketMessage.
     */
    private void updateMemberState(boolean success, boolean updateTyping, JSONObject jsonObject){
        String userId = jsonObject.optString("userId");
        String chatId = jsonObject.optString("chatId");
        SearchItem model = new SearchItem(new Conversation(chatId));

        int pos = view.getResults().indexOf(model);

        if(pos >= 0 && success){
            Conversation customerChatModel = ((SearchItem) view.getResults().get(pos)).getChat();
            HashMap<String, ChatMember> members = customerChatModel.getMembers();
            ChatMember chatMember = members.get(userId);

            if(updateTyping)
                chatMember.setTyping(jsonObject.optBoolean("isTyping"));
            else
                chatMember.setAdmin(jsonObject.optBoolean("isAdmin"));

            members.put(userId, chatMember);
            customerChatModel.setMembers(members);

            if(updateTyping)
                customerChatModel.updateTypingText();

            SearchItem item = new SearchItem(customerChatModel);

            view.getResults().set(pos, item);
            view.updateResult(pos, item);
        }
    }

    /**
     * The pushed payload, rebuilt as a new row, is swapped in by equality, so fresh data replaces
     * the old row without highlighting.
     */
    private void replaceItem(SearchItem item){
        if(view.getResults().contains(item)) {
            int pos = view.getResults().indexOf(item);
            view.getResults().set(pos, item);

            view.updateResult(pos, item);
        }
    }

    @Override
    public void loadCustomers() {
        // Requests friends from page 0 and lets the view show them or an empty state; each user id
        // reported through the second callback is subscribed for status pushes.
        customerLoader.loadFriends(0, new ListCallback<CustomerModel>() {
            @Override
            public void onSuccess(List<CustomerModel> result) {
                if(result != null && result.size() > 0)
                    view.showContacts(result);
                else
                    view.showNoContacts();
            }

            @Override
            public void onError(String message) {
                view.onContactsLoadError(message);
            }
        }, new UserIdCallback() {
            @Override
            public void onUserId(String userId) {
                subscribeUser(userId);
            }
        });
    }

    @Override
    public void onSocketMessage(String topic, String message) {
        try {
            if (topics.containsKey(topic)) {
                JSONObject jsonObject = null;
                JSONArray jsonArr = null;
                // nextValue is used only to see whether the payload is an object or an array, and
                // the message is then parsed again as that type. Each case expects one shape; the
                // wrong shape leaves its variable null, and the resulting exception is caught and
                // printed below.
                Object json = new JSONTokener(message).nextValue();

                if (json instanceof JSONObject)
                    jsonObject = new JSONObject(message);
                else if (json instanceof JSONArray)
                    jsonArr = new JSONArray(message);

                // A handler key that no case lists is ignored.
                switch (topics.get(topic)) {
                    case "users_remove_friends":
                        // Removal, block and blocked payloads are arrays whose first element is
                        // the user id.
                        String userId = jsonArr.optString(0);
                        removeItem(new SearchItem(new CustomerModel(userId)));
                        break;

                    case "users_block":
                        userId = jsonArr.optString(0);
                        updateBlockStatus(true, false, userId);
                        break;

                    case "users_unblock":
                        // Unblock payloads are objects: the id sits under unblockedUser here and
                        // under loginUser for self_unblocked.
                        jsonObject = jsonObject.optJSONObject("unblockedUser");
                        userId = jsonObject.optString("id");
                        updateBlockStatus(false, false, userId);
                        break;

                    case "self_blocked":
                        userId = jsonArr.optString(0);
                        updateBlockStatus(true, true, userId);
                        break;

                    case "self_unblocked":
                        jsonObject = jsonObject.optJSONObject("loginUser");
                        userId = jsonObject.optString("id");
                        updateBlockStatus(false, true, userId);
                        break;

                    case "users_id":
                    case "users_online":
                    case "users_offline":
                        // These pushes carry a full user object, which is rebuilt into a row and
                        // swapped in only if that user is already listed.
                        replaceItem(new SearchItem(new CustomerModel(jsonObject)));
                        break;

                    case "chat_info":
                        replaceItem(new SearchItem(new Conversation(jsonObject)));
                        break;

                    case "remove_chat_members":
                    case "chats_delete_conversation":
                        // Only the conversation id from the payload is needed for equality to find
                        // the row to remove.
                        removeItem(new SearchItem(new Conversation(jsonObject)));
                        break;

                    case "users_add_group_admin":
                        updateMemberState(true, false, jsonObject);
                        break;

                    case "users_chats_typing":
                        // False when the typing event comes from the current user, in which case
                        // updateMemberState does nothing.
                        boolean isStartTyping = !jsonObject.optString("userId").equals(currentUserId);
                        updateMemberState(isStartTyping, true, jsonObject);
                        break;
                }
            }
        }
        catch (Exception ex){
            ex.printStackTrace();
        }
    }

    @Override
    public void searchCustomers(final String query, final List<CustomerModel> blockedUsers) {
        // The view's search results list is appended to here, not cleared. removeAll drops results
        // equal to any blocked user, and onContactSearchDone runs on success and on error, so the
        // view hears back either way.
        customerLoader.searchContacts(query, new ListCallback<CustomerModel>() {
            @Override
            public void onSuccess(List<CustomerModel> items) {
                if(!items.isEmpty() && blockedUsers != null && blockedUsers.size() > 0)
                    items.removeAll(blockedUsers);

                for(CustomerModel item: items)
                    view.getSearchResults().add(new SearchItem(item, query));

                view.onContactSearchDone(query);
            }

            @Override
            public void onError(String message) {
                view.onContactSearchDone(query);
            }
        });
    }

    @Override
    public void showCustomers() {
        // get(0) is read without a check, so getCustomerItems must not be empty. A leading
        // ArrayList entry is dropped, only CustomerModel entries become rows, and each one's user
        // topic is subscribed.
        if (view.getCustomerItems().get(0) instanceof ArrayList)
            view.getCustomerItems().remove(0);

        for(Object item: view.getCustomerItems()) {
            if (item instanceof CustomerModel) {
                CustomerModel customer = (CustomerModel) item;

                subscribeUser(customer.getId());
                view.getResults().add(new SearchItem(customer));
            }
        }

        view.showResults();
    }

    @Override
    public void searchChats(final String query, final List<Conversation> blockedChats) {
        // Works like searchCustomers but for groups: rows equal to a blocked chat are removed, the
        // rest are appended with highlighting, and onGroupSearchDone runs on success and on error.
        chatLoader.searchGroups(query, new ListCallback<Conversation>() {
            @Override
            public void onSuccess(List<Conversation> items) {
                if(!items.isEmpty() && blockedChats != null && blockedChats.size() > 0)
                    items.removeAll(blockedChats);

                for(Conversation item: items)
                    view.getSearchResults().add(new SearchItem(item, query));

                view.onGroupSearchDone(query);
            }

            @Override
            public void onError(String message) {
                view.onGroupSearchDone(query);
            }
        });
    }

    @Override
    public void loadChats() {
        // The loader is switched with setGroupsOnly before the page-0 request; a null or empty
        // result shows the empty view.
        chatLoader.setGroupsOnly();
        chatLoader.loadChats(0, new ListCallback<Conversation>() {
            @Override
            public void onSuccess(List<Conversation> result) {
                if(result != null && result.size() > 0)
                    view.showGroups(result);
                else
                    view.showEmptyView();
            }

            @Override
            public void onError(String message) {

            }
        });
    }

    /**
     * Sorts the view's group list in place by title, ignoring case. Every entry must be a
     * Conversation with a non-null title, or the comparator throws.
     */
    private void sortChatsByName() {
        Collections.sort(view.getGroupItems(), new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                Conversation obj1 = (Conversation) o1;
                Conversation obj2 = (Conversation) o2;

                return obj1.getTitle().compareToIgnoreCase(obj2.getTitle());
            }
        });
    }

    @Override
    public void showChats() {
        // Sorting first makes the rows appear in alphabetical order; the rows are plain, without
        // highlighting.
        sortChatsByName();

        for(Conversation item: (List<Conversation>) (List) view.getGroupItems())
            view.getResults().add(new SearchItem(item));

        view.showResults();
    }

    @Override
    public void subscribe() {
        // Twelve fixed topics are registered; the loop below then subscribes every key in the map,
        // including contact topics added earlier by subscribeUser.
        topics.put("users/" + currentUserId + "/remove-friends", "users_remove_friends");
        topics.put("users/" + currentUserId + "/block", "users_block");
        topics.put("users/" + currentUserId + "/unblock", "users_unblock");
        topics.put("users/" + currentUserId + "/blocked", "self_blocked");
        topics.put("users/" + currentUserId + "/unblocked", "self_unblocked");
        topics.put("users/online", "users_online");
        topics.put("users/offline", "users_offline");
        topics.put("users/" + currentUserId + "/chats/info", "chat_info");
        topics.put("users/" + currentUserId + "/chats/delete-conversation", "chats_delete_conversation");
        topics.put("users/" + currentUserId + "/remove-chat-members", "remove_chat_members");
        topics.put("users/" + currentUserId + "/chats/isTyping", "users_chats_typing");
        topics.put("users/" + currentUserId + "/chats/add-group-admin", "users_add_group_admin");

        for (Map.Entry<String, String> topic : topics.entrySet()) {
            view.getSocket().subscribeTopic(topic.getKey());
        }
    }

    @Override
    public void resubscribe() {
        // Subscribes every stored topic again without changing the map.
        for (Map.Entry<String, String> topic : topics.entrySet()) {
            view.getSocket().subscribeTopic(topic.getKey());
        }
    }
}
