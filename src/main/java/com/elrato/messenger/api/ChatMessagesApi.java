/*
 * Fetches one page of a chat's messages addressed to the current user and converts them to
 * ChatMessage objects using a shared customer map. It can also report where the first unread
 * incoming message sits in the server's reply. A caller can install its own customer map with
 * setCustomers before calling loadMessages, so that messages are built against that map.
 */
package com.elrato.messenger.api;

import android.content.Context;

import com.elrato.messenger.interfaces.ListCallback;
import com.elrato.messenger.interfaces.OnResponseListener;
import com.elrato.messenger.interfaces.PositionListener;
import com.elrato.messenger.model.ChatMessage;
import com.elrato.messenger.model.CustomerModel;
import com.elrato.messenger.utils.MessengerApiClient;
import com.elrato.messenger.utils.MessengerDatabaseUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatMessagesApi {
    public String apiUrl, currentUserId;
    /**
     * The loadMessages parameter named pageCount shadows this field, so the field is not the value
     * that method sends as skip.
     */
    public int pageCount = 0, messageCount = 0;
    /**
     * Passed to every ChatMessage constructor; setCustomers swaps in the caller's map by
     * reference, so later changes the caller makes to that map are seen here.
     */
    public Map<String, CustomerModel> customers = new HashMap<>();

    public Context context;

    public ChatMessagesApi(Context context) {
        this.context = context;

        currentUserId = MessengerDatabaseUtils.getInstance().getCurrentUserId();
        apiUrl = MessengerDatabaseUtils.getApiDefaultUrl();
    }

    public void setCustomers(Map<String, CustomerModel> customersMap){
        customers = customersMap;
    }

    /**
     * Overload without position reporting; page is forwarded as the skip value.
     */
    public void loadMessages(String conversationId, String recipientId, int page,
            ListCallback<ChatMessage> callback) {
        loadMessages(conversationId, recipientId, page, callback, null);
    }

    /**
     * The query keeps messages for the current user with status success, an attachmentType other
     * than link and a contentType below 4. Results are ordered by recipients.createdAt newest
     * first, 20 per request, and pageCount is sent unchanged as skip.
     */
    public void loadMessages(final String conversationId, final String recipientId,
            int pageCount, final ListCallback<ChatMessage> callback,
            PositionListener positionListener) {
        final List<ChatMessage> chatMessages = new ArrayList<>();

        JSONObject filterObj = new JSONObject();
        JSONObject whereObj = new JSONObject();
        JSONObject neqObject = new JSONObject();
        JSONObject orderObj = new JSONObject();
        JSONObject ltObj = new JSONObject();

        try {
            // The recipient id is read again from MessengerDatabaseUtils here, not taken from the
            // currentUserId field set in the constructor.
            whereObj.put("recipients.recipientId", MessengerDatabaseUtils.getInstance().getCurrentUserId());
            whereObj.put("status", "success");
            neqObject.put("neq", "link");
            whereObj.put("attachmentType", neqObject);
            orderObj.put("recipients.createdAt", -1);
            filterObj.put("order", orderObj);
            ltObj.put("lt", 4);
            whereObj.put("contentType", ltObj);
            filterObj.put("where", whereObj);
            filterObj.put("limit", 20);
            filterObj.put("skip", pageCount);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        MessengerApiClient apiClient = new MessengerApiClient(context);

        apiClient.get(apiUrl + "chats/" + conversationId + "/messages?filter=" + filterObj,
                new OnResponseListener() {

                    @Override
                    public void onSuccess(JSONObject response) {

                        if (response != null && response.has("response")) {

                            JSONArray jsonArray = response.optJSONArray("response");
                            boolean shouldAdd = true;

                            // Walks the array from its last element, so with the newest-first
                            // order requested, chatMessages ends up oldest first.
                            for (int i = jsonArray.length() - 1; i >= 0; i--) {

                                JSONObject jsonObject = jsonArray.optJSONObject(i);
                                ChatMessage chatMessage = new ChatMessage(jsonObject, recipientId, customers);
                                chatMessages.add(chatMessage);

                                // Reports the position of the first matching message from another user only once.
                                if (shouldAdd && positionListener != null
                                        && !chatMessage.isRead()
                                        && !chatMessage.getSenderId().equals(currentUserId)
                                        && chatMessage.getContentType() != 3) {
                                    // The value is the element's index in the server array plus
                                    // one, not its place in chatMessages. Because the walk runs
                                    // backwards, the reported message is the qualifying one with
                                    // the highest index; with three messages where only index 1
                                    // qualifies, onPosition(2) is called.
                                    positionListener.onPosition(i + 1);
                                    shouldAdd = false;
                                }
                            }
                        }

                        // Called even when the response is null or lacks "response", and then gets
                        // an empty list; callback has no null check here, so it must be non-null.
                        callback.onSuccess(chatMessages);
                    }

                    @Override
                    public void onError(String errorMessage) {
                        callback.onError(errorMessage);
                    }
                });
    }

}
