/*
 * Wraps the customer endpoints: friend lists, online friends, block lists, contact search, counts
 * of friends, blocks and unread messages, single customer lookups and block status. Friend
 * listing, online friends and contact search share requestFriends, which sorts by displayName and
 * pages by 50; block lists use their own request with the same page size. Lists, friend counts and
 * block counts are requested under the currentUserId captured at construction, while unread
 * counts, customer lookups and block status take ids as arguments. Count requests and the
 * online-friends request retry failures against public per-instance counters that nothing here
 * resets.
 */
package com.elrato.messenger.api;

import android.content.Context;
import android.net.Uri;

import com.elrato.messenger.interfaces.UserIdCallback;
import com.elrato.messenger.interfaces.ItemCallback;
import com.elrato.messenger.interfaces.ListCallback;
import com.elrato.messenger.interfaces.OnResponseListener;
import com.elrato.messenger.interfaces.OnTotalCountListener;
import com.elrato.messenger.model.CustomerModel;
import com.elrato.messenger.utils.MessengerApiClient;
import com.elrato.messenger.utils.MessengerDatabaseUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CustomerApi {

    /**
     * Read once in the constructor; loadBlockList, requestFriends, countFriends and countBlocks
     * build their URLs from currentUserId.
     */
    public String apiUrl, currentUserId;
    public Context context;

    public CustomerApi(Context context) {
        this.context = context;

        currentUserId = MessengerDatabaseUtils.getInstance().getCurrentUserId();
        apiUrl = MessengerDatabaseUtils.getApiDefaultUrl();
    }

    /**
     * Pages of 50 friends: page 2 sends skip 100 with limit 50, ordered by displayName ascending.
     */
    public void loadFriends(int page, ListCallback<CustomerModel> callback,
            UserIdCallback userIdCallback) {
        requestFriends(page, false, null, null, callback, userIdCallback);
    }

    /**
     * Sends where {isOnline: true} with skipBlocked and limit 50 but no skip, so at most 50 online
     * friends come back. This is the only friend-list path whose failures are retried.
     */
    public void loadOnlineFriends(ListCallback<CustomerModel> callback,
            UserIdCallback userIdCallback) {
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("isOnline", true);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        requestFriends(0, true, null, jsonObject, callback, userIdCallback);
    }

    /**
     * Same paging arithmetic as the friend list (page 1 gives skip 50), but against the block-list
     * endpoint and with no ordering clause.
     */
    public void loadBlockList(int page, final ListCallback<CustomerModel> callback) {
        JSONObject filterObj = new JSONObject();

        try {
            filterObj.put("limit", 50);
            filterObj.put("skip", page * 50);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        final List<CustomerModel> customers = new ArrayList<>();

        MessengerApiClient apiClient = new MessengerApiClient(context);
        apiClient.get(apiUrl + "customers/" + currentUserId + "/block-list?filter=" + filterObj,
                new OnResponseListener() {

                    @Override
                    public void onSuccess(JSONObject response) {

                        // Without a "response" key the callback still gets an empty list; the
                        // success path calls callback without the null check the error path has,
                        // so callback must be non-null.
                        if (response != null && response.has("response")) {
                            JSONArray jsonArray = response.optJSONArray("response");

                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject jsonObject = jsonArray.optJSONObject(i);
                                CustomerModel customer = new CustomerModel(jsonObject);
                                customers.add(customer);
                            }
                        }
                        callback.onSuccess(customers);
                    }

                    @Override
                    public void onError(String errorMessage) {
                        if (callback != null) {
                            callback.onError(errorMessage);
                        }
                    }
                });
    }

    /**
     * filterObject chooses between two filter shapes. With it, the where clause is filterObject
     * and page is ignored, and filter adds skipBlocked plus limit 50; without it, only limit 50
     * and skip page*50 are sent. The displayName ASC order is always added.
     */
    private void requestFriends(int page, final boolean filter, String tag,
            JSONObject filterObject,
            final ListCallback<CustomerModel> callback, final UserIdCallback userIdCallback) {
        JSONObject filterObj = new JSONObject();

        try {
            if (filterObject != null) {
                if (filter) {
                    filterObj.put("skipBlocked", true);
                    filterObj.put("limit", 50);
                }
                filterObj.put("where", filterObject);

            } else {
                filterObj.put("limit", 50);
                filterObj.put("skip", page * 50);
            }

            filterObj.put("order", "displayName ASC");

        } catch (JSONException e) {
            e.printStackTrace();
        }
        final List<CustomerModel> customers = new ArrayList<>();

        MessengerApiClient apiClient = new MessengerApiClient(context);
        // The filter is URL-encoded; tag goes to getWithTag and is null except for contact
        // searches.
        apiClient.getWithTag(apiUrl + "customers/" + currentUserId + "/friend-list?filter="
                        + Uri.encode(filterObj.toString()), tag,
                new OnResponseListener() {

                    @Override
                    public void onSuccess(JSONObject response) {

                        // If the response lacks "response", neither callback method is called.
                        if (response != null && response.has("response")) {

                            JSONArray jsonArray = response.optJSONArray("response");
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject jsonObject = jsonArray.optJSONObject(i);
                                CustomerModel customer = new CustomerModel(jsonObject);
                                customers.add(customer);

                                // userIdCallback receives the id of every customer in the response.
                                if (userIdCallback != null) {
                                    userIdCallback.onUserId(customer.getId());
                                }
                            }
                            // userIdCallback has already received every id by the time the list is
                            // delivered.
                            if (callback != null) {
                                callback.onSuccess(customers);
                            }
                        }
                    }

                    @Override
                    public void onError(String errorMessage) {
                        // Only filtered online-friend requests retry, up to three times in total
                        // on this instance via friendListRetry. The retry drops the tag, and the
                        // callback hears of the error only once the retries are spent; contact
                        // searches pass filter false, so they fail at once.
                        if (filter && friendListRetry < 3) {
                            requestFriends(page, filter, null, filterObject, callback, userIdCallback);
                            friendListRetry++;

                        } else if (callback != null) {
                            callback.onError(errorMessage);
                        }
                    }
                });
    }

    /**
     * Shared by all countFriends calls on this instance and never reset here.
     */
    public int friendsCountRetry = 0;

    public void countFriends(final OnTotalCountListener listener) {

        MessengerApiClient apiClient = new MessengerApiClient(context);
        apiClient.get(apiUrl + "customers/" + currentUserId + "/friends/count",
                new OnResponseListener() {

                    @Override
                    public void onSuccess(JSONObject response) {
                        // optInt yields 0 when count is missing; the response is used without a
                        // null check.
                        listener.onTotalCount(response.optInt("count"));
                    }

                    @Override
                    public void onError(String errorMessage) {
                        // After three retries the listener is never told of the failure.
                        if (friendsCountRetry < 3) {
                            countFriends(listener);
                            friendsCountRetry++;
                        }
                    }
                });
    }

    /**
     * Plays the same role for countBlocks that friendsCountRetry plays for countFriends.
     */
    public int blockCountRetry = 0;

    public void countBlocks(final OnTotalCountListener listener) {
        MessengerApiClient apiClient = new MessengerApiClient(context);
        apiClient.get(apiUrl + "customers/" + currentUserId + "/blocks/count",
                new OnResponseListener() {

                    @Override
                    public void onSuccess(JSONObject response) {
                        listener.onTotalCount(response.optInt("count"));
                    }

                    @Override
                    public void onError(String errorMessage) {
                        // Same rule as countFriends: three retries per instance, then failures are
                        // dropped.
                        if (blockCountRetry < 3) {
                            countBlocks(listener);
                            blockCountRetry++;
                        }
                    }
                });
    }

    /**
     * Read and advanced only by the error path of requestFriends.
     */
    public int friendListRetry = 0;
    /**
     * Counts countUnreadMessages retries across every userId on this instance.
     */
    public int unreadCountRetry = 0;

    /**
     * Counts unread messages for the given userId rather than currentUserId, limited to chats
     * where the member entry is not deleted; a null response calls nothing.
     */
    public void countUnreadMessages(final String userId, final OnTotalCountListener listener) {
        JSONObject filterObj = new JSONObject();
        JSONObject whereObj = new JSONObject();

        try {
            whereObj.put("_membersList.isDeleted", false);
            filterObj.put("where", whereObj);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        MessengerApiClient apiClient = new MessengerApiClient(context);
        apiClient.get(
                apiUrl + "customers/" + userId + "/unread-messages/count?filter=" + filterObj,
                new OnResponseListener() {

                    @Override
                    public void onSuccess(JSONObject response) {
                        if (response != null) {
                            listener.onTotalCount(response.optInt("count"));
                        }
                    }

                    @Override
                    public void onError(String errorMessage) {
                        // Retries reuse the same userId and listener; after three retries,
                        // failures are dropped.
                        if (unreadCountRetry < 3) {
                            countUnreadMessages(userId, listener);
                            unreadCountRetry++;
                        }
                    }
                });
    }

    /**
     * Filters friends by a displayName starting with filterText, case-insensitively ("jo" gives
     * "jo.*"). filter is false, so no limit or skipBlocked is sent, and the tag carries the search
     * text.
     */
    public void searchContacts(String filterText, final ListCallback<CustomerModel> callback) {
        JSONObject conditionObj = new JSONObject();
        JSONObject whereObj = new JSONObject();

        try {
            conditionObj.put("like", filterText + ".*");
            conditionObj.put("options", "i");
            whereObj.put("displayName", conditionObj);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        requestFriends(0, false, "contact_search" + filterText, whereObj, callback, null);
    }

    /**
     * Wraps the whole response in a CustomerModel; errors reach the callback as a Throwable
     * carrying the message, with no retry.
     */
    public void getCustomer(final String customerId, final ItemCallback<CustomerModel> callback) {
        MessengerApiClient apiClient = new MessengerApiClient(context);
        apiClient.get(apiUrl + "customers/" + customerId,
                new OnResponseListener() {

                    @Override
                    public void onSuccess(JSONObject response) {
                        if (callback != null) {
                            callback.onSuccess(new CustomerModel(response));
                        }
                    }

                    @Override
                    public void onError(String errorMessage) {
                        if (callback != null) {
                            callback.onError(new Throwable(errorMessage));
                        }
                    }
                });
    }

    /**
     * Passes the raw response on only when both the response and callback are non-null.
     */
    public void getBlockStatus(final String customerId, final String recipientId,
            final OnResponseListener callback) {
        MessengerApiClient apiClient = new MessengerApiClient(context);
        apiClient.get(apiUrl + "customers/" + customerId + "/recipient/" + recipientId
                        + "/block-status",
                new OnResponseListener() {

                    @Override
                    public void onSuccess(JSONObject response) {

                        if (response != null && callback != null) {
                            callback.onSuccess(response);
                        }
                    }

                    @Override
                    public void onError(String errorMessage) {
                        // Errors are ignored here.
                    }
                });
    }

    /**
     * The block-list path ignores userIdCallback.
     */
    public void loadCustomers(boolean isFriends, int page,
            ListCallback<CustomerModel> callback, UserIdCallback userIdCallback) {
        // isFriends picks friend paging or block-list paging; both use 50 per page.
        if (isFriends) {
            loadFriends(page, callback, userIdCallback);
        } else {
            loadBlockList(page, callback);
        }
    }

    /**
     * Same request as loadFriends, without per-customer id reporting.
     */
    public void loadFriendsPage(int page, ListCallback<CustomerModel> callback) {
        requestFriends(page, false, null, null, callback, null);
    }
}
