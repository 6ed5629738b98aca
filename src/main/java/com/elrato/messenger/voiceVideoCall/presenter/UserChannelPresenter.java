/*
 * Drives the screen for one call thread, the one returned by view.getCurrentCall(). loadCalls
 * builds that thread's call log list from JSON stored on the thread, and messenger topics keep the
 * screen live. subscribe puts topic-to-action pairs into topicActions, including one users/<id>
 * topic for the thread's customer, then subscribes each key; onMessage dispatches on the mapped
 * action. Realtime updates either prepend new call logs, replace the shown customer, or switch the
 * call controls when block state changes for that customer.
 */
package com.elrato.messenger.voiceVideoCall.presenter;

import com.elrato.messenger.model.CustomerModel;
import com.elrato.messenger.utils.MessengerDatabaseUtils;
import com.elrato.messenger.voiceVideoCall.api.CallApiClient;
import com.elrato.messenger.voiceVideoCall.calls.CallLog;
import com.elrato.messenger.voiceVideoCall.views.CallScreenView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class UserChannelPresenter implements UserChannelContract {
    private CallApiClient api;
    private CallScreenView view;


    /**
     * Captured at construction, before subscribe builds topic names from it.
     */
    private String currentUserId = MessengerDatabaseUtils.getInstance().getCurrentUserId();

    private Map<String, String> topicActions;

    public UserChannelPresenter(CallScreenView view) {
        this.view = view;
        topicActions = new ConcurrentHashMap<>();
        api = new CallApiClient(view.getContext());
    }

    @Override
    public void subscribe() {
        topicActions.put("users/" + currentUserId + "/call/update", "call_update");
        topicActions.put("users/" + currentUserId + "/block", "users_block");
        topicActions.put("users/" + currentUserId + "/unblock", "users_unblock");
        topicActions.put("users/" + currentUserId + "/blocked", "self_blocked");
        topicActions.put("users/" + currentUserId + "/unblocked", "self_unblocked");
        topicActions.put("users/online", "users_online");
        topicActions.put("users/offline", "users_offline");
        // getCurrentCall() and its customer must be set before subscribe; a null there throws out
        // of this method.
        topicActions.put("users/" + view.getCurrentCall().getCustomer().getId(), "users_id");
        for (Map.Entry<String, String> entry : topicActions.entrySet()) {
            view.getMessengerManager().subscribeTopic(entry.getKey());
        }
    }

    @Override
    public void unsubscribe() {
        // Unsubscribes exactly the keys that subscribe added, since nothing else in this class
        // writes to the map.
        for (Map.Entry<String, String> entry : topicActions.entrySet()) {
            view.getMessengerManager().unsubscribeTopic(entry.getKey());
        }
    }

    @Override
    public void onMessage(String topic, String message) {
        try {
            if (topicActions.containsKey(topic)) {
                // Detects the payload shape first, so only the matching one of jsonObj or
                // jsonArray is non-null.
                Object jsonObject = new JSONTokener(message).nextValue();
                JSONObject jsonObj = null;
                JSONArray jsonArray = null;
                if (jsonObject instanceof JSONObject) {
                    jsonObj = new JSONObject(message);
                } else if (jsonObject instanceof JSONArray) {
                    jsonArray = new JSONArray(message);
                }
                switch (topicActions.get(topic)) {
                    case "call_update":
                        // Each call_update becomes a CallLog, which is inserted at the top only if
                        // the list holds no equal one; repeated updates for the same log therefore
                        // add a single row.
                        CallLog item = new CallLog(true, jsonObj);
                        if (!view.getItems().contains(item)) {
                            view.getItems().add(0, item);
                            view.hideNoCalls();
                        }
                        break;
                    case "users_id":
                    case "users_online":
                    case "users_offline":
                        // Customer updates for any user arrive on the presence topics; only one
                        // whose id matches the current thread's customer replaces the shown
                        // customer.
                        CustomerModel customer = new CustomerModel(jsonObj);
                        if (customer.getId().equals(view.getCurrentCall().getCustomer().getId())) {
                            view.setCustomer(customer);
                        }
                        break;
                    case "users_block":
                        // Ids come from the same places as in the recent-calls presenter: the
                        // array's first element, unblockedUser.id or loginUser.id.
                        updateBlockState(true, false, jsonArray.optString(0));
                        break;
                    case "users_unblock":
                        updateBlockState(false, false, jsonObj.optJSONObject("unblockedUser").optString("id"));
                        break;
                    case "self_blocked":
                        updateBlockState(true, true, jsonArray.optString(0));
                        break;
                    case "self_unblocked":
                        updateBlockState(false, true, jsonObj.optJSONObject("loginUser").optString("id"));
                        break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only the current thread's customer matters here, and setCallControls receives self first,
     * then blocked.
     */
    private void updateBlockState(boolean blocked, boolean self, String id) {
        try {
            if (id.equals(view.getCurrentCall().getCustomer().getId())) {
                view.setCallControls(self, blocked);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void loadCalls() {
        try {
            List<CallLog> calls = new ArrayList<>();
            // Each check guards the next one: no current call, a null calls string or an empty
            // string all fall through to the empty state.
            if (view.getCurrentCall() != null && view.getCurrentCall().getCallsJson() != null && view.getCurrentCall().getCallsJson().length() > 0) {
                JSONArray callsJson = new JSONArray(view.getCurrentCall().getCallsJson());
                // Opening a thread with missed calls marks it read on the server, and this happens
                // before the logs are parsed.
                if (view.getCurrentCall().getMissedCount() != 0) {
                    api.markCallAsRead(view.getCurrentCall().getThreadId());
                }

                if (callsJson.length() > 0) {
                    for (int i = 0; i < callsJson.length(); i++) {
                        // optJSONObject returns null for an element that is not an object, and
                        // that null is passed on to CallLog.
                        JSONObject call = callsJson.optJSONObject(i);
                        calls.add(new CallLog(call));
                    }
                }
            }

            // With no calls the empty view is shown; a later call_update that adds a log hides
            // it.
            if (calls.size() > 0) {
                view.setCalls(calls);
            } else {
                view.showNoCalls();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void loadPage(int page) {

    }
}
