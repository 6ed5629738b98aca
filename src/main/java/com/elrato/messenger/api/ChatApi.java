/*
 * Builds filter queries for chat conversations, sends them through MessengerApiClient and turns
 * each JSON reply into Conversation objects for the caller's callbacks. The user id and base URL
 * are read once in the constructor. Listing and group search both go through requestChats, which
 * picks the /chats or /searchChats endpoint and adds the shared order and include clauses. Calling
 * setGroupsOnly first makes every later requestChats on the instance return only active group
 * chats. getChat and getOneToOneChat fetch single conversations and retry failures against public
 * per-instance counters that this class never resets.
 */
package com.elrato.messenger.api;

import android.content.Context;
import android.net.Uri;

import com.elrato.messenger.interfaces.UserIdCallback;
import com.elrato.messenger.interfaces.ItemCallback;
import com.elrato.messenger.interfaces.ListCallback;
import com.elrato.messenger.interfaces.OnResponseListener;
import com.elrato.messenger.model.Conversation;
import com.elrato.messenger.utils.MessengerApiClient;
import com.elrato.messenger.utils.MessengerDatabaseUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatApi {

    /**
     * Handed to each MessengerApiClient, which is created fresh for every request.
     */
    public Context context;

    /**
     * Captured at construction, so an existing instance keeps the user id and base URL it saw
     * then.
     */
    public String apiUrl, currentUserId;
    /**
     * Once true, requestChats narrows every query to active group chats; nothing in this class
     * sets it back to false.
     */
    public boolean groupsOnly = false;
    public int pageIndex = 0;

    public ChatApi(Context context) {
        this.context = context;

        currentUserId = MessengerDatabaseUtils.getInstance().getCurrentUserId();
        apiUrl = MessengerDatabaseUtils.getApiDefaultUrl();
    }

    /**
     * Must be called before loadChats or searchGroups to take effect, because requestChats reads
     * the flag while building each query.
     */
    public void setGroupsOnly() {
        groupsOnly = true;
    }

    /**
     * Overload that does no per-conversation user id reporting.
     */
    public void loadChats(int page, ListCallback<Conversation> callback) {
        loadChats(page, callback, null);
    }

    public void loadChats(int page, ListCallback<Conversation> callback,
            UserIdCallback userIdCallback) {
        // page is passed unchanged as the filter's skip value, with limit fixed at 30; the null
        // tag and filter array select the /chats endpoint with the user's own membership
        // condition.
        requestChats(page, null, null, callback, userIdCallback);
    }

    /**
     * Matches group chats where the membership is active and either the chat title or
     * user.displayName starts with filterText, case-insensitively; for filterText "ab" both like
     * patterns become "ab.*".
     */
    public void searchGroups(String filterText, ListCallback<Conversation> callback) {
        JSONArray orArray = new JSONArray();
        JSONArray andArray = new JSONArray();
        JSONObject orObj = new JSONObject();
        JSONObject groupChatObj = new JSONObject();
        JSONObject isActiveObj = new JSONObject();

        JSONObject titleKeyObj = new JSONObject();
        JSONObject titleValueObj = new JSONObject();
        JSONObject displayNameObj = new JSONObject();
        JSONObject displayNameValueObj = new JSONObject();

        try {
            isActiveObj.put("_membersList.isActive", true);
            groupChatObj.put("isGroup", true);

            titleValueObj.put("like", filterText + ".*");
            titleValueObj.put("options", "i");
            titleKeyObj.put("title", titleValueObj);
            displayNameValueObj.put("like", filterText + ".*");
            displayNameValueObj.put("options", "i");
            displayNameObj.put("user.displayName", displayNameValueObj);

            orArray.put(displayNameObj);
            orArray.put(titleKeyObj);

            // The or clause becomes the third member of the and array, after the isGroup and
            // isActive conditions.
            orObj.put("or", orArray);

            andArray.put(groupChatObj);
            andArray.put(isActiveObj);
            andArray.put(orObj);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // A non-null filter array sends requestChats to /searchChats without limit or skip, so
        // page 0 has no effect here; the tag carries the search text, so each search text gets its
        // own tag.
        requestChats(0, "group_search" + filterText, andArray, callback, null);

    }

    /**
     * Fetches the chat with the given _id through the current user's chats endpoint, including its
     * members list, and passes the first element of the response array to the callback.
     */
    public void getChat(final String chatId, final ItemCallback<Conversation> callback) {
        JSONObject filterObj = new JSONObject();
        JSONObject whereObj = new JSONObject();

        try {
            whereObj.put("_id", chatId);
            filterObj.put("where", whereObj);
            filterObj.put("include", "membersList");

        } catch (JSONException e) {
            e.printStackTrace();
        }

        MessengerApiClient apiClient = new MessengerApiClient(context);
        apiClient.get(apiUrl + "customers/" + currentUserId + "/chats?filter=" + filterObj,
                new OnResponseListener() {

                    @Override
                    public void onSuccess(JSONObject response) {

                        // With no callback, a null response or no "response" key, the reply is
                        // dropped and the callback is not called.
                        if (callback != null && response != null && response.has("response")) {

                            JSONArray jsonArray = response.optJSONArray("response");
                            Conversation conversation = new Conversation(jsonArray.optJSONObject(0));
                            callback.onSuccess(conversation);
                        }
                    }

                    @Override
                    public void onError(String errorMessage) {

                        // Allows up to three retries, counted in chatRetryCount across all getChat
                        // calls on this instance; after that, failures end silently and the
                        // callback never hears of the error.
                        if (chatRetryCount < 3) {
                            getChat(chatId, callback);
                            chatRetryCount++;
                        }
                    }
                });
    }

    /**
     * Shared by every getChat call on this instance and never reset here, so once three retries
     * are spent in total, later getChat failures get no retry.
     */
    public int chatRetryCount = 0;

    /**
     * Builds one filter from three inputs: groupsOnly, whether filterArray is given, and page. For
     * a plain listing with groupsOnly false and page 0, the filter is where
     * {_membersList.isDeleted: false, _membersList.userId: currentUserId}, limit 30, skip 0, order
     * {_membersList.updatedAt: -1} and include membersList, sent to customers/{id}/chats.
     */
    private void requestChats(int page, String tag, JSONArray filterArray,
            ListCallback<Conversation> callback, UserIdCallback userIdCallback) {
        // A fresh list for each call, filled only inside the response callback.
        final List<Conversation> items = new ArrayList<>();

        JSONObject filterObj = new JSONObject();
        JSONObject orderObj = new JSONObject();
        JSONObject whereObj = new JSONObject();

        String url = apiUrl + "customers/" + currentUserId;

        // Group mode replaces the isDeleted check with active-membership and isGroup conditions;
        // both modes sort on the member entry's updatedAt with -1, newest first.
        if (groupsOnly) {
            try {
                whereObj.put("_membersList.isActive", true);
                orderObj.put("_membersList.updatedAt", -1);
                whereObj.put("isGroup", true);

            } catch (JSONException e) {
                e.printStackTrace();
            }

        } else {
            try {
                orderObj.put("_membersList.updatedAt", -1);

                // Outside group mode, searches leave out the isDeleted condition, so their
                // criteria come only from filterArray.
                if (filterArray == null) {
                    whereObj.put("_membersList.isDeleted", false);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Searches go to /searchChats with no limit, skip or userId condition, so page is ignored;
        // listings go to /chats, scoped to the current user's membership, 30 per request.
        if (filterArray != null) {
            url += "/searchChats";
            try {
                whereObj.put("and", filterArray);
            } catch (JSONException e) {
                e.printStackTrace();
            }

        } else {
            url += "/chats";
            try {
                whereObj.put("_membersList.userId", currentUserId);
                filterObj.put("limit", 30);
                filterObj.put("skip", page);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        try {
            filterObj.put("order", orderObj);
            filterObj.put("where", whereObj);
            filterObj.put("include", "membersList");

        } catch (JSONException e) {
            e.printStackTrace();
        }

        MessengerApiClient apiClient = new MessengerApiClient(context);
        // The filter is URL-encoded with Uri.encode before it is appended; tag is null for plain
        // listings.
        apiClient.getWithTag(url + "?filter=" + Uri.encode(filterObj.toString()), tag,
                new OnResponseListener() {

                    @Override
                    public void onSuccess(JSONObject response) {

                        // If the response has no "response" key, neither callback method is
                        // called.
                        if (response != null && response.has("response")) {
                            JSONArray jsonArray = response.optJSONArray("response");

                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject jsonObject = jsonArray.optJSONObject(i);
                                Conversation conversation = new Conversation(jsonObject);
                                items.add(conversation);

                                // Reported only for one-to-one chats that have a parsed customer,
                                // once per conversation in response order, before the full list is
                                // delivered.
                                if (userIdCallback != null && !conversation.isGroup()
                                        && conversation.getCustomer() != null) {
                                    userIdCallback.onUserId(conversation.getCustomer().getId());
                                }
                            }
                            if (callback != null) {
                                callback.onSuccess(items);
                            }
                        }
                    }

                    @Override
                    public void onError(String errorMessage) {
                        // No retry on this path; the error text is passed on unchanged.
                        if (callback != null) {
                            callback.onError(errorMessage);
                        }
                    }
                });
    }

    /**
     * Shared by every getOneToOneChat call on this instance and never reset here.
     */
    public int oneToOneRetryCount = 0;

    /**
     * A null or empty response yields onSuccess(null) rather than an error. onError is called only
     * once three retries on this instance are used up.
     */
    public void getOneToOneChat(final String customerId, final String recipientId,
            final ItemCallback<Conversation> callback) {
        // The path uses the customerId argument rather than currentUserId.
        MessengerApiClient apiClient = new MessengerApiClient(context);
        apiClient.get(apiUrl + "customers/" + customerId + "/oneToOneChats/" + recipientId,
                new OnResponseListener() {

                    @Override
                    public void onSuccess(JSONObject response) {
                        if (callback != null) {
                            if (response != null && response.length() > 0) {
                                callback.onSuccess(new Conversation(response));

                            } else {
                                callback.onSuccess(null);
                            }
                        }
                    }

                    @Override
                    public void onError(String errorMessage) {

                        // Retries reuse the same arguments and callback, and the counter rises
                        // only after each retry has been issued.
                        if (oneToOneRetryCount < 3) {
                            getOneToOneChat(customerId, recipientId, callback);
                            oneToOneRetryCount++;

                        } else if (callback != null) {
                            callback.onError(new Throwable(errorMessage));
                        }
                    }
                });
    }
}
