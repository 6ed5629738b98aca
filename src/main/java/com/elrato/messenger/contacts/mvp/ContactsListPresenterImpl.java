/*
 * Keeps a contacts list in step with a REST source and socket pushes. Load methods call
 * CustomerApi and pass results to the ContactListView. As results arrive, each reported user id
 * gets its own channel, recorded in eventTypes, which maps channel names to event tags.
 * onSocketMessage looks up the channel's tag and, depending on it, replaces, adds, removes or
 * re-flags users in the view's items. It then passes presence changes to updateOnlineList, which
 * edits the online sub-list and finishes with refreshListState. The fixed account channels are
 * dispatched only after subscribeAll has entered them; messages on channels not in eventTypes are
 * ignored.
 */
package com.elrato.messenger.contacts.mvp;

import com.elrato.messenger.api.CustomerApi;
import com.elrato.messenger.contacts.view.ContactListView;
import com.elrato.messenger.interfaces.UserIdCallback;
import com.elrato.messenger.interfaces.ItemCallback;
import com.elrato.messenger.interfaces.ListCallback;
import com.elrato.messenger.interfaces.OnTotalCountListener;
import com.elrato.messenger.model.CustomerModel;
import com.elrato.messenger.utils.MessengerDatabaseUtils;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class ContactsListPresenterImpl implements ContactsListPresenter {

    /**
     * Read once when the presenter is constructed. It builds the account channel names and keeps
     * the user out of the online list.
     */
    public String currentUserId = MessengerDatabaseUtils.getInstance().getCurrentUserId();

    public ContactListView view;

    /**
     * Read only by updateBlockState, to decide whether an unlisted user who was just blocked is
     * fetched and added.
     */
    public boolean addBlockedUsers = false;

    /**
     * When false, refreshListState leaves the view's list size untouched.
     */
    public boolean updateCount = true;

    /**
     * Keys are socket topics and values are the tags onSocketMessage switches on. Entries are only
     * ever added; unsubscribeAll leaves the map as it is.
     */
    public Map<String, String> eventTypes;

    public CustomerApi repository;

    public ContactsListPresenterImpl(ContactListView view) {
        this.view = view;
        this.repository = new CustomerApi(view.getContext());

        eventTypes = new ConcurrentHashMap<>();
    }

    @Override
    public void onSocketMessage(String channel, String event) {
        try {
            if (eventTypes.containsKey(channel)) {
                JSONObject paramsObj = null;
                JSONArray paramsArr = null;

                // nextValue reveals the payload's shape, so it is parsed as either an object or an
                // array. Any other value leaves both paramsObj and paramsArr null.
                Object obj = new JSONTokener(event).nextValue();
                if (obj instanceof JSONObject) {
                    paramsObj = new JSONObject(event);
                } else if (obj instanceof JSONArray) {
                    paramsArr = new JSONArray(event);
                }
                switch (eventTypes.get(channel)) {

                    case "users_id":
                        CustomerModel item = new CustomerModel(paramsObj);
                        replaceUser(item);
                        // The flag is true only under the users_offline tag. Here the tag is
                        // users_id, so the user is refreshed or added in the online list and never
                        // removed.
                        updateOnlineList(eventTypes.get(channel).equals("users_offline"), item);
                        break;

                    case "users_online":
                        CustomerModel customer = new CustomerModel(paramsObj);
                        replaceUser(customer);
                        updateOnlineList(eventTypes.get(channel).equals("users_offline"), customer);
                        break;

                    case "users_offline":
                        CustomerModel offUser = new CustomerModel(paramsObj);
                        replaceUser(offUser);
                        // Here the tag equals users_offline, so the user is taken out of the
                        // online list.
                        updateOnlineList(eventTypes.get(channel).equals("users_offline"), offUser);
                        break;

                    case "users_add_friends":
                        // The payload is an array whose first element is the user object. It is
                        // added straight to the view without the relationship-preserving copy done
                        // by replaceUser.
                        JSONObject jsonObject = paramsArr.optJSONObject(0);
                        CustomerModel user = new CustomerModel(jsonObject);
                        view.addContact(user);
                        break;

                    case "users_remove_friends":
                        // The payload is an array whose first element is an id string. A model
                        // built from that id alone is matched against the listed items.
                        String id = paramsArr.getString(0);
                        CustomerModel model = new CustomerModel(id);
                        removeUser(model);
                        break;

                    case "users_block":
                        String blockedUserId = paramsArr.getString(0);
                        // users_block arrives as (blocked=true, byReceiver=false), which sets
                        // blockedBySender; the user is also dropped from the online list.
                        updateBlockState(true, false, blockedUserId);
                        CustomerModel blockedUser = new CustomerModel(blockedUserId);
                        updateOnlineList(true, blockedUser);
                        break;
                    case "self_blocked":
                        String blockerId = paramsArr.getString(0);
                        // byReceiver=true makes updateBlockState set blockedByReceiver instead of
                        // blockedBySender.
                        updateBlockState(true, true, blockerId);
                        CustomerModel blocker = new CustomerModel(blockerId);
                        updateOnlineList(true, blocker);
                        break;

                    case "users_unblock":
                        // Unblock payloads are objects. Passing remove=false puts the user back
                        // online only if updateOnlineList finds them eligible.
                        updateBlockState(false, false, paramsObj.optJSONObject("unblockedUser").optString("id"));
                        CustomerModel unblockedUser = new CustomerModel(paramsObj.optJSONObject("unblockedUser"));
                        updateOnlineList(false, unblockedUser);
                        break;
                    case "self_unblocked":
                        updateBlockState(false, true, paramsObj.optJSONObject("loginUser").optString("id"));
                        CustomerModel unblocker = new CustomerModel(paramsObj.optJSONObject("loginUser"));
                        updateOnlineList(false, unblocker);
                        break;
                }
            }
        } catch (Exception ignored) {
            ignored.printStackTrace();
        }
    }

    @Override
    public void setFlags(boolean updateCount, boolean addBlockedUsers) {
        this.updateCount = updateCount;
        this.addBlockedUsers = addBlockedUsers;
    }

    @Override
    public void loadUsersExcluding(String searchText, List<CustomerModel> excluded, List<CustomerModel> toSearch) {
        repository.searchContacts(searchText, new ListCallback<CustomerModel>() {
            @Override
            public void onSuccess(List<CustomerModel> result) {
                // Drop results already contained in either given list
                if (excluded != null && excluded.size() > 0) {
                    result.removeAll(excluded);
                }
                // If the filtered list is empty, for example result [A,B,C] with excluded [A] and
                // toSearch [B,C], the view gets updateOnlineHeader instead of search results. An
                // error leads to the same call.
                if (result.size() > 0) {
                    if (toSearch != null && toSearch.size() > 0) {
                        result.removeAll(toSearch);
                    }
                    if (result.size() > 0) {
                        view.showSearchResults(searchText, result);
                    } else {
                        view.updateOnlineHeader();
                    }
                } else {
                    view.updateOnlineHeader();
                }
            }

            @Override
            public void onError(String message) {
                view.updateOnlineHeader();
            }
        });
    }

    private void subscribeUser(String userId) {
        // The map entry is written before subscribing, so a message that arrives right after the
        // subscription is recognised. A repeated id overwrites the same entry.
        eventTypes.put("users/" + userId, "users_id");
        view.getSocket().subscribeTopic("users/" + userId);
    }

    /**
     * Called from updateBlockState for blocked users who are not listed. Only a non-null result is
     * added, and errors are dropped.
     */
    public void loadUser(String userId) {
        repository.getCustomer(userId, new ItemCallback<CustomerModel>() {
            @Override
            public void onSuccess(CustomerModel customer) {
                if (customer != null) {
                    view.addBlockedContact(customer);
                }
            }

            @Override
            public void onError(Throwable throwable) {

            }
        });
    }

    @Override
    public void loadContacts(boolean isFriends, int page) {
        // Every user id reported through the UserIdCallback gets its own channel subscription.
        repository.loadCustomers(isFriends, page, new ListCallback<CustomerModel>() {
            @Override
            public void onSuccess(List<CustomerModel> result) {
                // An empty page here shows the no-contacts state, while loadMoreContacts reports
                // an empty page as the end of the list.
                if (result.size() > 0) {
                    view.showContacts(result);
                } else {
                    view.showNoContacts();
                }
            }

            @Override
            public void onError(String message) {
                view.showLoadError(message);
            }
        }, new UserIdCallback() {
            @Override
            public void onUserId(String itemId) {
                subscribeUser(itemId);
            }
        });
    }

    @Override
    public void updateOnlineList(boolean remove, CustomerModel user) {
        // The position is found through CustomerModel equality, so a fresh copy from a push
        // matches the listed one.
        int index = view.getOnlineContacts().indexOf(user);
        // A user counts as eligible only for an add or update push when online, not the current
        // user, unblocked in both directions and a friend.
        boolean eligible = !remove &&
                user.isOnline() &&
                !user.getId().equals(currentUserId) &&
                !user.isBlockedBySender() && !user.isBlockedByReceiver() &&
                user.isFriend();
        // With remove false and the user not eligible, nothing changes, even if the user is
        // listed. For example, an online push for a listed user who has stopped being a friend
        // leaves that entry in place.
        if (remove) {
            if (index >= 0) {
                view.getOnlineContacts().remove(index);
            }
        } else {
            if (eligible) {
                if (index >= 0) {
                    view.getOnlineContacts().set(index, user);
                } else {
                    if (!user.getId().equals(currentUserId)) {
                        // New online users go to the front, so the most recent arrival is shown
                        // first.
                        view.getOnlineContacts().add(0, user);
                    }
                }
            }
        }
        refreshListState();
    }

    @Override
    public void refreshListState() {
        // While the online section is shown, header position 0 means element 0 of the contact
        // items is the online list itself.
        if (view.getOnlineContacts().size() == 0 && view.getOnlineHeaderPosition() == 0) {
            // For example, with 5 items including the online list, it is removed, leaving 4, and
            // the list size becomes 4.
            view.getContactItems().remove(view.getOnlineContacts());
            view.setOnlineHeaderPosition(-1);
            if (updateCount) {
                view.setListSize(view.getContactItems().size());
            }
            view.notifyContactsChanged();

        } else {
            if (view.getOnlineHeaderPosition() == -1) {
                view.updateOnlineHeader();
            } else {
                if (!view.getContactItems().isEmpty()) {
                    view.getContactItems().set(0, view.getOnlineContacts());
                }
            }
            if (updateCount) {
                // The minus one leaves out the online-section entry, so 6 contact items give a
                // list size of 5.
                view.setListSize(view.getContactItems().size() - 1);
            }
            view.setOnlineHeaderPosition(0);
        }
        // This applies after either branch: an empty list always ends with setOnlineHeaderPosition(-1),
        // even when the else branch set 0.
        if (view.getOnlineContacts().size() == 0) {
            view.setOnlineHeaderPosition(-1);
        }
        // Row 0 is always refreshed at the end, with a null payload.
        view.notifyContactChanged(0, null);
    }

    @Override
    public void loadBlockedCount() {
        // The count listener has no error path, so the blocked count changes only when a total
        // arrives.
        repository.countBlocks(new OnTotalCountListener() {
            @Override
            public void onTotalCount(int count) {
                view.setBlockedCount(count);
            }
        });
    }

    @Override
    public void loadMoreContacts(boolean isFriends, int page) {
        // Appends a later page. Errors go to showPageError, so the first-page error state is not
        // used for paging failures.
        repository.loadCustomers(isFriends, page, new ListCallback<CustomerModel>() {
                    @Override
                    public void onSuccess(List<CustomerModel> result) {
                        if (result.size() > 0) {
                            view.appendContacts(result);
                        } else {
                            view.showNoMoreContacts();
                        }
                    }

                    @Override
                    public void onError(String message) {
                        view.showPageError(message);
                    }
                },
                new UserIdCallback() {
                    @Override
                    public void onUserId(String itemId) {
                        subscribeUser(itemId);
                    }
                });
    }

    @Override
    public void loadOnlineContacts() {
        repository.loadOnlineFriends(new ListCallback<CustomerModel>() {
            @Override
            public void onSuccess(List<CustomerModel> result) {
                if (result.size() > 0) {
                    view.showOnlineContacts(result);
                } else {
                    // An empty result clears the online section instead of leaving stale entries.
                    view.clearOnlineContacts();
                }
            }

            @Override
            public void onError(String message) {
                view.onOnlineContactsError(message);
            }
        }, new UserIdCallback() {
            @Override
            public void onUserId(String itemId) {
                subscribeUser(itemId);
            }
        });
    }

    @Override
    public void loadContactCount() {
        repository.countFriends(new OnTotalCountListener() {
            @Override
            public void onTotalCount(int count) {
                view.setContactCount(count);
            }
        });
    }

    /**
     * Only replaces a copy that is already listed. Users who are not listed are never added here.
     * Presence payloads are the same for every viewer, so how the two users stand to each other
     * (friend, blocks) is kept from the listed copy.
     */
    private void replaceUser(CustomerModel user) {
        try {
            int index = view.getItems().indexOf(user);
            if (index >= 0) {
                // The cast assumes the element at that index is a CustomerModel; any failure is
                // caught below.
                CustomerModel listed = (CustomerModel) view.getItems().get(index);
                user.setFriend(listed.isFriend());
                user.setBlockedBySender(listed.isBlockedBySender());
                user.setBlockedByReceiver(listed.isBlockedByReceiver());
                view.getItems().set(index, user);
                view.notifyContactChanged(index, user);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void removeUser(CustomerModel model) {
        int index = view.getItems().indexOf(model);
        if (index >= 0) {
            view.getItems().remove(index);
            view.notifyContactRemoved(index, model);
        }
    }

    private void updateBlockState(boolean blocked, boolean byReceiver, String userId) {
        try {
            // The lookup uses a model built from the id alone, which depends on CustomerModel
            // equality matching on that id.
            int index = view.getItems().indexOf(new CustomerModel(userId));
            if (index >= 0) {
                CustomerModel model = (CustomerModel) view.getItems().get(index);
                // The byReceiver flag picks which side of the block changes. For example, (false,
                // true, id) from self_unblocked clears blockedByReceiver.
                if (byReceiver) {
                    model.setBlockedByReceiver(blocked);
                } else {
                    model.setBlockedBySender(blocked);
                }
                // The same object is stored back so the view is notified at its index.
                view.getItems().set(index, model);
                view.notifyBlockStateChanged(index, model);
            } else {
                // Unlisted users are fetched and added only when addBlockedUsers is set and this is
                // a block by the sender.
                if (addBlockedUsers && blocked && !byReceiver) {
                    loadUser(userId);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void subscribeAll() {
        // All eight fixed topics are entered before the loop. The loop therefore subscribes them
        // along with any per-user topics subscribeUser has already recorded.
        eventTypes.put("users/" + currentUserId + "/add-friends", "users_add_friends");
        eventTypes.put("users/" + currentUserId + "/remove-friends", "users_remove_friends");
        eventTypes.put("users/" + currentUserId + "/block", "users_block");
        eventTypes.put("users/" + currentUserId + "/unblock", "users_unblock");
        eventTypes.put("users/" + currentUserId + "/blocked", "self_blocked");
        eventTypes.put("users/" + currentUserId + "/unblocked", "self_unblocked");
        eventTypes.put("users/online", "users_online");
        eventTypes.put("users/offline", "users_offline");

        for (Map.Entry<String, String> entry : eventTypes.entrySet()) {
            view.getSocket().subscribeTopic(entry.getKey());
        }
    }

    @Override
    public void unsubscribeAll() {
        // Every recorded topic is unsubscribed but kept in the map, so a later subscribeAll
        // subscribes the per-user topics again too.
        for (Map.Entry<String, String> entry : eventTypes.entrySet()) {
            view.getSocket().unsubscribeTopic(entry.getKey());
        }
    }
}
