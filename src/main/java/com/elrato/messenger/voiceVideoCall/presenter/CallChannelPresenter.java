/*
 * Drives the recent-calls list: it fetches pages of call threads through CallApiClient, pushes
 * them into RecentCallsView, and keeps rows current from messenger topics. subscribe fills
 * topicActions with topic-to-action pairs for the signed-in user and subscribes every key.
 * onMessage looks an incoming topic up in that map and dispatches on the action name. Loading
 * callbacks add a per-user topic for each user id the API reports, so the map grows after
 * subscribe and unsubscribe later drops those topics too. deleteCall removes a row only after the
 * server confirms, and release marks all calls read.
 */
package com.elrato.messenger.voiceVideoCall.presenter;

import android.app.ProgressDialog;

import com.elrato.messenger.R;
import com.elrato.messenger.interfaces.UserIdCallback;
import com.elrato.messenger.interfaces.ListCallback;
import com.elrato.messenger.interfaces.OnResponseListener;
import com.elrato.messenger.model.CustomerModel;
import com.elrato.messenger.utils.MessengerDatabaseUtils;
import com.elrato.messenger.voiceVideoCall.api.CallApiClient;
import com.elrato.messenger.voiceVideoCall.calls.CallThread;
import com.elrato.messenger.voiceVideoCall.views.RecentCallsView;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class CallChannelPresenter implements CallChannelContract {

    private RecentCallsView view;
    private CallApiClient api;

    /**
     * Created on the first deleteCall and reused for every later one.
     */
    private ProgressDialog progressDialog;

    /**
     * Read once when the presenter is constructed; every topic name built in subscribe uses this
     * value.
     */
    private String currentUserId = MessengerDatabaseUtils.getInstance().getCurrentUserId();

    /**
     * Maps each subscribed topic to an action name that onMessage switches on; the concurrent
     * map's iterators tolerate entries added during iteration without
     * ConcurrentModificationException.
     */
    private Map<String, String> topicActions;

    public CallChannelPresenter(RecentCallsView view) {
        this.view = view;
        topicActions = new ConcurrentHashMap<>();
        api = new CallApiClient(view.getContext());
    }

    @Override
    public void subscribe() {
        // Keys are full topic names, and the six per-user ones embed currentUserId; for example,
        // an id of 42 gives users/42/call/update.
        topicActions.put("users/" + currentUserId + "/call/markAsRead", "call_marked_as_read");
        topicActions.put("users/" + currentUserId + "/call/update", "call_update");
        topicActions.put("users/" + currentUserId + "/block", "users_block");
        topicActions.put("users/" + currentUserId + "/unblock", "users_unblock");
        topicActions.put("users/" + currentUserId + "/blocked", "self_blocked");
        topicActions.put("users/" + currentUserId + "/unblocked", "self_unblocked");
        topicActions.put("users/online", "users_online");
        topicActions.put("users/offline", "users_offline");
        // Subscribes every key present at this moment, including any users/<id> topics a finished
        // load has already added.
        for (Map.Entry<String, String> entry : topicActions.entrySet()) {
            view.getMessengerManager().subscribeTopic(entry.getKey());
        }
    }

    @Override
    public void unsubscribe() {
        // Iterates the same map, so per-user topics added by load callbacks are unsubscribed too;
        // entries are kept, so a later subscribe re-registers the same keys.
        for (Map.Entry<String, String> entry : topicActions.entrySet()) {
            view.getMessengerManager().unsubscribeTopic(entry.getKey());
        }
    }

    @Override
    public void onMessage(String topic, String message) {
        try {
            // Messages on topics that are not in the map are ignored.
            if (topicActions.containsKey(topic)) {
                // Peeks at the first JSON value to learn whether the payload is an object or an
                // array, then parses it again into the matching type; the other variable stays
                // null.
                Object jsonObject = new JSONTokener(message).nextValue();
                JSONObject jsonObj = null;
                JSONArray jsonArray = null;
                if (jsonObject instanceof JSONObject) {
                    jsonObj = new JSONObject(message);
                } else if (jsonObject instanceof JSONArray) {
                    jsonArray = new JSONArray(message);
                }

                // The users_block and self_blocked actions read the first element of an array
                // payload, and every other action reads an object. Any exception from a branch is
                // caught below and printed, and the list is left unchanged.
                switch (topicActions.get(topic)) {
                    case "call_update":
                        // A probe CallThread is matched against the list with indexOf, so finding
                        // the row depends on CallThread equality. A known thread is updated in
                        // place from the payload and handed to addCall; an unknown one triggers a
                        // full reload.
                        CallThread item = new CallThread(jsonObj.optString("callId"), jsonObj.optString("userId"));
                        int itemIndex = view.getItems().indexOf(item);
                        if (itemIndex >= 0) {
                            item = (CallThread) view.getItems().get(itemIndex);
                            item.applyRealTimeCall(jsonObj);
                            view.addCall(item);
                        } else {
                            view.reloadCalls();
                        }
                        break;
                    case "call_marked_as_read":
                        // The probe carries only the call id; the matching row's missed count is
                        // reset to 0 and the row is redrawn at its index.
                        item = new CallThread(jsonObj.optString("callId"), null);
                        itemIndex = view.getItems().indexOf(item);
                        if (itemIndex >= 0) {
                            item = (CallThread) view.getItems().get(itemIndex);
                            item.setMissedCount(0);
                            view.updateCall(itemIndex, item);
                        }

                        break;
                    case "users_online":
                    case "users_offline":
                    case "users_id":
                        // Presence and per-user payloads are a customer object. The probe uses an
                        // empty call id plus the customer's id, and a matching row gets the new
                        // customer model.
                        CustomerModel customerModel = new CustomerModel(jsonObj);
                        item = new CallThread("", customerModel.getId());
                        itemIndex = view.getItems().indexOf(item);
                        if (itemIndex >= 0) {
                            item = (CallThread) view.getItems().get(itemIndex);
                            item.setCustomer(customerModel);
                            view.updateCall(itemIndex, item);
                        }
                        break;
                    case "users_block":
                        // The blocked user's id is the array's first element; unblock payloads
                        // carry it under unblockedUser.id and self-unblock payloads under
                        // loginUser.id.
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
     * Finds the row for a user id the same way presence updates do and applies the flags to it;
     * nothing happens if no row matches. blocked separates block from unblock, and self is true
     * for the /blocked and /unblocked topics.
     */
    private void updateBlockState(boolean blocked, boolean self, String id) {
        try {

            CallThread item = new CallThread("", id);
            int itemIndex = view.getItems().indexOf(item);
            if (itemIndex >= 0) {
                item = (CallThread) view.getItems().get(itemIndex);
                item.applyCallUpdate(blocked, self);
                view.updateCall(itemIndex, item);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void loadCalls() {
        // Page 0 replaces the whole list; a null or empty result shows the empty state instead.
        api.loadRecentCalls(0, new ListCallback<CallThread>() {
            @Override
            public void onSuccess(List<CallThread> list) {
                if (list != null && list.size() > 0) {
                    view.setCalls(list);
                } else {
                    view.showNoCalls();
                }
            }

            @Override
            public void onError(String error) {
                view.showError(error);
            }
        }, new UserIdCallback() {
            @Override
            public void onUserId(String userId) {
                // Each user id the API reports gets its own users/<id> topic, mapped to users_id
                // so that onMessage treats it like a presence update. Putting an existing key
                // again still leaves one entry.
                topicActions.put("users/" + userId, "users_id");
                view.getMessengerManager().subscribeTopic("users/" + userId);
            }
        });
    }

    @Override
    public void loadPage(int page) {
        // Later pages append to the list. An empty page ends paging, and errors go to the
        // page-specific error view.
        api.loadRecentCalls(page, new ListCallback<CallThread>() {
            @Override
            public void onSuccess(List<CallThread> list) {
                if (list != null && list.size() > 0) {
                    view.addCalls(list);
                } else {
                    view.stopPaging();
                }
            }

            @Override
            public void onError(String error) {
                view.showPageError(error);
            }
        }, new UserIdCallback() {
            @Override
            public void onUserId(String userId) {
                topicActions.put("users/" + userId, "users_id");
                view.getMessengerManager().subscribeTopic("users/" + userId);
            }
        });
    }

    @Override
    public void deleteCall(final int index, String callLogId) {
        // Built lazily with the view's context and made non-cancelable, so the dialog stays up
        // until the request answers.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(view.getContext());
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setMessage(view.getContext().getResources().getString(R.string.pm_delete_call_log_message) + "...");
        }

        progressDialog.show();
        api.deleteRecentCall(callLogId, new OnResponseListener() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                // The captured index is removed only after the server confirms; on error the
                // dialog closes and the list is left as it is.
                view.getItems().remove(index);
                view.notifyCallsChanged();
            }

            @Override
            public void onError(String error) {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        });
    }

    @Override
    public void release() {
        // Marks every call as read on the server; topic subscriptions are handled separately by
        // unsubscribe.
        api.markAllCallsAsRead();
    }
}
