/*
 * Sends the call-related requests of the messenger backend and passes their results back. Each
 * method builds its URL from baseUrl, and most also use the current userId, then sends one request
 * through a new MessengerApiClient. Every method that sends a body clears the shared params map
 * before adding its own keys. Recent calls, the missed-call count and deletions reach caller
 * callbacks. The two read-marking requests update local state or publish a message, and the other
 * requests only log their outcome.
 */
package com.elrato.messenger.voiceVideoCall.api;

import android.content.Context;

import com.elrato.messenger.MessengerManager;
import com.elrato.messenger.interfaces.UserIdCallback;
import com.elrato.messenger.interfaces.ListCallback;
import com.elrato.messenger.interfaces.OnMissedCallUpdateListener;
import com.elrato.messenger.interfaces.OnResponseListener;
import com.elrato.messenger.utils.Logcat;
import com.elrato.messenger.utils.MessengerApiClient;
import com.elrato.messenger.utils.MessengerDatabaseUtils;
import com.elrato.messenger.utils.UserPrefs;
import com.elrato.messenger.voiceVideoCall.calls.CallThread;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CallApiClient {

    public Context context;
    /**
     * Request body reused by each PUT, POST and DELETE method; each clears it before adding keys,
     * so nothing from a previous request is sent.
     */
    public Map<String, Object> params;
    /**
     * Endpoint paths are appended to this string with no separator added.
     */
    public String baseUrl;
    /**
     * Read once in the constructor, so a later change of the current user is not seen by this
     * instance.
     */
    public String userId;
    // Retry counter shared by all requests of this client
    public int retryCount = 0;

    /**
     * Reads the current user id and the API base URL from MessengerDatabaseUtils at construction;
     * every request method below depends on both.
     */
    public CallApiClient(Context context) {
        this.context = context;
        userId = MessengerDatabaseUtils.getInstance().getCurrentUserId();
        baseUrl = MessengerDatabaseUtils.getAwsAPIUrl();
        params = new HashMap<>();
    }

    /**
     * Fetches the user's recent call threads with their calls included, builds one CallThread per
     * element of the "response" array in array order, and hands the list to listCallback. A null
     * response, or one without "response", produces no callback at all.
     */
    public void loadRecentCalls(final int page, final ListCallback<CallThread> listCallback,
                                final UserIdCallback userIdCallback) {
        // Captured by the listener, so each retry builds its own list rather than adding to an
        // earlier one.
        final List<CallThread> callThreads = new ArrayList<>();
        MessengerApiClient apiClient = new MessengerApiClient(context);
        apiClient.get(baseUrl + "recentCalls?userId=" + userId + "&includes=calls", new OnResponseListener() {
            @Override
            public void onSuccess(JSONObject response) {
                if (response != null && response.has("response")) {
                    JSONArray array = response.optJSONArray("response");
                    for (int i = 0; i < array.length(); i++) {
                        CallThread thread = new CallThread(array.optJSONObject(i));
                        callThreads.add(thread);
                        if (userIdCallback != null) {
                            // The customer id of each thread goes to userIdCallback.onUserId, once
                            // per thread and before the list is delivered.
                            userIdCallback.onUserId(thread.getCustomer().getId());
                        }
                    }
                    // An empty array still reaches this point, so listCallback receives an empty
                    // list rather than nothing.
                    if (listCallback != null) {
                        listCallback.onSuccess(callThreads);
                    }
                }
            }

            @Override
            public void onError(String error) {
                // Retries use the instance-wide retryCount. Once that counter reaches 3, the error
                // goes to listCallback instead, if one was given.
                if (retryCount < 3) {
                    retryCount++;
                    // The retry passes the same callbacks, so a later success still reaches them.
                    // Example: with retryCount at 0, three failures in a row send the request
                    // three more times, and the fourth error goes to listCallback.onError.
                    loadRecentCalls(page, listCallback, userIdCallback);
                } else if (listCallback != null) {
                    listCallback.onError(error);
                }
            }
        });
    }

    /**
     * Asks for the user's unread missed-call count and passes the "count" field to the listener;
     * optInt gives 0 when the field is missing or not a number.
     */
    public void getMissedCallCount(final OnMissedCallUpdateListener missedCallListener) {
        MessengerApiClient apiClient = new MessengerApiClient(context);
        apiClient.get(baseUrl + "customers/" + userId + "/unread-missed-calls/count", new OnResponseListener() {
            @Override
            public void onSuccess(JSONObject response) {
                Logcat.d(CallApiClient.class, "getMissedCallCount, response: " + response);
                if (response != null && missedCallListener != null) {
                    missedCallListener.updateMissedCallCount(response.optInt("count"));
                }
            }

            @Override
            public void onError(String error) {
                // Once the shared retryCount has reached 3, an error here produces no callback, so
                // the listener keeps whatever count it had.
                if (retryCount < 3) {
                    retryCount++;
                    getMissedCallCount(missedCallListener);
                }
            }
        });
    }

    /**
     * PUT with only userId in the body. On failure the error is only logged, and the stored
     * missed-call count stays as it was.
     */
    public void markAllCallsAsRead() {
        params.clear();
        params.put("userId", userId);

        MessengerApiClient apiClient = new MessengerApiClient(context);
        apiClient.putRequest(baseUrl + "recentCalls/multiple/markAsRead", params);
        apiClient.setListener(new OnResponseListener() {
            @Override
            public void onSuccess(JSONObject response) {
                // The server marked every call read, so the stored missed-call count is set to 0
                // to match, and the badge is told.
                UserPrefs.setMissedCallCount(context, 0);
                MessengerDatabaseUtils.getInstance().onMissedCallUpdate(0);
                Logcat.d(CallApiClient.class, "markAllCallAsRead, onSuccess: " + response);
            }

            @Override
            public void onError(String error) {
                Logcat.d(CallApiClient.class, "markAllCallAsRead, onError: " + error);
            }
        });
    }

    /**
     * Sends the current user's response to the call with type "2"; the outcome is only logged.
     */
    public void rejectIncomingCall(String callId) {
        params.clear();
        params.put("userId", userId);
        params.put("type", "2");

        MessengerApiClient apiClient = new MessengerApiClient(context);
        apiClient.putRequest(baseUrl + "calls/" + callId + "/response", params);
        apiClient.setListener(new OnResponseListener() {
            @Override
            public void onSuccess(JSONObject response) {
                Logcat.d(CallApiClient.class, "rejectIncomingCall, onSuccess: " + response);
            }

            @Override
            public void onError(String error) {
                Logcat.d(CallApiClient.class, "rejectIncomingCall, onError: " + error);
            }
        });
    }

    /**
     * userId travels in the query string and the body is the cleared, empty params map. Both
     * outcomes are logged and then forwarded to callback when it is not null.
     */
    public void deleteRecentCall(String callId, OnResponseListener callback) {
        params.clear();

        MessengerApiClient apiClient = new MessengerApiClient(context);
        apiClient.deleteRequest(baseUrl + "recentCalls/" + callId + "?userId=" + userId, params);
        apiClient.setListener(new OnResponseListener() {
            @Override
            public void onSuccess(JSONObject response) {
                Logcat.d(CallApiClient.class, "deleteRecentCall, onSuccess: " + response);
                if (callback != null) {
                    callback.onSuccess(response);
                }
            }

            @Override
            public void onError(String error) {
                Logcat.d(CallApiClient.class, "deleteRecentCall, onError: " + error);
                if (callback != null) {
                    callback.onError(error);
                }
            }
        });
    }

    /**
     * Unlike rejectIncomingCall, the body names otherUserId rather than the current user, with
     * type "3"; the outcome is only logged.
     */
    public void endCallWithoutAnswer(String callId, String otherUserId) {
        params.clear();
        params.put("userId", otherUserId);
        params.put("type", "3");

        MessengerApiClient apiClient = new MessengerApiClient(context);
        apiClient.putRequest(baseUrl + "calls/" + callId + "/response", params);
        apiClient.setListener(new OnResponseListener() {
            @Override
            public void onSuccess(JSONObject response) {
                Logcat.d(CallApiClient.class, "endCallWithoutGettingAnswer, onSuccess: " + response);
            }

            @Override
            public void onError(String error) {
                Logcat.d(CallApiClient.class, "endCallWithoutGettingAnswer, onError: " + error);
            }
        });

    }

    public void endCallWithDuration(String callId, String otherUserId, long duration) {
        params.clear();
        // duration is stored as a long, while type below is a string.
        params.put("duration", duration);
        params.put("userId", otherUserId);
        params.put("type", "1");

        MessengerApiClient apiClient = new MessengerApiClient(context);
        apiClient.putRequest(baseUrl + "calls/" + callId + "/response", params);
        apiClient.setListener(new OnResponseListener() {
            @Override
            public void onSuccess(JSONObject response) {
                Logcat.d(CallApiClient.class, "endCallWithDuration, onSuccess: " + response);
            }

            @Override
            public void onError(String error) {
                Logcat.d(CallApiClient.class, "endCallWithDuration, onError: " + error);
            }
        });
    }

    public void makeOutgoingCall(String callId, String userId, String type) {
        params.clear();
        // The parameter userId is the callee and hides the field, so this.userId is needed here to
        // send the current user as callerId.
        params.put("callerId", this.userId);
        params.put("userId", userId);
        params.put("id", callId);
        params.put("type", type);

        MessengerApiClient apiClient = new MessengerApiClient(context);
        apiClient.postRequest(baseUrl + "calls", params);
        apiClient.setListener(new OnResponseListener() {
            @Override
            public void onSuccess(JSONObject response) {
                Logcat.d(CallApiClient.class, "makeOutgoingCall, onSuccess: " + response);

            }

            @Override
            public void onError(String error) {
                Logcat.d(CallApiClient.class, "makeOutgoingCall, onError: " + error);
            }
        });
    }

    /**
     * PUTs the read mark for one call. After the server accepts it, a message holding the callId
     * is published through MessengerManager on the current user's call/markAsRead topic.
     */
    public void markCallAsRead(final String callId) {
        params.clear();
        params.put("userId", userId);

        MessengerApiClient apiClient = new MessengerApiClient(context);
        apiClient.putRequest(baseUrl + "recentCalls/" + callId + "/markAsRead", params);
        apiClient.setListener(new OnResponseListener() {
            @Override
            public void onSuccess(JSONObject response) {
                JSONObject data = new JSONObject();
                try {
                    data.put("callId", callId);
                    MessengerManager.getInstance(context).publishMessage("users/" + userId + "/call/markAsRead", data);
                } catch (JSONException e) {
                    // A JSONException is only printed; the success log below still runs.
                    e.printStackTrace();
                }
                Logcat.d(CallApiClient.class, "markCallAsRead, onSuccess: " + response);
            }

            @Override
            public void onError(String error) {
                Logcat.d(CallApiClient.class, "markCallAsRead, onError: " + error);
            }
        });
    }
}
