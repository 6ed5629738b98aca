/*
 * Keeps one conversation screen's message list in step with local sends, REST replies and pub/sub
 * events. The shared state is chatId, otherUserId, isGroupChat and the message list that the view
 * owns. An empty chatId means no chat exists yet, so requests carry the other user's id and
 * messages go over REST; once chatId is set, sending switches to pub/sub topics. Every send first
 * creates a local ChatMessage under a fresh UUID through buildMessageParams, and later replies or
 * events find that entry in the list and replace it. setChatId or setDestinationId, and
 * setGroupChat, need to run before loading and sending, because the loaders, request parameters
 * and receipt handling all read those fields.
 */
package com.elrato.messenger.conversation.presenter;

import android.text.TextUtils;

import com.giphy.sdk.core.models.Media;
import com.elrato.messenger.Constants;
import com.elrato.messenger.api.ChatApi;
import com.elrato.messenger.api.ChatMessagesApi;
import com.elrato.messenger.api.CustomerApi;
import com.elrato.messenger.api.ModuleApi;
import com.elrato.messenger.conversation.ConversationUtils;
import com.elrato.messenger.conversation.view.ConversationView;
import com.elrato.messenger.interfaces.ItemCallback;
import com.elrato.messenger.interfaces.ListCallback;
import com.elrato.messenger.interfaces.OnResponseListener;
import com.elrato.messenger.interfaces.PositionListener;
import com.elrato.messenger.model.ChatMember;
import com.elrato.messenger.model.ChatMessage;
import com.elrato.messenger.model.Conversation;
import com.elrato.messenger.model.CustomerModel;
import com.elrato.messenger.placePicker.model.Place;
import com.elrato.messenger.spyGlass.model.MentionItem;
import com.elrato.messenger.utils.CommonUtils;
import com.elrato.messenger.utils.MessengerApiClient;
import com.elrato.messenger.utils.MessengerDatabaseUtils;
import com.elrato.messenger.utils.SearchHistoryUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Presenter for one conversation screen. It sends messages over REST or pub/sub and applies
 * incoming pub/sub events, routed by topic through actionByUrl.
 */
public class ConversationPresenterImpl implements ConversationPresenter, OnResponseListener {

    /**
     * The typing state last published by sendTypingStatus; starts as not typing.
     */
    public String typingStatus = "0";
    /**
     * otherUserId stays null until setDestinationId runs. chatId starts empty and stays empty
     * until a chat is known. Most methods test chatId for null or empty to choose between REST and
     * pub/sub and between userId and chatId parameters.
     */
    public String otherUserId, chatId = "";
    /**
     * All reads and writes of the message list, chat, members and messenger manager go through
     * view; the presenter keeps no copy of them.
     */
    public ConversationView view;
    /**
     * Copied once in the constructor, so later changes to the stored current user do not reach
     * this presenter; every topic string and request owner is built from it.
     */
    public String currentUserId;
    public boolean isGroupChat = false;
    /**
     * Set only through setRedirectedFromPush, and read only by markAllAsRead.
     */
    public boolean forceMarkRead = false;
    /**
     * Reset and computed by deleteMessages, then passed to the view by removeMessages, which may
     * run later in an asynchronous server reply.
     */
    public boolean isLastItemVisible = false;

    /**
     * Holds two meanings in turn: first the raw value reported by the PositionListener in
     * loadMessages, then, inside onSuccess, the list index where the unread marker goes or the
     * last index.
     */
    public int unreadIndex = 0;

    /**
     * Maps a topic string to an action name. Every key is passed to subscribeTopic, and each value
     * must match a case label in onMessageArrived or the event is dropped.
     */
    public Map<String, String> actionByUrl;
    public CustomerApi customerApi;
    public ChatMessagesApi chatMessagesApi;
    public ModuleApi moduleApi;
    public ChatApi chatApi;

    public ConversationPresenterImpl(ConversationView view) {
        this.currentUserId = MessengerDatabaseUtils.getInstance().getCurrentUserId();
        this.view = view;
        // Each API helper is built with the view's context, so the view must already be able to
        // supply a context when the presenter is constructed.
        chatApi = new ChatApi(view.getContext());
        customerApi = new CustomerApi(view.getContext());
        chatMessagesApi = new ChatMessagesApi(view.getContext());
        moduleApi = new ModuleApi(view.getContext());

        // ConcurrentHashMap lets the subscribe loops iterate while entries are being added without
        // a ConcurrentModificationException.
        actionByUrl = new ConcurrentHashMap<>();
    }

    /**
     * Changes the map only for group chats with a non-null map. The same map, possibly null, is
     * returned so the caller can store it back either way.
     */
    private HashMap<String, Integer> putStatusInMap(ChatMessage msg, String key, int value) {
        HashMap<String, Integer> statusMap = msg.getStatusMap();
        if (isGroupChat && statusMap != null) {
            // The map taken from the message is changed in place, so the caller's setStatusMap
            // receives the same object back.
            statusMap.put(key, value);
        }
        return statusMap;
    }

    /**
     * In a group the matching member's customer is replaced and the members map is written back.
     * In a one-to-one chat, updates about the current user are ignored.
     */
    private void updateCustomer(CustomerModel customer) {

        if (isGroupChat) {
            // getMembers is keyed by user id, but the scan matches on each member's getUserId, so
            // a member whose key and user id differ is still found.
            HashMap<String, ChatMember> chatMemberHashMap = view.getChat().getMembers();

            for (Map.Entry<String, ChatMember> entry : chatMemberHashMap.entrySet()) {
                ChatMember m = entry.getValue();
                if (m.getUserId().equals(customer.getId())) {
                    m.setCustomer(customer);
                    // The put reuses the matched id as key and only replaces a value, so it does
                    // not structurally change the map while the loop runs; the break stops at the
                    // first match.
                    chatMemberHashMap.put(customer.getId(), m);
                    view.getChat().setMembers(chatMemberHashMap);
                    break;
                }
            }
        } else if (!customer.getId().equals(currentUserId)) {
            view.getChat().setCustomer(customer);
        }
        // Runs on every path, including a group update where no member matched.
        view.refreshConversation();
    }

    /**
     * With no chatId, only the other user's buttons are updated. With a chatId, only a one-to-one
     * chat whose customer id matches userId is changed, and allActive is recomputed from both
     * flags. Any exception, such as a missing chat or customer, is swallowed.
     */
    private void applyUserStatus(boolean active, boolean blocked, String userId) {
        try {
            // Before a chat exists there is no chat object to update, so the flags go straight to
            // the view as (blocked, active) for the other user only.
            if (chatId == null || chatId.isEmpty()) {
                if (userId.equals(otherUserId)) {
                    view.onBlockStatusChanged(blocked, active);
                }
            } else if (!view.getChat().isGroup() && view.getCustomer().getId().equals(userId)) {
                if (blocked) {
                    // Here blocked only chooses which field to write, and active is the value
                    // written; for example self_blocked arrives as (true, true) and sets inactive
                    // to true.
                    view.getChat().setInactive(active);
                } else {
                    view.getChat().setMuted(active);
                }
                // Worked example: muted false and inactive true give allActive false; allActive is
                // true only when both flags are false.
                view.getChat().setAllActive(!view.getChat().isMuted() && !view.getChat().isInactive());
                view.refreshConversation();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * A member is changed only when chatId matches the view's chat, the user is a key of
     * getChatMembers(), and isAdmin is true. isTyping chooses which flag is copied from targetObj.
     */
    private void applyUserFlag(boolean isAdmin, boolean isTyping, JSONObject targetObj) {
        String userId = targetObj.optString("userId");
        // The chat id check guards against events for a chat other than the one on screen, and the
        // containsKey check guarantees that get below returns a member for that key.
        if (chatId != null && !chatId.isEmpty() && view.getChat().getId().equals(chatId) && view.getChatMembers().containsKey(userId) && isAdmin) {
            HashMap<String, ChatMember> chatMemberHashMap = view.getChat().getMembers();
            ChatMember m = chatMemberHashMap.get(userId);
            // Each call changes only one flag, read from targetObj with optBoolean, so a missing
            // key writes false.
            if (isTyping) {
                m.setTyping(targetObj.optBoolean("isTyping"));
            } else {
                m.setAdmin(targetObj.optBoolean("isAdmin"));
            }

            chatMemberHashMap.put(userId, m);
            view.getChat().setMembers(chatMemberHashMap);

            // Typing changes refresh only the typing text and indicator; admin changes redraw the
            // whole conversation.
            if (isTyping) {
                view.getChat().updateTypingText();
                view.updateTypingStatus();
            } else {
                view.refreshConversation();
            }
        }
    }

    /**
     * Uploads still running for a message are cancelled before it leaves the list. Typing
     * visibility is set even when res is empty.
     */
    private void removeMessages(List<ChatMessage> res) {
        if (!res.isEmpty()) {
            for (ChatMessage msg : res) {
                // Looks up any upload still registered under this message id before the message
                // leaves the list.
                if (!Constants.RUNNING_API_REQUEST.isEmpty() && Constants.RUNNING_API_REQUEST.containsKey(msg.getId())) {
                    MessengerApiClient client = Constants.RUNNING_API_REQUEST.get(msg.getId());
                    if (client != null) {
                        SearchHistoryUtils.cancelRunningRequest(client, msg.getId());
                    }
                }
                // Called for every message in res, whether or not an upload was found, so the view
                // can drop per-message upload state.
                view.onMediaUploaded(msg.getId());
            }

            // Removal is done in one pass after the loop, so the loop never changes the list it is
            // reading.
            view.getMessages().removeAll(res);
            view.onMessagesRemoved();
        }
        // Runs even for an empty res, so the view learns the delete has finished when every
        // selected id went only to the server.
        view.onMessagesDeleted(isLastItemVisible);
    }

    /**
     * Exactly one of chatId and userId is sent: chatId once the chat exists, otherwise the other
     * user's id.
     */
    private Map<String, Object> buildRequestParams() {
        Map<String, Object> params = new HashMap<>();
        // ownerId is always present; the caller adds id and the rest on top of this map.
        params.put("ownerId", currentUserId);
        if (chatId != null && !chatId.isEmpty()) {
            params.put("chatId", chatId);
        } else {
            params.put("userId", otherUserId);
        }
        return params;
    }

    /**
     * The condition reads as (chat present and unread count not zero) or forceMarkRead.
     * scrollToBottom publishes a receipt for the member's last message before the REST call marks
     * the whole chat read.
     */
    private void markAllAsRead() {
        // Java binds && tighter than ||, so forceMarkRead alone is enough. Worked example: a chat
        // with unread count 0 and forceMarkRead false does nothing, while unread count 4 runs the
        // block.
        if (view.getChat() != null && view.getChat().getUnreadCount() != 0 || forceMarkRead) {
            scrollToBottom();
            // This client gets no listener, so the REST reply is not handled by this presenter.
            MessengerApiClient client = new MessengerApiClient(view.getContext());
            Map<String, Object> params = new HashMap<>();
            params.put("id", chatId);
            params.put("userId", currentUserId);
            // The path repeats chatId and currentUserId, and the body carries them again as id and
            // userId. An empty chatId yields the path segment "chats//user/".
            client.postRequest(MessengerDatabaseUtils.getApiDefaultUrl() + "chats/" + chatId + "/user/" + currentUserId + "/markAllAsRead", params);
        }
    }

    /**
     * Messages held in getUnsentMessages() but missing from the list are appended. The list is
     * re-sorted only if at least one appended message has status "pending"; once set, the flag
     * stays true.
     */
    private void mergePendingMessages() {
        // Unsent messages are the ones addOrReplaceMessage recorded before history finished
        // loading; this puts them back after the list is rebuilt from the server.
        if (view.getUnsentMessages().size() > 0) {
            boolean update = false;
            for (ChatMessage msg : view.getUnsentMessages()) {
                // contains depends on ChatMessage equality, so a server copy of the same message
                // prevents a duplicate.
                if (!view.getMessages().contains(msg)) {
                    if (!update) {
                        if (msg.getStatus() == null || !msg.getStatus().equals("pending")) {
                            update = false;
                        } else {
                            update = true;
                        }
                    }

                    // Appended at the end regardless of time; only a pending message among them
                    // triggers the sort below.
                    view.getMessages().add(msg);
                }
            }
            if (update) {
                sortMessagesByTime();
            }
        }
    }

    /**
     * Sorts the view's list in place in ascending order of getTimestamp, so the oldest entries
     * come first.
     */
    private void sortMessagesByTime() {
        Collections.sort(view.getMessages(), new Comparator<ChatMessage>() {
            public int compare(ChatMessage m1, ChatMessage m2) {
                // A zero sort time on either side compares as equal. Collections.sort is stable,
                // so equal entries keep their list order.
                if (m1.getTimestamp() != 0 && m2.getTimestamp() != 0) {
                    // Long.compareTo compares the values without subtracting them, so large
                    // timestamps cannot overflow the result.
                    return Long.valueOf(m1.getTimestamp()).compareTo(Long.valueOf(m2.getTimestamp()));
                } else {
                    return 0;
                }
            }
        });
    }

    @Override
    public void loadChatRoom() {
        // chatId must already be set through setChatId; on success the loaded chat replaces the
        // view's chat object.
        chatApi.getChat(chatId, new ItemCallback<Conversation>() {
            @Override
            public void onSuccess(Conversation item) {
                view.setChat(item);
                view.refreshConversation();
            }

            @Override
            public void onError(Throwable error) {

            }
        });
    }

    @Override
    public void loadMoreMessages(int position) {
        // Loads a page of messages from the given position. Exactly 20 results means more may
        // follow; an empty page stops loading and re-enables editing.
        chatMessagesApi.loadMessages(chatId, view.getChatTitle(), position, new ListCallback<ChatMessage>() {

            @Override
            public void onSuccess(List<ChatMessage> res) {
                boolean addMore = false;
                if (res != null && res.size() > 0) {
                    // Worked example: a page of 20 sets hasMoreMessages to true so another page
                    // may be requested, while a page of 19 sets it to false.
                    if (res.size() == 20) {
                        addMore = true;
                    }
                    view.setHasMoreMessages(addMore);
                    // Older pages go through onOlderMessagesLoaded instead of the list rebuild
                    // used by loadMessages, so they do not clear what is already shown.
                    view.onOlderMessagesLoaded(res);
                } else {
                    view.setHasMoreMessages(false);
                    view.onLoadMoreFinished();
                }
            }

            @Override
            public void onError(String error) {
            }
        });
    }

    /**
     * A cache miss gives an empty model with no id, and an exception gives a model with only the
     * id set, so the result is never null.
     */
    private CustomerModel loadCurrentUser() {
        MessengerDatabaseUtils utils = MessengerDatabaseUtils.getInstance();
        CustomerModel customer = null;
        try {
            // The cache key is the fixed prefix followed by the current user id. get must return a
            // non-null Result, or the exception path below is taken.
            customer = utils.getCacheManagerInstance().get("logged_in_user_cache" + currentUserId, CustomerModel.class).getCachedObject();
            if (customer == null) {
                customer = new CustomerModel();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            customer = new CustomerModel();
            // The id is read again from the database utility, not from the currentUserId field.
            customer.setId(utils.getCurrentUserId());
        }

        return customer;
    }

    /**
     * The UUID generated here is shared by the request and the local message, so replies and
     * pub/sub echoes can be matched back to the local copy. A quoted message is attached only to
     * text messages. Side effects: the message is appended to the list, editing is disabled, and
     * addOrReplaceMessage runs.
     */
    public Map<String, Object> buildMessageParams(String body, String type, String extraData, Place place, JSONArray tags) {
        // The local creation time is taken here, and later replies copy it back onto the server
        // version so the message keeps its place.
        String createdAt = CommonUtils.getIsoTimestamp();
        Map<String, Object> params = buildRequestParams();

        // A null or empty body is left out, so image, video and audio sends carry no body key.
        if (body != null && !body.isEmpty()) {
            params.put("body", body);
        }

        // The id is put in params before the quoted-message block, so it is present even if
        // building the quoted JSON fails.
        String msgId = UUID.randomUUID().toString();
        params.put("id", msgId);
        // Tags are sent only when at least one mention was found; sendMessage passes null for
        // every type except text with mentions.
        if (tags != null && tags.length() > 0) {
            params.put("tags", tags);
        }
        ChatMessage msg = null;
        JSONObject jsonObject = new JSONObject();
        ChatMessage quotedMessage = view.getQuotedMessage();
        // type must not be null here, because equals is called on it.
        if (quotedMessage != null && type.equals("text")) {
            try {
                jsonObject.put("attachmentType", quotedMessage.getType());
                jsonObject.put("body", quotedMessage.getBody());
                jsonObject.put("id", quotedMessage.getId());
                jsonObject.put("ownerId", quotedMessage.getSenderId());

                JSONObject ownerObject = new JSONObject();
                ownerObject.put("id", quotedMessage.getSenderId());
                // Only the sender's display name is copied into the quoted owner, together with
                // its id.
                ownerObject.put("displayName", quotedMessage.getSender().getDisplayName());
                jsonObject.put("owner", ownerObject);
                JSONObject mediaObject;
                // Attachment types other than these send only the common quoted fields.
                switch (quotedMessage.getType()) {
                    case "sticker":
                    case "gif":
                        jsonObject.put("downsampledUrl", quotedMessage.getMediaUrl());
                        break;
                    case "image":
                    case "video":

                        mediaObject = new JSONObject();

                        mediaObject.put("fileUrl", quotedMessage.getAttachmentUrl());
                        mediaObject.put("thumbnailUrl", quotedMessage.getThumbnailUrl());

                        jsonObject.put("attachment", mediaObject);
                        break;

                    case "location":
                        JSONObject locationObject = new JSONObject();
                        locationObject.put("latitude", quotedMessage.getLatitude());
                        locationObject.put("longitude", quotedMessage.getLongitude());
                        locationObject.put("title", quotedMessage.getLocationTitle());
                        locationObject.put("address", quotedMessage.getLocationDescription());
                        jsonObject.put("data", locationObject);
                        break;
                }

                // Both keys are written only after the whole quoted object is built; a
                // JSONException part way through leaves both out of the request.
                params.put("quotedMessage", jsonObject);
                params.put("parentMsgId", quotedMessage.getId());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // The local message reuses msgId and createdAt, so its id matches the request id that
        // replies and echoes carry.
        msg = new ChatMessage(msgId, createdAt, type, body, extraData, place, quotedMessage, tags, view.getChat() != null ? view.getChat().getCustomers() : null);

        // The message is appended at the end of the list before any network call, so the user sees
        // it at once.
        view.getMessages().add(msg);
        view.onMessageSent();
        // While history is not yet loaded, this stores the message in the unsent list so
        // mergePendingMessages can restore it after the rebuild.
        addOrReplaceMessage(msg);
        // Callers add their own keys to the returned map and send it; those keys never reach the
        // local message.
        return params;
    }

    /**
     * Resends a failed message in place, keeping its id or assigning a new UUID when it has none.
     */
    @Override
    public void resendMessage(int position, ChatMessage failedMessage) {
        // The failed flag is cleared before the list update, so the notified row no longer carries
        // it.
        failedMessage.setFailed(false);
        String failedMessageId = failedMessage.getId();
        if (failedMessageId == null || failedMessageId.isEmpty()) {
            failedMessageId = UUID.randomUUID().toString();
            failedMessage.setId(failedMessageId);
        }

        // position must be a valid index in the view's list; the same object is written back and
        // the view is notified.
        view.getMessages().set(position, failedMessage);
        view.notifyMessageChanged(position, failedMessage);
        String localPath = failedMessage.getLocalPath();
        MessengerApiClient apiClient = new MessengerApiClient(view.getContext());
        apiClient.setListener(this);
        Map<String, Object> params = buildRequestParams();
        params.put("id", failedMessageId);
        // The reply reaches this presenter's onSuccess, which matches it to the list entry by the
        // kept or new id.
        apiClient.sendChatMessage(localPath, failedMessage.getType(), failedMessage.getStatus(), params);
    }

    @Override
    public void markMessageAsRead(ChatMessage chatMessage) {
        // Receipts are skipped for messages already read and for the user's own messages. The same
        // payload goes to five topics so the server, the message owner and the reader all receive
        // it.
        if (!chatMessage.isRead() && !chatMessage.getSenderId().equals(currentUserId)) {
            Map<String, Object> map = new HashMap<>();
            map.put("messageId", chatMessage.getId());
            map.put("userId", currentUserId);
            map.put("chatId", chatId);
            // The same value 3 is what onMessageArrived writes into a group message's status map
            // when a receipt arrives.
            map.put("userMessageStatus", 3);

            JSONObject jsonObject = new JSONObject(map);
            view.getMessengerManager().publishMessage("server/markAsRead", jsonObject);
            view.getMessengerManager().publishMessage("messageOwner/" + chatMessage.getSenderId() + "/chats/markAsRead", jsonObject);
            view.getMessengerManager().publishMessage("recipients/" + currentUserId + "/chats/markAsRead", jsonObject);
            view.getMessengerManager().publishMessage("chats/" + chatId + "/messageOwner/" + chatMessage.getSenderId() + "/markAsRead", jsonObject);
            view.getMessengerManager().publishMessage("chats/" + chatId + "/recipients/" + currentUserId + "/markAsRead", jsonObject);
        }
    }

    /**
     * Looks up an existing one-to-one chat. When one is found, chatId is set and the chat-level
     * topics are subscribed through joinChatRoom.
     */
    @Override
    public void loadChatRoomForUser(String otherUserId) {
        chatApi.getOneToOneChat(currentUserId, otherUserId, new ItemCallback<Conversation>() {
            @Override
            public void onSuccess(Conversation item) {
                if (item != null) {
                    // chatId is set before joinChatRoom, so later sends from this screen use
                    // pub/sub rather than REST.
                    chatId = item.getId();
                    view.setChat(item);
                    view.onConversationCreated(item);
                    joinChatRoom(item.getId());
                } else {
                    // A null result means no chat exists yet; chatId stays empty, so the first
                    // send goes over REST with the other user's id.
                    view.onChatDetailsReady();
                }

            }

            @Override
            public void onError(Throwable error) {
                view.onChatLoadingFailed();
            }
        });
    }


    /**
     * Incoming pub/sub dispatch: field is the topic and value its JSON payload. Topics registered
     * in actionByUrl go through the switch by action name. Any other topic is handled only if it
     * ends in "/isMessageFailed" or equals "chat_mute_unmute".
     */
    @Override
    public void onMessageArrived(String field, String value) {
        try {
            if (actionByUrl.containsKey(field)) {
                // The payload is parsed once just to learn its shape. Only one of jsonObject and
                // jsonArray gets set; a non-JSON value leaves both null. Each case expects one
                // shape, and a payload of the other shape raises inside that case and ends in the
                // catch at the end.
                Object json = new JSONTokener(value).nextValue();
                JSONObject jsonObject = null;
                JSONArray jsonArray = null;

                if (json instanceof JSONObject) {
                    jsonObject = new JSONObject(value);
                } else if (json instanceof JSONArray) {
                    jsonArray = new JSONArray(value);
                }
                // An action name with no matching case falls through and the event is ignored.
                switch (actionByUrl.get(field)) {
                    case "chat_info":
                    case "add_chat_members":
                    case "remove_chat_members":
                        // All three events carry the full chat object, so the view's chat is
                        // replaced whole, but only for the chat on screen.
                        Conversation conversation = new Conversation(jsonObject);
                        if (conversation.getId().equals(chatId)) {
                            view.setChat(conversation);
                        }
                        break;
                    case "chat_room_typing":
                        // The isAdmin slot carries "not from the current user" here, so the user's
                        // own typing echoes are ignored.
                        applyUserFlag(!jsonObject.optString("userId").equals(currentUserId), true, jsonObject);
                        break;

                    case "users_add_group_admin":
                        // The Conversation is built from the chat id string only, to compare ids
                        // before the member flag is applied.
                        conversation = new Conversation(jsonObject.optString("chatId"));
                        if (chatId != null && !chatId.isEmpty() && chatId.equals(conversation.getId())) {
                            applyUserFlag(true, false, jsonObject);
                        }
                        break;

                    case "chats_delete_conversation":
                        // The delete event names the chat under the key id, not chatId.
                        if (jsonObject.optString("id").equals(chatId)) {
                            view.onChatDeleted();
                        }
                        break;

                    case "chats_clear_conversation":
                        conversation = new Conversation(jsonObject);
                        if (conversation.getId().equals(chatId)) {
                            view.getMessages().clear();
                            // After a clear, the list holds only the single placeholder entry, the
                            // same state loadMessages builds for an empty history.
                            view.getMessages().add(new ChatMessage(false));
                            view.onChatCleared();
                        }
                        break;

                    case "users_online":
                    case "users_offline":
                    case "users_id":
                        // Without a chat only the other user's record is taken. With a chat only
                        // users keyed in getChatMembers() are applied.
                        CustomerModel customer = new CustomerModel(jsonObject);
                        if (chatId == null || chatId.isEmpty()) {
                            if (customer.getId().equals(otherUserId)) {
                                view.setCustomer(customer);
                            }
                        } else {
                            if (view.getChatMembers().containsKey(customer.getId())) {
                                updateCustomer(customer);
                            }
                        }

                        break;

                    // The payload is an array of message ids; ids not in the list are skipped.
                    case "chat_room_messages_delete":
                        if (jsonArray != null && jsonArray.length() > 0) {
                            List<ChatMessage> res = new ArrayList<>();
                            for (int i = 0; i < jsonArray.length(); i++) {
                                // Each deleted id becomes a ChatMessage holding only that id,
                                // which is then searched for in the list.
                                ChatMessage deletedMessage = new ChatMessage(jsonArray.optString(i));
                                if (view.getMessages().indexOf(deletedMessage) >= 0) {
                                    res.add(deletedMessage);
                                    // The progress dialog is shown once for each matched id; it is
                                    // never shown when no id matched.
                                    view.showProgressDialog();
                                }
                            }
                            if (res.size() > 0) {
                                // The list update is skipped when none of the ids are present, so
                                // the view is not notified for unrelated deletes.
                                view.getMessages().removeAll(res);
                                view.onMessagesDeleted(false);
                                view.onMessagesRemoved();
                            }
                        }

                        break;

                    case "chat_messages":
                        // Only contentType 3 or below is handled; a missing contentType reads as 0
                        // and passes.
                        if (jsonObject.optInt("contentType") <= 3) {
                            ChatMessage incomingMessage = new ChatMessage(jsonObject, view.getChatTitle(), view.getChat() != null ? view.getChat().getCustomers() : null);

                            // Messages for any other chat, including ones arriving on the shared
                            // user-level topic, are dropped here.
                            if (incomingMessage.getChatId().equals(chatId)) {
                                int pos = view.getMessages().indexOf(incomingMessage);
                                if (pos >= 0) {
                                    ChatMessage existing = view.getMessages().get(pos);
                                    // A server copy of a known message replaces the local entry
                                    // but keeps the local creation time for both timestamps.
                                    incomingMessage.setCreatedAt(existing.getCreatedAt());
                                    incomingMessage.setUpdatedAt(existing.getCreatedAt());
                                    // In a group, the current user's own messages get the chat
                                    // members attached, so per-member status can be tracked.
                                    if (isGroupChat && incomingMessage.getSenderId().equals(currentUserId)) {
                                        incomingMessage.setChatMembers(view.getChatMembers());
                                    }
                                    // The failed flag is cleared because a server copy means the
                                    // send went through.
                                    incomingMessage.setFailed(false);
                                    view.getMessages().set(pos, incomingMessage);
                                    view.notifyMessageChanged(pos, incomingMessage);
                                } else {
                                    if (incomingMessage.getId() != null && !incomingMessage.getId().isEmpty()) {
                                        // A new message with no id is dropped rather than
                                        // appended.
                                        view.appendMessage(incomingMessage);
                                    }
                                }
                            }
                        }
                        break;

                    case "message_owner_chat_mark_read":
                        if (jsonObject.optString("chatId").equals(chatId)) {
                            // The message is looked up with a ChatMessage built from the id alone.
                            int pos = view.getMessages().indexOf(new ChatMessage(jsonObject.optString("messageId")));
                            if (pos >= 0) {
                                ChatMessage msg = view.getMessages().get(pos);
                                // In a one-to-one chat the status comes from messageStatus,
                                // falling back to userMessageStatus, and receipts sent by the
                                // current user are ignored. In a group the reader is recorded in
                                // the status map with 3, the same value markMessageAsRead publishes.
                                if (!isGroupChat) {
                                    if (!jsonObject.optString("userId").equals(currentUserId)) {
                                        // Worked example: a payload with messageStatus 2 sets 2;
                                        // with no messageStatus but userMessageStatus 3 it sets 3;
                                        // with neither key it sets 0.
                                        msg.setMessageStatus(jsonObject.optInt("messageStatus", jsonObject.optInt("userMessageStatus")));
                                    }
                                } else {
                                    // The reader id comes from the payload, so each group member's
                                    // receipt adds or overwrites its own entry.
                                    msg.setStatusMap(putStatusInMap(msg, jsonObject.optString("userId"), 3));
                                    msg.setMessageStatus(msg.getMessageStatus());
                                }
                                view.getMessages().set(pos, msg);
                                view.notifyMessageChanged(pos, msg);
                            }
                        }
                        break;

                    // users_block and self_blocked carry an array whose first element is the user
                    // id; the unblock events carry an object. The second argument picks the flag:
                    // true sets the chat inactive and false sets it muted.
                    case "users_block":
                        applyUserStatus(true, false, jsonArray.optString(0));
                        break;
                    case "users_unblock":
                        applyUserStatus(false, false, jsonObject.optJSONObject("unblockedUser").optString("id"));
                        break;
                    case "self_blocked":
                        applyUserStatus(true, true, jsonArray.optString(0));
                        break;
                    case "self_unblocked":
                        applyUserStatus(false, true, jsonObject.optJSONObject("loginUser").optString("id"));
                        break;
                }
            } else {
                // Failed-message topics are matched by suffix because the topic contains ids. The
                // payload must name this chat and a message already in the list.
                if (field.contains("/isMessageFailed")) {
                    // This payload is always parsed as an object, and the message is matched by
                    // chat id and then by its place in the list.
                    JSONObject targetObject = new JSONObject(value);
                    ChatMessage m = new ChatMessage(targetObject);
                    if (m.getChatId().equals(chatId)) {
                        int position = view.getMessages().indexOf(m);
                        if (position >= 0) {
                            ChatMessage msg = view.getMessages().get(position);
                            msg.setFailed(true);
                            // Both the failed flag and the status string are set, so checks on
                            // either one see the failure.
                            msg.setStatus("failed");
                            view.getMessages().set(position, msg);
                            view.notifyMessageChanged(position, msg);
                        }
                    }
                } else if (field.equals("chat_mute_unmute")) {
                    JSONObject jsonObject = new JSONObject(value);
                    // The event applies only when a chat is loaded and the payload's chatId is the
                    // open chat.
                    if (view.getChat() != null && jsonObject.optString("chatId").equals(chatId)) {
                        HashMap<String, ChatMember> map = view.getChat().getMembers();
                        ChatMember chatMember = map.get(currentUserId);
                        // The same "mute" flag sets the current member's muted state and the
                        // chat's pinned state.
                        chatMember.setMuted(jsonObject.optBoolean("mute"));
                        map.put(currentUserId, chatMember);

                        view.getChat().setPinned(jsonObject.optBoolean("mute"));
                        view.getChat().setMembers(map);
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void sendMessage(String body, String mediaType, Media media, Place place, List<MentionItem> tagged) {
        Map<String, Object> requestMap = null;
        String attachment = null;
        JSONArray tags = null;

        // Types other than text, gif and sticker keep the body unchanged and set no attachment
        // here; location data is added after buildMessageParams.
        switch (mediaType) {
            case "text":
                // Mention handling needs a non-empty list; otherwise the text branch only trims
                // and encodes.
                if (tagged != null && tagged.size() > 0) {

                    // Sort mentions by end position, last one first
                    Collections.sort(tagged, new Comparator<MentionItem>() {
                        @Override
                        public int compare(MentionItem o1, MentionItem o2) {
                            // Mentions are replaced from the right end of the text toward the
                            // left, so each "%s" substitution leaves the offsets of the mentions
                            // still to be replaced unchanged. For example, with mentions at [3,7)
                            // and [12,16), replacing [12,16) first leaves [3,7) valid. Replacing
                            // [3,7) first would move the second mention two characters left.
                            return (int) (Math.signum(Integer.valueOf(o1.getEnd()).compareTo(o2.getEnd())) * -1);
                        }
                    });

                    tags = new JSONArray();
                    // The offsets refer to the text as passed in, so it is not trimmed before the
                    // replacements. Only the mention-free branch below trims.
                    StringBuilder text = new StringBuilder(body);
                    // count is how many mentions have been handled so far; it drives both the
                    // first-mention check and the tag index.
                    int count = 0;
                    int lastIndex = 0;
                    for (MentionItem m : tagged) {
                        // The replace below covers [getStart(), getEnd()).
                        int end = m.getEnd();
                        int start = m.getStart();

                        if (count == 0) {
                            lastIndex = m.getEnd();
                            // Only the first, rightmost mention is checked. If its end lies past
                            // the text length, the end used for the replace is pulled back by one.
                            if (lastIndex > body.length()) {
                                end--;
                            }
                        }
                        count++;
                        // The trimmed mention text is used only to count words; the list position
                        // of each tag comes from c.
                        String item = m.getText().trim();
                        String itemUserId = m.getUser().getId();
                        // wordCount is the number of space-separated words in the trimmed mention
                        // text; "Ann Lee" gives 2.
                        int wordCount = item.split(" ").length;

                        JSONObject jsonObject = new JSONObject();

                        try {
                            // The loop runs right to left, so c counts down and each tag is stored
                            // at its left-to-right index. With three mentions, the rightmost gets
                            // index 2 and order 3, and the leftmost gets index 0 and order 1.
                            // JSONArray.put(index, value) pads any gap with nulls until the lower
                            // slots are filled.
                            int c = tagged.size() - count;
                            // Each tag carries only the user id, the word count and its order; the
                            // mention text itself is replaced by %s in the body.
                            jsonObject.put("userId", itemUserId);
                            jsonObject.put("wordCount", wordCount);
                            jsonObject.put("order", c + 1);
                            tags.put(c, jsonObject);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // Worked example: body "Hi @Ann Lee!" with a mention at [3,11) becomes "Hi
                        // %s!", and the tag records wordCount 2.
                        text.replace(start, end, "%s");
                    }
                    body = text.toString();
                    // Encoding runs after substitution; the "%s" placeholders contain no
                    // characters that htmlEncode changes.
                    body = TextUtils.htmlEncode(body);
                } else {
                    // Without mentions the text can be trimmed, since no offsets depend on its
                    // positions.
                    body = TextUtils.htmlEncode(body.trim());
                }
                break;

            // The fixed-height GIF URL becomes the local message's extraData; the request gets the
            // three URL variants below.
            case "gif":
            case "sticker":
                // Only the fixed-height GIF URL is taken here; media must be non-null for these
                // two types.
                attachment = media.getImages().getFixedHeight().getGifUrl();
                break;
        }
        // buildMessageParams already adds the local message. Keys put into requestMap after this
        // call reach the request only, not the local ChatMessage.
        requestMap = buildMessageParams(body, mediaType, attachment, place, tags);
        switch (mediaType) {
            case "location":
                // Location requests carry contentType 3, and the place fields are nested under
                // data.
                requestMap.put("contentType", 3);
                JSONObject jsonObject = new JSONObject();

                try {
                    jsonObject.put("latitude", place.getLatitude());
                    jsonObject.put("longitude", place.getLongitude());
                    jsonObject.put("title", place.getTitle());
                    jsonObject.put("address", place.getDescription());

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                requestMap.put("data", jsonObject);
                break;
            case "gif":
            case "sticker":
                // The three variants come from the same Media object; the fixed-height URL is also
                // what the local message holds.
                requestMap.put("originalUrl", media.getImages().getFixedHeight().getGifUrl());
                requestMap.put("stillUrl", media.getImages().getFixedHeightStill().getGifUrl());
                requestMap.put("downsampledUrl", media.getImages().getFixedHeightDownsampled().getGifUrl());
                // Gif and sticker requests carry contentType 2.
                requestMap.put("contentType", 2);
                break;
        }
        // Every request gets attachmentType, including plain text, where it is "text".
        requestMap.put("attachmentType", mediaType);

        // With a chatId the message goes out over pub/sub, to the server topic and to both topics
        // of every user keyed in getChatMembers(). Without one it goes over REST, and this presenter's
        // onSuccess handles the reply.
        if (chatId != null && !chatId.isEmpty()) {
            JSONObject owner = new JSONObject();
            // The cached profile supplies the display name; on a cache miss the name is whatever
            // an empty CustomerModel returns.
            CustomerModel customer = loadCurrentUser();
            try {
                owner.put("id", currentUserId);
                owner.put("displayName", customer.getDisplayName());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            requestMap.put("owner", owner);

            // The map, with the nested tags, quotedMessage and data objects, is turned into a
            // single JSON payload that every topic below receives.
            JSONObject jsonObject = new JSONObject(requestMap);
            view.getMessengerManager().publishMessage("users/server/chat/messages", jsonObject);

            if (view.getChatMembers() != null && !view.getChatMembers().isEmpty()) {
                // Only the keys of getChatMembers are used, as user ids in the two per-user topic
                // paths.
                for (Map.Entry<String, String> entry : view.getChatMembers().entrySet()) {
                    String memberId = entry.getKey();
                    view.getMessengerManager().publishMessage("users/" + memberId + "/chats/messages", jsonObject);
                    view.getMessengerManager().publishMessage("users/" + memberId + "/chats/"  + chatId + "/messages", jsonObject);
                }
            }
        } else {
            MessengerApiClient apiClient = new MessengerApiClient(view.getContext());
            // The REST reply comes back to this presenter's onSuccess, which swaps in the server
            // copy and reports the created chat.
            apiClient.setListener(this);
            apiClient.sendTextMessage(requestMap);
        }

    }

    /**
     * Deletes a selection. The current user's own messages with message status 0 go to removeList and
     * are removed locally only. All other ids are posted to the server, and even after success
     * only removeList is removed here. isLastItemVisible records whether any selected message was
     * the last entry.
     */
    @Override
    public void deleteMessages(List<ChatMessage> selectedMessages) {
        // Reset on every call, so a value left from an earlier delete cannot leak into this one.
        isLastItemVisible = false;

        Map<String, Object> params = new HashMap<>();
        params.put("id", currentUserId);

        JSONArray ids = new JSONArray();

        List<ChatMessage> removeList = new ArrayList<>();

        for (ChatMessage msg : selectedMessages) {
            // Worked example: with 10 entries, a selected message at index 9 sets the flag, while
            // one at index 8 does not.
            if (view.getMessages().indexOf(msg) == view.getMessages().size() - 1) {
                isLastItemVisible = true;
            }

            // A message with status 0 from the current user is removed only on this device, and
            // its id is never sent to the server.
            if (msg.getMessageStatus() == 0 && msg.getSenderId().equals(currentUserId)) {
                removeList.add(msg);
            } else {
                ids.put(msg.getId());
            }
        }

        params.put("messageIds", ids);
        // The dialog is shown before either path; only the error branch hides it directly here.
        view.showProgressDialog();

        if (ids.length() > 0) {
            MessengerApiClient client = new MessengerApiClient(view.getContext());
            client.setListener(new OnResponseListener() {
                @Override
                public void onSuccess(JSONObject response) {
                    // removeList was fixed before the request, so a success reply removes only the
                    // local-only messages, and server-side ids stay in the list.
                    removeMessages(removeList);
                }

                @Override
                public void onError(String message) {
                    view.hideProgressDialog();
                }

            });
            // The body holds the current user id and the array of ids that went to the server.
            client.postRequest(MessengerDatabaseUtils.getApiDefaultUrl() + "customers/" + currentUserId + "/deleteMessages", params);
        } else {
            removeMessages(removeList);
        }
    }

    @Override
    public void loadMessages(String chatOrOtherUserId) {
        // Customers are handed to the API before loading, so parsed messages can be linked to chat
        // customers; null when no chat is loaded.
        chatMessagesApi.setCustomers(view.getChat() != null ? view.getChat().getCustomers() : null);
        // Position 0 requests the newest page; chatOrOtherUserId serves as the identifier when
        // chatId is empty.
        chatMessagesApi.loadMessages(chatId, chatOrOtherUserId, 0,
                new ListCallback<ChatMessage>() {
                    @Override
                    public void onSuccess(List<ChatMessage> res) {
                        // markAllAsRead runs before the list is rebuilt, and it runs even when the
                        // page is empty.
                        markAllAsRead();
                        if (res.size() > 0) {
                            boolean addMore = false;

                            // This loader treats 20 or more results as a sign that more may
                            // follow.
                            if (res.size() >= 20) {
                                addMore = true;
                            }

                            view.setHasMoreMessages(addMore);

                            view.getMessages().clear();
                            // Index 0 always holds the placeholder ChatMessage(false), so loaded
                            // messages start at index 1. The clear-conversation event restores the
                            // same single placeholder.
                            view.getMessages().add(new ChatMessage(false));
                            view.getMessages().addAll(res);

                            // Pending local messages are merged only after the server page is in
                            // place, so none are lost by the clear above.
                            mergePendingMessages();
                            // Tells ConversationUtils that live data, not cached data, is now
                            // showing.
                            ConversationUtils.setCacheDataShowing(false);

                            // unreadIndex arrives from the PositionListener below as a count from
                            // the end of the list and is turned into a list index here. For
                            // example, with 31 entries (the header plus 30 messages) and a
                            // reported 5, the index becomes 26.
                            if (unreadIndex > 0) {
                                unreadIndex = view.getMessages().size() - unreadIndex;
                            }

                            ChatMessage m = null;
                            // The unread marker is inserted only when that message is from someone
                            // else and the current user's read status for it is 1. Otherwise
                            // unreadIndex falls back to the last index. A negative result from the
                            // conversion above fails the first test, so get() is never reached
                            // with it.
                            if (unreadIndex > 0 && (m = view.getMessages().get(unreadIndex)).getStatusMap() != null && m.getStatusMap().containsKey(currentUserId) && m.getStatusMap().get(currentUserId) == 1 && m.getSenderId() != null && !m.getSenderId().equals(currentUserId)) {
                                // The marker is a synthetic entry with status -1 and the fixed id
                                // unread_message_id, using the unread message's chat id and
                                // creation time.
                                ChatMessage unreadMessage = new ChatMessage();
                                unreadMessage.setMessageStatus(-1);
                                unreadMessage.setChatId(m.getChatId());
                                unreadMessage.setId("unread_message_id");
                                unreadMessage.setCreatedAt(m.getCreatedAt());
                                unreadMessage.setType("unread_message_id");
                                unreadMessage.setBody("unread_message_id");
                                unreadMessage.setUnreadMarker(true);
                                // It is inserted before the first unread message, so it appears
                                // just above it and unreadIndex now points at the marker.
                                view.getMessages().add(unreadIndex, unreadMessage);
                                view.showUnreadMarker();

                            } else {
                                unreadIndex = view.getMessages().size() - 1;
                            }

                            // Either way the view scrolls to unreadIndex, which is the marker or
                            // the last entry.
                            view.setScrollPosition(unreadIndex);
                            view.onMessagesLoaded(view.getMessages());
                        } else {
                            view.getMessages().clear();
                            // An empty history still keeps the placeholder at index 0, so later
                            // appends follow the same layout as a loaded history.
                            view.getMessages().add(new ChatMessage(false));
                            mergePendingMessages();
                            view.onHistoryLoaded();
                        }
                    }

                    @Override
                    public void onError(String error) {
                        view.showError(error);
                    }
                },
                new PositionListener() {
                    @Override
                    public void onPosition(int position) {
                        // Stored as reported, and converted to a list index in onSuccess.
                        unreadIndex = position;
                    }
                });
    }


    /**
     * Add or replace selectedMessage
     * @param chatMessage ChatMessage
     */
    @Override
    public  void addOrReplaceMessage(ChatMessage chatMessage) {
        // Once history is loaded the unsent list is left alone, since mergePendingMessages is no
        // longer needed.
        if (!view.hasLoadedHistory()) {
            int index = view.getUnsentMessages().indexOf(chatMessage);
            if (index >= 0) {
                // An existing entry is replaced at the same index, so the unsent list keeps one
                // entry per message.
                view.getUnsentMessages().set(index, chatMessage);
            } else {
                view.getUnsentMessages().add(chatMessage);
            }
        }
    }

    /**
     * The parameter sets isGroupChat, which switches group handling in receipts and member
     * updates.
     */
    @Override
    public void setGroupChat(boolean isGroupChat) {
        this.isGroupChat = isGroupChat;
    }

    @Override
    public void scrollToBottom() {
        // Publishes a read receipt for the current member's last message only; no list position is
        // changed here.
        if (view.getChat() != null && view.getChat().getMembers() != null && view.getChat().getMembers().containsKey(currentUserId)) {
            ChatMessage message = view.getChat().getMembers().get(currentUserId).getLastMessage();
            if (message != null) {
                markMessageAsRead(message);
            }
        }
    }

    @Override
    public void loadUserDetails(String otherUserId) {
        customerApi.getBlockStatus(currentUserId, otherUserId, new OnResponseListener() {
            @Override
            public void onSuccess(JSONObject response) {
                // The error path passes null, so the view handles both outcomes in a single
                // method.
                view.onBlockStatusLoaded(response);
            }

            @Override
            public void onError(String message) {
                view.onBlockStatusLoaded(null);
            }
        });
    }

    /**
     * The given file name is used as the message id.
     */
    @Override
    public void uploadImage(String fileName, String filePath) {
        Map<String, Object> params = buildRequestParams();
        // The id sent to the server is the file name, so a reply matches a local message only if
        // that message was created under the same id, as generateFileName does.
        params.put("id", fileName);

        MessengerApiClient apiClient = new MessengerApiClient(view.getContext());

        apiClient.setListener(this);
        // The reply comes to this presenter's onSuccess.
        apiClient.sendImageMessage(filePath, params);
    }

    /**
     * The flag makes markAllAsRead run even when the unread count is zero.
     */
    @Override
    public void setRedirectedFromPush(boolean forceMarkRead) {
        this.forceMarkRead = forceMarkRead;
    }

    /**
     * Registers the user-level topics, then subscribes every key in the map, including chat-level
     * topics added earlier.
     */
    @Override
    public void subscribeToUpdates() {
        // These topics include the current user's id, so each screen subscribes only to its own
        // user's channels.
        actionByUrl.put("users/" + currentUserId + "/chats/info", "chat_info");
        actionByUrl.put("users/" + currentUserId + "/chats/messages", "chat_messages");
        actionByUrl.put("users/" + currentUserId + "/chats/delete-conversation", "chats_delete_conversation");
        actionByUrl.put("users/" + currentUserId + "/chats/clear-conversation", "chats_clear_conversation");
        actionByUrl.put("users/" + currentUserId + "/add-chat-members", "add_chat_members");
        actionByUrl.put("users/" + currentUserId + "/remove-chat-members", "remove_chat_members");
        actionByUrl.put("users/" + currentUserId + "/chats/add-group-admin", "users_add_group_admin");
        actionByUrl.put("messageOwner/" + currentUserId + "/chats/markAsRead", "message_owner_chat_mark_read");
        actionByUrl.put("users/" + currentUserId + "/block", "users_block");
        actionByUrl.put("users/" + currentUserId + "/unblock", "users_unblock");
        actionByUrl.put("users/" + currentUserId + "/blocked", "self_blocked");
        actionByUrl.put("users/" + currentUserId + "/unblocked", "self_unblocked");
        // These two topics are shared by all users, so each event names its user and is filtered
        // in onMessageArrived.
        actionByUrl.put("users/online", "users_online");
        actionByUrl.put("users/offline", "users_offline");

        // Every key is subscribed again, including chat topics added by joinChatRoom and users
        // added by addChatMember.
        for (Map.Entry<String, String> entry : actionByUrl.entrySet()) {
            view.getMessengerManager().subscribeTopic(entry.getKey());
        }
    }

    /**
     * Subscribes every registered topic again without changing the map.
     */
    @Override
    public void reconnect() {
        // Used after the connection is restored; nothing is added or removed.
        for (Map.Entry<String, String> entry : actionByUrl.entrySet()) {
            view.getMessengerManager().subscribeTopic(entry.getKey());
        }
    }

    @Override
    public void setChatId(String chatId) {
        this.chatId = chatId;
    }

    @Override
    public void loadFeatures() {
        moduleApi.loadModules(new OnResponseListener() {
            @Override
            public void onSuccess(JSONObject response) {
                view.onFeaturesLoaded(response);
            }

            @Override
            public void onError(String message) {

            }
        });
    }

    @Override
    public void setDestinationId(String otherUserId) {
        this.otherUserId = otherUserId;
    }

    /**
     * Publishes only when chatId is set and the state differs from the last one sent. "1" means
     * typing; any other string means not typing.
     */
    @Override
    public void sendTypingStatus(String userIsTyping) {
        // Worked example: after "0" was sent, a call with "1" publishes and stores "1", and a
        // second "1" does nothing until "0" arrives.
        if (chatId != null && !chatId.isEmpty() && !typingStatus.equals(userIsTyping)) {
            Map<String, Object> map = new HashMap<>();
            map.put("id", chatId);
            map.put("chatId", chatId);
            map.put("isTyping", userIsTyping.equals("1"));
            map.put("userId", currentUserId);

            JSONObject object = new JSONObject(map);
            // The same payload goes to the server topic, to the chat topic that joinChatRoom
            // subscribes to, and to each member's user topic.
            view.getMessengerManager().publishMessage("server/isTyping", object);
            view.getMessengerManager().publishMessage("chats/" + chatId + "/isTyping", object);

            if (view.getChatMembers() != null && !view.getChatMembers().isEmpty()) {
                for (Map.Entry<String, String> entry : view.getChatMembers().entrySet()) {
                    String memberId = entry.getKey();
                    view.getMessengerManager().publishMessage("users/" + memberId + "/chats/isTyping", object);
                }
            }
            // The state is stored only after publishing, so calls made while chatId is empty do
            // not change it.
            typingStatus = userIsTyping;
        }
    }

    /**
     * Adds the chat-level topics and subscribes all registered topics again.
     */
    @Override
    public void joinChatRoom(String chatId) {
        // The parameter shadows the chatId field, so the topics use the given id even if the field
        // holds another.
        actionByUrl.put("chats/" + chatId + "/isTyping", "chat_room_typing");
        actionByUrl.put("chats/" + chatId + "/users/" + currentUserId + "/messages-delete", "chat_room_messages_delete");
        for (Map.Entry<String, String> entry : actionByUrl.entrySet()) {
            view.getMessengerManager().subscribeTopic(entry.getKey());
        }
    }

    @Override
    public void addChatMember(String otherUserId) {
        // The user topic maps to users_id, so updates about this user go through the same customer
        // handling as the online and offline events.
        actionByUrl.put("users/" + otherUserId, "users_id");
        view.getMessengerManager().subscribeTopic("users/" + otherUserId);
    }

    /**
     * These topics are unsubscribed but stay in actionByUrl, so subscribeToUpdates or reconnect
     * subscribes them again.
     */
    @Override
    public void leaveChatRoom(String chatId) {
        // The paths must match those built in joinChatRoom for the same chatId and user, or the
        // wrong topics would be unsubscribed.
        view.getMessengerManager().unsubscribeTopic("chats/" + chatId + "/isTyping");
        view.getMessengerManager().unsubscribeTopic("chats/" + chatId + "/users/" + currentUserId + "/messages-delete");
    }

    /**
     * Uploads only when both the image path and chatId are non-empty.
     */
    @Override
    public void setGroupImagePath(String chatImageUrl) {
        if (chatImageUrl != null && !chatImageUrl.isEmpty() && chatId != null && !chatId.isEmpty()) {
            // The map is sent empty; the chat id and user travel only in the URL, and the file
            // goes under the form name "profile".
            HashMap<String, Object> params = new HashMap<>();
            MessengerApiClient apiClient = new MessengerApiClient(view.getContext());
            // No listener is set, so the upload's outcome is not handled by this presenter.
            apiClient.uploadAttachment(MessengerDatabaseUtils.getApiDefaultUrl() + "customers/" + currentUserId + "/changeChatProfile/" + chatId, params, chatImageUrl, "profile");

        }
    }

    /**
     * Creates a local image message and returns its generated id.
     */
    @Override
    public String generateFileName(String fileUrl) {
        // The local message holds fileUrl as extraData, and the returned id is what callers can
        // pass to uploadImage as the file name.
        Map<String, Object> requestMap = this.buildMessageParams(null, "image", fileUrl, null, null);
        return (String) requestMap.get("id");
    }

    @Override
    public void sendVideo(String filePath) {
        MessengerApiClient apiClient = new MessengerApiClient(view.getContext());
        apiClient.setListener(this);
        // filePath is passed both as the upload key and as the local message's extraData.
        apiClient.sendVideoMessage(filePath, this.buildMessageParams(null, "video", filePath, null, null));
    }

    @Override
    public void sendAudio(String filePath) {
        MessengerApiClient apiClient = new MessengerApiClient(view.getContext());
        apiClient.setListener(this);
        // filePath is passed both as the upload key and as the local message's extraData.
        apiClient.sendAudioMessage(filePath, this.buildMessageParams(null, "audio", filePath, null, null));
    }

    @Override
    public void onSuccess(JSONObject response) {

        try {
            // Replies are handled only while view.isActivityFinishing() is false. A reply is matched to the
            // local copy created under the same client-generated id.
            if (!view.isActivityFinishing()) {
                // isRetry chooses between the two ChatMessage constructors; the same flag is
                // checked again below.
                ChatMessage m = response.optBoolean("isRetry") ? new ChatMessage(response, true) : new ChatMessage(response);
                // A reply whose id is not in the list falls to the append branch below.
                int position = view.getMessages().indexOf(m);

                if (position >= 0) {
                    ChatMessage existing = view.getMessages().get(position);

                    // A retry reply is rebuilt with the local creation time. Any upload still
                    // registered under this id in RUNNING_API_REQUEST is then cancelled.
                    if (response.optBoolean("isRetry")) {
                        try {
                            // createdAt is written into the response itself, so the rebuilt retry
                            // message is parsed with the local time.
                            response.put("createdAt", existing.getCreatedAt());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // The rebuilt message replaces m, so the cancel check and the list update
                        // below use it.
                        m = new ChatMessage(response, true);
                        if (!Constants.RUNNING_API_REQUEST.isEmpty() && Constants.RUNNING_API_REQUEST.containsKey(m.getId())) {
                            MessengerApiClient client = Constants.RUNNING_API_REQUEST.get(m.getId());
                            if (client != null) {
                                SearchHistoryUtils.cancelRunningRequest(client, m.getId());
                            }
                        }
                    }

                    // Both timestamps take the local creation time, so the confirmed message keeps
                    // its place in time order rather than jumping to the server time.
                    m.setCreatedAt(existing.getCreatedAt());
                    m.setUpdatedAt(existing.getCreatedAt());
                    view.getMessages().set(position, m);
                    view.notifyMessageChanged(position, m);
                    // The view is told about the created chat on both paths, whether the message
                    // was replaced or appended.
                    view.onChatRoomCreated(m);
                    // Keeps the unsent list in step with the confirmed copy while history is still
                    // loading.
                    addOrReplaceMessage(m);
                } else if (m.getId() != null && !m.getId().isEmpty()) {
                    view.appendMessage(m);
                    view.onChatRoomCreated(m);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onError(String message) {


    }
}
