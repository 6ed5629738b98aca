/*
 * Shows a contact list in a RecyclerView and keeps it in step with a presenter, a socket manager
 * and a local cache. onCreateView reads the page type from the arguments, builds four adapters,
 * and asks the presenter for counts and the first page. The presenter answers through the
 * ContactListView callbacks, which change the static item lists and refresh the matching adapter
 * on the UI thread. Paging comes from the scroll listener and from loadMoreIfNeeded, with a string
 * footer row at the end of the list while a page is pending. Search switches the RecyclerView to
 * its own adapter and fills it from a per-query cache, a server request or a local filter.
 */
package com.elrato.messenger.contacts;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.facebook.shimmer.ShimmerFrameLayout;
import com.elrato.messenger.MessengerManager;
import com.elrato.messenger.adapter.RecyclerViewAdapter;
import com.elrato.messenger.cache.CacheCallback;
import com.elrato.messenger.cache.CacheManager;
import com.elrato.messenger.cache.Result;
import com.elrato.messenger.contacts.mvp.ContactsListPresenter;
import com.elrato.messenger.contacts.mvp.ContactsListPresenterImpl;
import com.elrato.messenger.contacts.view.ContactListView;
import com.elrato.messenger.conversation.ConversationUtils;
import com.elrato.messenger.interfaces.ConnectionListener;
import com.elrato.messenger.interfaces.MessageListener;
import com.elrato.messenger.interfaces.ContactSelectionListener;
import com.elrato.messenger.interfaces.ItemClickListener;
import com.elrato.messenger.interfaces.OnLoadMoreListener;
import com.elrato.messenger.interfaces.RetryListener;
import com.elrato.messenger.model.CustomerModel;
import com.elrato.messenger.ui.SpaceItemDecoration;
import com.elrato.messenger.ui.WrapContentLinearLayoutManager;
import com.elrato.messenger.utils.CommonUtils;
import com.elrato.messenger.utils.Logcat;
import com.elrato.messenger.utils.MessengerDatabaseUtils;
import com.elrato.messenger.utils.SearchHistoryUtils;
import com.garlavia.mobiapp.R;
import com.elrato.messenger.R2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Screen for one of three lists, chosen from the arguments: the main contact list, the blocked
 * contacts, or the contact picker for a new group. The item lists and the online contacts are static, so
 * every instance shares them and they outlive a recreated view.
 */
public class ContactsListFragment extends Fragment implements ContactListView, MessageListener, ConnectionListener {

    /**
     * These bound views are null until ButterKnife.bind runs in onCreateView, so no code that
     * touches them may run before that call.
     */
    @BindView(R2.id.recycler_view)
    public RecyclerView mRecyclerView;

    @BindView(R2.id.swipe_refresh_layout)
    public SwipeRefreshLayout swipeRefreshLayout;

    @BindView(R2.id.error_message)
    public TextView tvErrorMessage;

    @BindView(R2.id.retry)
    public TextView tvRetry;

    @BindView(R2.id.error_icon)
    public ImageView ivError;

    @BindView(R2.id.message_layout)
    public View errorView;

    @BindView(R.id.shimmer_view_container)
    public ShimmerFrameLayout shimmerMainContainer;

    @BindView(R2.id.shimmer_online_view_container)
    public ShimmerFrameLayout shimmerOnlineContainer;

    @BindView(R.id.shimmer_top_container)
    public ShimmerFrameLayout shimmerTopContainer;

    @BindView(R.id.shimmer_header_container)
    public ShimmerFrameLayout shimmerHeaderContainer;

    @BindView(R2.id.update_progress)
    public ProgressBar pbUpdate;

    /**
     * Maps a search query to the rows shown for it, so a repeated query skips the server. It is
     * created once in onCreateView and kept across instances.
     */
    public static HashMap<String,List<Object>> searchResultCache;
    /**
     * Set by showContacts on the main list. A later new-group page reads it to copy contactItems
     * at once instead of waiting for its first page.
     */
    public static boolean groupListLoaded;

    /**
     * isLoadingMore blocks a second page request while one is pending: the scroll listener and
     * loadMoreIfNeeded set it, and removeFooter clears it. isDataLoaded turns true once the server
     * has answered with contacts or with none, and a cache result that arrives later is then
     * ignored.
     */
    public boolean isNewGroupPage, isBlockedContact, isLoadingMore = false, isDataLoaded = false;
    /**
     * Rows are typed Object because a list can mix CustomerModel rows, the onlineContacts list
     * used as the header row, and the footer strings load_more and retry_request.
     */
    public static List<Object> contactItems = new ArrayList<>();
    public static List<Object> blockedItems = new ArrayList<>();
    public static List<Object> groupItems = new ArrayList<>();
    public static List<Object> searchItems = new ArrayList<>();
    /**
     * Created in onCreateView when still null. The header row in contactItems is this same list
     * object.
     */
    public static List<CustomerModel> onlineContacts;

    public Context fragmentContext;
    public MessengerManager contactsManager;
    public ContactsListPresenter contactsPresenter;

    public boolean isMainList;
    public RecyclerViewAdapter contactsAdapter, blockedAdapter,groupAdapter,searchAdapter;
    /**
     * listSize is the row count the scroll test compares against. totalItemCount is the server
     * total for the current list, and pageIndex is the last page requested. participantCount, the
     * group's existing members, is subtracted from the total in the scroll test. loadedCount
     * counts contacts as received, before participants are filtered out.
     */
    public int listSize = 0, pageIndex = 0, totalItemCount, participantCount, loadedCount = 0;
    public String currentUserId;
    /**
     * onlineHeaderPosition is -1 when contactItems has no online-contacts header row and 0 when the
     * header sits at index 0. New rows are inserted at onlineHeaderPosition + 1, just below any
     * header.
     */
    public static int totalContactCount, onlineHeaderPosition = -1;
    /**
     * May be null; the blocked, group and search click handlers check it before use.
     */
    public ContactSelectionListener selectListener;
    /**
     * participants is replaced by the group_participants argument in onCreateView and may then be
     * null. pendingSelections holds models picked from search results that groupItems did not yet
     * contain.
     */
    public List<CustomerModel> participants = new ArrayList<>(),pendingSelections = new ArrayList<>();
    public CacheManager cacheManager;
    /**
     * Request keys of server searches, handed to SearchHistoryUtils.cancelRequests when the query
     * is cleared.
     */
    public List<String> searchKeys = new ArrayList<>();

    /**
     * onCreateView reads is_new_group_page, is_blocked_contact and group_participants from the
     * bundle. With no bundle, or with both flags false, the main contact list is shown.
     */
    public static ContactsListFragment newInstance(Bundle bundle) {
        ContactsListFragment fragment = new ContactsListFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * mRecyclerView is bound only in onCreateView, so it is null on the first attach. When the
     * fragment is attached again while its view is still bound, the list scrolls back to the top.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        fragmentContext = context;

        if (mRecyclerView != null) {
            mRecyclerView.smoothScrollToPosition(0);
        }
    }

    /**
     * Order matters here: views are bound first, the page flags are read before the adapters are
     * built, and the presenter exists before any counts or pages are requested.
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        fragmentContext = getActivity();

        // Inflated without a parent. The returned view becomes the fragment's root.
        View rootView = inflater.inflate(R.layout.pm_recycler_view, null);
        ButterKnife.bind(this, rootView);

        // Needs the bound views and fragmentContext, so it runs right after bind.
        setupRecyclerView();

        MessengerDatabaseUtils databaseUtils = MessengerDatabaseUtils.getInstance();
        currentUserId = databaseUtils.getCurrentUserId();
        cacheManager = databaseUtils.getCacheManagerInstance();

        // The static cache and online list outlive this instance and are only created while still
        // null.
        if(searchResultCache == null) {
            searchResultCache = new HashMap<>();
        }

        if (onlineContacts == null) {
            onlineContacts = new ArrayList<>();
        }

        // Registers for connection and message events. onDestroyView removes both registrations,
        // so a recreated view does not leave an extra listener behind.
        contactsManager = MessengerManager.getInstance(fragmentContext);
        contactsManager.addConnectionListener(this);
        contactsManager.addMessageListener(this);

        // The flags must be known before setupAdapters, because each adapter is built with
        // isNewGroupPage.
        if (getArguments() != null) {
            isNewGroupPage = getArguments().getBoolean("is_new_group_page");
            isBlockedContact = getArguments().getBoolean("is_blocked_contact");
            // Null when the bundle has no participant list; participantCount is then 0.
            participants = getArguments().getParcelableArrayList("group_participants");
            participantCount = participants != null ? participants.size() : 0;
        }

        setupAdapters();
        // The presenter gets this fragment as its view and calls back through the ContactListView
        // methods below.
        contactsPresenter = new ContactsListPresenterImpl(this);

        // Initialize based on type
        if (isBlockedContact) {
            mRecyclerView.setAdapter(blockedAdapter);
        } else if (isNewGroupPage) {
            mRecyclerView.setAdapter(groupAdapter);
        } else {
            // isMainList is set only here, before setFlags hands it to the presenter. The cached
            // list fills contactItems quickly while the network request runs.
            isMainList = true;
            loadCachedContacts();
            contactsPresenter.loadOnlineContacts();
            mRecyclerView.setAdapter(contactsAdapter);
        }

        // Subscribes before the first requests so the replies are received.
        contactsPresenter.setFlags(isMainList, isBlockedContact);
        contactsPresenter.subscribeAll();
        // Counts are requested before the first page so the scroll test has a total to compare
        // against.
        fetchContacts();

        // Reuse the already loaded contacts for the new group page when available
        if (isNewGroupPage && groupListLoaded && contactItems != null && contactItems.size() > 0) {
            // The same CustomerModel objects as in the main list are reused, so their selection
            // flag is reset before they go into groupItems.
            groupItems.clear();

            for (Object item : contactItems) {
                if (item instanceof CustomerModel) {
                    CustomerModel model = (CustomerModel) item;
                    model.setContactSelected(false);
                    groupItems.add(model);
                }
            }

            // Taken before participants are removed, so it matches the fetched count: 40 reused
            // contacts with 3 existing members give loadedCount 40 and, after removal, listSize
            // 37.
            loadedCount = groupItems.size();

            if (participants != null && participants.size() > 0) {
                // removeAll matches rows through CustomerModel.equals, so existing members drop
                // out even if they are distinct objects.
                groupItems.removeAll(participants);
            }

            // Drop the online contacts header row from the group list
            if (groupItems.size() > 0 && groupItems.get(0) instanceof ArrayList) {
                groupItems.remove(0);
            }

            groupAdapter.setItems(groupItems);
            listSize = groupItems.size();

            // If removing members leaves nothing, the first page is fetched from the server
            // instead.
            if (listSize > 0) {
                setMainShimmer(false);
                showRecyclerList();
            } else {
                setMainShimmer(true);
                contactsPresenter.loadContacts(!isBlockedContact, pageIndex);
            }
        } else {
            // Show shimmer and fetch the first page
            setMainShimmer(true);
            // The first page is pageIndex 0. The boolean is false only on the blocked page.
            contactsPresenter.loadContacts(!isBlockedContact, pageIndex);
        }

        setupScrollListener();
        return rootView;
    }

    /**
     * Removes the two listeners added in onCreateView.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        contactsManager.removeConnectionListener(this);
        contactsManager.removeMessageListener(this);
    }

    /**
     * Passes false, so the retry bar is hidden while the reload runs.
     */
    @OnClick(R2.id.retry)
    public void onRetryClick() {
        reloadContacts(false);
    }

    /**
     * Turns off change animations so notifyItemChanged redraws a row in place without a
     * cross-fade. The swipe layout starts disabled and the retry bar hidden.
     */
    private void setupRecyclerView() {
        mRecyclerView.setHasFixedSize(true);
        RecyclerView.ItemAnimator itemAnimator = mRecyclerView.getItemAnimator();
        if (itemAnimator instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) itemAnimator).setSupportsChangeAnimations(false);
        }
        mRecyclerView.setLayoutManager(new WrapContentLinearLayoutManager(fragmentContext));
        mRecyclerView.addItemDecoration(new SpaceItemDecoration(8));

        tvRetry.setText(fragmentContext.getResources().getString(R.string.pm_tap_retry));
        swipeRefreshLayout.setColorSchemeResources(R.color.themeButtonColor);
        setRefreshState(false,false);

        ivError.setImageResource(R.drawable.pm_ic_no_contact);
    }

    /**
     * Does nothing offline. The retry text is made unclickable so repeated taps do not stack
     * requests; showLoadError makes it clickable again. Counts and, on the main list, online
     * contacts are fetched again along with the first page.
     */
    private void reloadContacts(boolean showRetry) {
        if (CommonUtils.isNetworkAvailable(fragmentContext)) {
            tvRetry.setClickable(false);
            setRefreshState(true, showRetry);
            fetchContacts();
            if (isMainList) {
                contactsPresenter.loadOnlineContacts();
            }
            // Reset before the request, because showContacts replaces the lists and paging must
            // start again from page 0.
            pageIndex = 0;
            contactsPresenter.loadContacts(!isBlockedContact, pageIndex);
        }
    }

    /**
     * Clicks on the main list open a conversation. On the blocked and group lists they go to
     * selectListener, and on the search list they depend on the page type. Retry on any footer
     * calls loadIfConnected, which asks again for the current pageIndex.
     */
    private void setupAdapters() {
        contactsAdapter = new RecyclerViewAdapter(fragmentContext, isNewGroupPage,
                new ItemClickListener() {
                    @Override
                    public void onItemClick(int position) {
                        // position indexes the adapter's own item list, so the row there must be a
                        // CustomerModel.
                        CustomerModel customerModel = (CustomerModel) getContactsAdapter(ContactsListFragment.this).getItems().get(position);
                        ConversationUtils.startConversationActivity(getFragmentContext(ContactsListFragment.this), customerModel);
                    }
                }, new RetryListener() {
            @Override
            public void onRetry(int position) {
                loadIfConnected();
            }
        }, new OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                // Only the main list has an online header to rebuild.
                if (isMainList()) {
                    updateOnlineHeader();
                }
            }
        });

        blockedAdapter = new RecyclerViewAdapter(fragmentContext, isNewGroupPage, isBlockedContact,
                new ItemClickListener() {
                    @Override
                    public void onItemClick(int position) {
                        CustomerModel customerModel = (CustomerModel) getBlockedAdapter(ContactsListFragment.this).getItems().get(position);
                        if (getSelectListener(ContactsListFragment.this) != null) {
                            getSelectListener(ContactsListFragment.this).onContactSelected(customerModel);
                        }
                    }
                }, new RetryListener() {
            @Override
            public void onRetry(int position) {
                loadIfConnected();
            }
        });

        groupAdapter = new RecyclerViewAdapter(fragmentContext, isNewGroupPage,
                new ItemClickListener() {
                    @Override
                    public void onItemClick(int position) {
                        CustomerModel customerModel = (CustomerModel) getGroupAdapter(ContactsListFragment.this).getItems().get(position);

                        if (getSelectListener(ContactsListFragment.this) != null) {
                            getSelectListener(ContactsListFragment.this).onContactSelected(customerModel);
                        }
                    }
                }, new RetryListener() {
            @Override
            public void onRetry(int position) {
                loadIfConnected();
            }
        });

        searchAdapter = new RecyclerViewAdapter(fragmentContext, isNewGroupPage,
                new ItemClickListener() {
                    @Override
                    public void onItemClick(int position) {
                        CustomerModel customerModel = (CustomerModel) getSearchAdapter(ContactsListFragment.this).getItems().get(position);

                        // On a group page the pick also goes through updateGroupSelection, which
                        // holds it in pendingSelections when groupItems does not yet contain that
                        // contact.
                        if (isNewGroupPage(ContactsListFragment.this) && getSelectListener(ContactsListFragment.this) != null) {
                            getSelectListener(ContactsListFragment.this).onContactSelected(customerModel);
                            updateGroupModelOf(ContactsListFragment.this, customerModel);
                        } else {
                            ConversationUtils.startConversationActivity(getFragmentContext(ContactsListFragment.this), customerModel);
                        }
                    }
                }, null);
    }

    /**
     * Paging for every page type starts here, from scrolling to the last row.
     */
    private void setupScrollListener() {
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                WrapContentLinearLayoutManager layoutManager = (WrapContentLinearLayoutManager) mRecyclerView
                        .getLayoutManager();
                int lastVisibleItem = layoutManager.findLastVisibleItemPosition();

                // A page is requested only when rows exist, fewer rows are loaded than the total
                // minus existing members, no page is pending, and the last row is on screen. With
                // listSize 20, totalItemCount 50, participantCount 0 and row 19 visible, page
                // pageIndex+1 is requested; at listSize 50 nothing is.
                if (getListSize(ContactsListFragment.this) > 0
                        && getListSize(ContactsListFragment.this) < (getTotalItemCount(ContactsListFragment.this) - getParticipantCount(ContactsListFragment.this))
                        && !isLoadingMoreOf(ContactsListFragment.this)
                        && lastVisibleItem == getListSize(ContactsListFragment.this) - 1) {
                    Logcat.d(ContactsListFragment.class, "Scroll Condition True");
                    // Set before the request so the scroll events that follow cannot ask for the
                    // same page again.
                    setLoadingMoreOf(ContactsListFragment.this, true);
                    setPageIndex(ContactsListFragment.this, ContactsListFragment.this.getPageIndex() + 1);
                    loadMore(true);
                }
            }
        });
    }

    /**
     * Acts only if the retry bar is showing, meaning an earlier load failed. Subscriptions are
     * made again first, and exceptions are swallowed so a view that is going away cannot crash the
     * callback.
     */
    @Override
    public void onConnecting() {
        try {
            contactsPresenter.subscribeAll();
            if (isFragmentActive() && tvRetry.getVisibility() == View.VISIBLE) {
                tvRetry.setText(fragmentContext.getResources().getString(R.string.pm_connecting) + "...");
                tvRetry.setBackgroundResource(R.color.pm_connected);
                reloadContacts(true);
                if(getItems().size() == 0)
                setMainShimmer(true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The blocked count becomes the paging total; the shared totalContactCount is left alone.
     */
    @Override
    public void setBlockedCount(int count) {
        totalItemCount = count;
    }

    /**
     * Posted to the RecyclerView so the update runs on the UI thread outside a layout pass. Only
     * the main list writes the cache after the change.
     */
    @Override
    public void notifyContactChanged(int position, CustomerModel customer) {
        mRecyclerView.post(new Runnable() {
            @Override
            public void run() {
                RecyclerView.Adapter adapter;

                if (isNewGroupPage(ContactsListFragment.this)) {
                    adapter = groupAdapter;
                } else if (!isBlockedContact(ContactsListFragment.this)) {
                    adapter = getContactsAdapter(ContactsListFragment.this);
                    adapter.notifyItemChanged(position);
                    saveContactsCacheOf(ContactsListFragment.this);
                    return;
                } else {
                    adapter = getBlockedAdapter(ContactsListFragment.this);
                }

                adapter.notifyItemChanged(position);
            }
        });
    }

    public void setSelectListener(ContactSelectionListener listener) {
        selectListener = listener;
    }

    /**
     * Ignored unless this is the blocked page. The new entry goes to index 0, at the top of the
     * list.
     */
    @Override
    public void addBlockedContact(CustomerModel customerModel) {
        if (isFragmentActive() && isBlockedContact) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showListView(ContactsListFragment.this);
                    blockedItems.add(0, customerModel);
                    getBlockedAdapter(ContactsListFragment.this).setItems(blockedItems);
                    setListSizeOf(ContactsListFragment.this,blockedItems.size());
                }
            });
        }
    }

    /**
     * Drops every online contact and removes the header.
     */
    @Override
    public void onOnlineContactsError(String message) {
        onlineContacts.clear();
        updateOnlineHeader();
        onlineHeaderPosition = -1;
    }

    /**
     * Socket messages are handed unchanged to the presenter, which decides which callbacks to
     * make.
     */
    @Override
    public void onMessageArrived(String topic, String message) {
        contactsPresenter.onSocketMessage(topic, message);
    }

    /**
     * Results are appended to searchItems, which search clears before it sends a server request. A
     * copy of searchItems is stored under searchQuery, so later changes to searchItems do not
     * alter the cached rows.
     */
    @Override
    public void showSearchResults(final String searchQuery, final List<CustomerModel> customerModelList) {
        if (isFragmentActive()) {
            Logcat.d(ContactsListFragment.class, "customerModelList: " + customerModelList.size());

            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setLoadingStateOf(ContactsListFragment.this,false);
                    searchItems.addAll(customerModelList);
                    getSearchAdapter(ContactsListFragment.this).setItems(searchItems);
                    mRecyclerView.setAdapter(getSearchAdapter(ContactsListFragment.this));
                }
            });
        }

        List<Object> cachedResults = new ArrayList<>();
        cachedResults.addAll(searchItems);
        searchResultCache.put(searchQuery, cachedResults);
    }

    /**
     * Replaces the online contacts, then rebuilds the header row.
     */
    @Override
    public void showOnlineContacts(List<CustomerModel> contacts) {
        onlineContacts.clear();
        onlineContacts.addAll(contacts);

        if (isFragmentActive()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ContactsListFragment.updateTopShimmerOf(ContactsListFragment.this,false);
                }
            });
        }
        updateOnlineHeader();
    }

    @Override
    public MessengerManager getSocket() {
        return contactsManager;
    }

    /**
     * A total of 0 is not stored, so an earlier non-zero total stays in force. loadMoreIfNeeded
     * then lets a group page that has members continue paging.
     */
    @Override
    public void setContactCount(int totalCount) {
        if (totalCount != 0) {
            totalContactCount = totalCount;
            totalItemCount = totalCount;
        }
        loadMoreIfNeeded();
    }

    /**
     * The row must already be gone from the backing list. This only tells the adapter and
     * recounts. On the main list a removed contact also leaves the online row.
     */
    @Override
    public void notifyContactRemoved(int position, CustomerModel customerModel) {
        if (isNewGroupPage) {
            groupAdapter.notifyItemRemoved(position);
            listSize = groupItems.size();
            totalItemCount--;
        } else if (!isBlockedContact) {
            contactsAdapter.notifyItemRemoved(position);
            listSize = contactItems.size();
            totalItemCount--;
            // The shared total falls only on the main list, because only that list counts toward
            // totalContactCount.
            totalContactCount--;
            saveContactsCache();

            // The presenter's refreshListState runs only when the removed contact was among the
            // online contacts.
            if (onlineContacts.indexOf(customerModel) >= 0) {
                onlineContacts.remove(customerModel);
                contactsPresenter.refreshListState();
            }
        } else {
            blockedAdapter.notifyItemRemoved(position);
            listSize = blockedItems.size();
            totalItemCount--;
        }
        updateEmptyState();
    }

    /**
     * Runs only while attached. The contact goes in just below the header: with the header at 0 it
     * lands at index 1, and with no header (onlineHeaderPosition -1) at index 0.
     */
    @Override
    public void addContact(final CustomerModel customerModel) {
        if (isFragmentActive()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (isNewGroupPage(ContactsListFragment.this)) {
                        groupItems.add(onlineHeaderPosition + 1, customerModel);
                        notifyItemsOf(ContactsListFragment.this,groupItems);
                        getGroupAdapter(ContactsListFragment.this).setItems(groupItems);
                        setListSizeOf(ContactsListFragment.this,groupItems.size());
                        showListView(ContactsListFragment.this);
                        incrementTotalItemCount(ContactsListFragment.this);
                    } else {
                        // On the main list the presenter's online list is also updated, the shared
                        // total grows and the cache is saved.
                        contactItems.add(onlineHeaderPosition + 1, customerModel);
                        notifyItemsOf(ContactsListFragment.this,contactItems);
                        getContactsAdapter(ContactsListFragment.this).setItems(contactItems);
                        setListSizeOf(ContactsListFragment.this,contactItems.size());
                        showListView(ContactsListFragment.this);
                        getPresenter(ContactsListFragment.this).updateOnlineList(false, customerModel);
                        incrementTotalItemCount(ContactsListFragment.this);
                        totalContactCount++;
                        saveContactsCacheOf(ContactsListFragment.this);
                    }
                }
            });
        }
    }

    /**
     * Stops the shimmer and progress bar, then turns the retry strip into a clickable tap-retry
     * bar in front of the list. setRefreshState(false, true) shows it and disables swipe.
     */
    @Override
    public void showLoadError(String message) {
        if (isFragmentActive()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setLoadingStateOf(ContactsListFragment.this,false);
                    pbUpdate.setVisibility(View.GONE);
                    tvRetry.setBackgroundResource(R.color.pm_black_translucent);
                    tvRetry.setText(getFragmentContext(ContactsListFragment.this).getResources().getString(R.string.pm_tap_retry));
                    tvRetry.bringToFront();
                    tvRetry.setClickable(true);
                    setRefreshStateOf(ContactsListFragment.this,false,true);
                }
            });
        }
    }

    /**
     * An empty query returns to the group adapter and cancels pending server searches. Otherwise
     * results come from the cache, the server, or a local filter, in that order.
     */
    public void search(String searchQuery, List<CustomerModel> participants) {
        if (searchQuery.equals("")) {
            showRecyclerList();
            mRecyclerView.setAdapter(groupAdapter);
            setMainShimmer(false);
            SearchHistoryUtils.cancelRequests(searchKeys);
        } else {
            // The query is lowercased, so "Ann" and "ann" share a cache entry and a request key.
            String key = searchQuery.toLowerCase();
            showRecyclerList();

            // A cached entry is used only if it has rows; an empty entry falls through to the
            // other branches.
            if (searchResultCache.get(key) != null && !searchResultCache.get(key).isEmpty()) {
                searchAdapter.setItems(searchResultCache.get(key));
                mRecyclerView.setAdapter(searchAdapter);
            } else if ((listSize + participantCount) < totalContactCount) {
                searchItems.clear();
                mRecyclerView.setAdapter(searchAdapter);
                setMainShimmer(true);
                searchKeys.add("contact_search" + key);
                contactsPresenter.loadUsersExcluding(key, this.participants, participants);
            } else {
                // Filters a copy, so groupAdapter's own list is left untouched.
                searchAdapter.setItems(new ArrayList<>(groupAdapter.getItems()));
                searchAdapter.filter(key, participants);
                mRecyclerView.setAdapter(searchAdapter);

                // No match shows the empty view with the search wording.
                if (searchAdapter.getItems().isEmpty()) {
                    showError(true);
                } else {
                    showRecyclerList();
                }
            }
        }
    }

    /**
     * A full reload replaces every list. On the main list the header is re-added through updateOnlineHeader
     * before the rows are appended, and groupListLoaded lets a later group page reuse these rows.
     */
    @Override
    public void showContacts(List<CustomerModel> customerList) {
        if (isFragmentActive()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setRefreshStateOf(ContactsListFragment.this,false,false);
                    showListView(ContactsListFragment.this);
                    pbUpdate.setVisibility(View.GONE);

                    // groupItems and blockedItems are emptied on any page type, contactItems only
                    // on the main list. The header is re-added before addItems appends rows, so it
                    // stays at index 0.
                    groupItems.clear();
                    blockedItems.clear();

                    if (isMainList()) {
                        contactItems.clear();
                        updateOnlineHeader();
                        groupListLoaded = true;
                    }

                    addItemsOf(ContactsListFragment.this,customerList,false);
                }
            });

            // Set on the calling thread without waiting for the posted runnable, so a cache result
            // that arrives afterwards is dropped.
            isDataLoaded = true;
        }
    }

    @Override
    public List<Object> getContactItems() {
        return contactItems;
    }

    @Override
    public void setListSize(int listSize) {
        this.listSize = listSize;
    }

    /**
     * Posted to the RecyclerView. On the blocked page the row leaves the list and the counts drop;
     * elsewhere the row is redrawn, and on the main list the cache is saved. Any exception, such
     * as a stale position, is caught and printed.
     */
    @Override
    public void notifyBlockStateChanged(final int position, CustomerModel customerModel) {
        mRecyclerView.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (isNewGroupPage(ContactsListFragment.this)) {
                        getGroupAdapter(ContactsListFragment.this).notifyItemChanged(position);
                    } else if (isBlockedContact(ContactsListFragment.this)) {
                        blockedItems.remove(position);
                        getBlockedAdapter(ContactsListFragment.this).notifyItemRemoved(position);
                        listSize = blockedItems.size();
                        totalItemCount--;
                        updateEmptyStateOf(ContactsListFragment.this);
                    } else {
                        getContactsAdapter(ContactsListFragment.this).notifyItemChanged(position);
                        saveContactsCacheOf(ContactsListFragment.this);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * The model can sit in both the group and the search adapters, so both redraw. It also leaves
     * pendingSelections.
     */
    public void deselectContact(CustomerModel model) {
        model.setContactSelected(false);
        groupAdapter.notifyDataSetChanged();
        searchAdapter.notifyDataSetChanged();
        pendingSelections.remove(model);
    }

    /**
     * The last row, which must be the footer, becomes retry_request. A retry tap later changes it
     * back to load_more through loadIfConnected and loadMore(false).
     */
    @Override
    public void showPageError(String message) {
        if (isFragmentActive()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    replaceFooterOf(ContactsListFragment.this, "retry_request");
                }
            });
        }
    }

    /**
     * The footer is removed first, which also clears isLoadingMore, and the page is then appended
     * to the current list.
     */
    @Override
    public void appendContacts(final List<CustomerModel> customerList) {
        if (isFragmentActive()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    removeFooterFor(ContactsListFragment.this);
                    addItemsOf(ContactsListFragment.this, customerList, true);
                }
            });
        }
    }

    /**
     * Appends a page to the list of the current page type and updates listSize. On the group page,
     * members are removed from customerModelList itself, so the caller's list changes too. Pending
     * selections are applied to appended pages, and loadMoreIfNeeded may then ask for the next
     * page.
     */
    private void addItems(List<CustomerModel> customerModelList, boolean notify) {
        setMainShimmer(false);
        // Counts the page as received, before any members are filtered out.
        loadedCount += customerModelList.size();

        if (isBlockedContact) {
            blockedItems.addAll(customerModelList);
            if (notify) {
                onListChanged(blockedItems);
            }
            blockedAdapter.setItems(blockedItems);
            listSize = blockedItems.size();
        } else if (isNewGroupPage) {
            if (participants != null && participants.size() > 0) {
                customerModelList.removeAll(participants);
            }

            groupItems.addAll(customerModelList);
            if (notify) {
                onListChanged(groupItems);
                refreshGroupModels();
            }
            groupAdapter.setItems(groupItems);
            listSize = groupItems.size();
            loadMoreIfNeeded();
        } else {
            contactItems.addAll(customerModelList);
            if (notify) {
                onListChanged(contactItems);
            }
            contactsAdapter.setItems(contactItems);
            listSize = contactItems.size();
            contactsAdapter.notifyDataSetChanged();
            // The main list is written to the cache after each page, so the next launch can show
            // it before the server answers.
            saveContactsCache();
        }
    }

    private void onListChanged(List<Object> list) {

    }

    /**
     * Redraws only the main list adapter.
     */
    @Override
    public void notifyContactsChanged() {
        if (isFragmentActive()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    getContactsAdapter(ContactsListFragment.this).notifyDataSetChanged();
                }
            });
        }
    }

    /**
     * The empty view gets the no-search-results wording, or the blocked wording on the blocked
     * page, because showEmptyStateOf passes true.
     */
    @Override
    public void showError() {
        if (isFragmentActive()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setLoadingStateOf(ContactsListFragment.this,false);
                    showEmptyStateOf(ContactsListFragment.this,true);
                }
            });
        }
    }

    @Override
    public void setOnlineHeaderPosition(int position) {
        onlineHeaderPosition = position;
    }

    @Override
    public List<CustomerModel> getOnlineContacts() {
        return onlineContacts;
    }

    @Override
    public int getOnlineHeaderPosition() {
        return onlineHeaderPosition;
    }

    /**
     * The header row is the onlineContacts list object itself at index 0, which is why rows are
     * told apart with instanceof ArrayList. listSize leaves the header out: 20 contacts plus the
     * header gives 21 rows and a listSize of 20.
     */
    @Override
    public void updateOnlineHeader() {
        // The add/remove branch is skipped when a header already exists and onlineContacts has
        // entries: the header is that same list object, so it already shows the new entries.
        if (isFragmentActive()) {
            // If not already added, add at 0; once the online list is empty, remove it
            if (contactItems.size() == 0 || !(contactItems.get(0) instanceof ArrayList) || onlineContacts == null || onlineContacts.size() == 0) {
                if (onlineContacts != null && onlineContacts.size() > 0) {
                    contactItems.add(0, onlineContacts);
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            getContactsAdapter(ContactsListFragment.this).setItems(contactItems);
                            getContactsAdapter(ContactsListFragment.this).notifyDataSetChanged();
                        }
                    });
                    listSize = contactItems.size() - 1;
                    onlineHeaderPosition = 0;
                } else if (contactItems.size() > 0 && contactItems.get(0) instanceof ArrayList) {
                    // Remove if empty and at 0
                    contactItems.remove(onlineContacts);
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            getContactsAdapter(ContactsListFragment.this).setItems(contactItems);
                        }
                    });
                    listSize = contactItems.size() - 1;
                    onlineHeaderPosition = -1;
                }
            }
        }
    }

    /**
     * Clears the online contacts and marks the header as absent.
     */
    @Override
    public void clearOnlineContacts() {
        onlineContacts.clear();
        onlineHeaderPosition = -1;
    }

    /**
     * Marks the server as answered, so the cache cannot overwrite the empty list, then clears the
     * current list and shows the no-contacts view.
     */
    @Override
    public void showNoContacts() {
        isDataLoaded = true;
        clearAndNotify();
    }

    /**
     * Removes the footer and clears isLoadingMore; the loaded rows stay as they are.
     */
    @Override
    public void showNoMoreContacts() {
        if (isFragmentActive()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    removeFooterFor(ContactsListFragment.this);
                }
            });
        }
    }

    /**
     * The cache key is per user. The cached list is shown only while no server result has arrived,
     * because isDataLoaded is set by showNoContacts and showContacts. Errors are ignored, so
     * the network load continues either way.
     */
    private void loadCachedContacts() {
        try {
            cacheManager.getAsync("contacts_cache" + currentUserId, CustomerModel.class,
                    new CacheCallback<CustomerModel>() {
                        @Override
                        public void onResult(Result<CustomerModel> result) {
                            if (result.getCachedObject() != null) {
                                List<CustomerModel> customerModelList = result.getCachedObject().getCustomerModelList();
                                if (customerModelList != null && customerModelList.size() > 0) {
                                    if (!isDataLoaded(ContactsListFragment.this)) {
                                        setLoadingStateOf(ContactsListFragment.this,false);
                                        pbUpdate.bringToFront();
                                        // The progress bar shows that fresh data is still loading,
                                        // unless the retry bar is already up.
                                        pbUpdate.setVisibility(tvRetry.getVisibility() == View.GONE ? View.VISIBLE : View.GONE);

                                        // Replaces the whole main list; cached rows carry no
                                        // header, and updateOnlineHeader adds it later.
                                        contactItems.clear();
                                        contactItems.addAll(customerModelList);
                                        getContactsAdapter(ContactsListFragment.this).setItems(contactItems);
                                    }
                                }
                            }
                        }

                        @Override
                        public void onError(Exception e) {}
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only CustomerModel rows are saved, so the header and the footer strings never reach the
     * cache. They are wrapped in one CustomerModel that holds the list. Nothing is written when no
     * contacts remain, and only the main list is saved.
     */
    private void saveContactsCache() {
        try {
            if (isMainList()) {
                List<CustomerModel> customerModelList = new ArrayList<>();
                for (Object item : contactItems) {
                    if (item instanceof CustomerModel) {
                        customerModelList.add((CustomerModel) item);
                    }
                }

                if (customerModelList.size() > 0) {
                    CustomerModel cachedList = new CustomerModel(customerModelList);
                    cacheManager.putAsync("contacts_cache" + currentUserId, cachedList, CustomerModel.class, null);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The spinner change is posted so it applies after the layout is ready. Swipe-to-refresh is
     * enabled only while refreshing, so the user cannot pull for a reload between loads.
     */
    private void setRefreshState(boolean enable,boolean showRetry) {
        tvRetry.setVisibility(showRetry ? View.VISIBLE : View.GONE);

        swipeRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                swipeRefreshLayout.setRefreshing(enable);
                swipeRefreshLayout.setEnabled(enable);
            }
        });
    }

    /**
     * A contact that groupItems already holds is replaced with the picked object. Otherwise the
     * pick waits in pendingSelections until refreshGroupModels finds it in a later page.
     */
    private void updateGroupSelection(CustomerModel model) {
        int index = groupItems.indexOf(model);

        if (index >= 0) {
            groupItems.set(index, model);
        } else {
            pendingSelections.add(model);
        }
    }

    /**
     * Chooses the list in the same order as setFooterItem, removeFooter and clearAndNotify:
     * blocked first, then the group list (a group page or any members), then contacts. This keeps
     * additions and removals of the footer on one list.
     */
    private void addLoadMoreItem() {
        mRecyclerView.post(new Runnable() {
            @Override
            public void run() {
                RecyclerView.Adapter adapter;
                List<Object> list;

                if (isBlockedContact(ContactsListFragment.this)) {
                    blockedItems.add("load_more");
                    adapter = getBlockedAdapter(ContactsListFragment.this);
                    list = blockedItems;
                } else if (isNewGroupPage(ContactsListFragment.this) || (getParticipants(ContactsListFragment.this) != null && getParticipants(ContactsListFragment.this).size() > 0)) {
                    groupItems.add("load_more");
                    adapter = getGroupAdapter(ContactsListFragment.this);
                    list = groupItems;
                } else {
                    contactItems.add("load_more");
                    adapter = getContactsAdapter(ContactsListFragment.this);
                    list = contactItems;
                }

                // The footer is the new last row: 20 rows become 21, with the footer at index 20.
                adapter.notifyItemInserted(list.size() - 1);
            }
        });
    }

    /**
     * Decides from listSize alone. The empty case uses the no-contacts wording because false is
     * passed.
     */
    private void updateEmptyState() {
        if (isFragmentActive()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (getListSize(ContactsListFragment.this) > 0) {
                        showListView(ContactsListFragment.this);
                    } else {
                        showEmptyStateOf(ContactsListFragment.this,false);
                    }
                }
            });
        }
    }

    /**
     * Assumes the last row is a footer and overwrites it in place, for example retry_request back
     * to load_more, then redraws only that row.
     */
    private void setFooterItem(String item) {
        if (isBlockedContact) {
            blockedItems.set(blockedItems.size() - 1, item);
            blockedAdapter.notifyItemChanged(blockedItems.size() - 1);
        } else if (isNewGroupPage || (participants != null && participants.size() > 0)) {
            groupItems.set(groupItems.size() - 1, item);
            groupAdapter.notifyItemChanged(groupItems.size() - 1);
        } else {
            contactItems.set(contactItems.size() - 1, item);
            contactsAdapter.notifyItemChanged(contactItems.size() - 1);
        }
    }

    /**
     * Clears isLoadingMore first, so the scroll listener can ask for another page.
     */
    private void removeFooter() {
        isLoadingMore = false;
        RecyclerView.Adapter adapter;
        List<Object> list;

        if (isBlockedContact) {
            blockedItems.remove(blockedItems.size() - 1);
            adapter = blockedAdapter;
            list = blockedItems;
        } else if (isNewGroupPage || (participants != null && participants.size() > 0)) {
            if (groupItems.size() <= 0) {
                return;
            }
            groupItems.remove(groupItems.size() - 1);
            adapter = groupAdapter;
            list = groupItems;
        } else {
            contactItems.remove(contactItems.size() - 1);
            adapter = contactsAdapter;
            list = contactItems;
        }

        // After removal the size equals the old last index: 21 rows with the footer at 20 become
        // 20, and row 20 is reported as removed.
        adapter.notifyItemRemoved(list.size());
    }

    /**
     * Pages only a group page that has members. loadedCount counts contacts before filtering, so
     * it is compared with the raw total: 20 loaded against 45 asks for page pageIndex+1, and the
     * paging stops once 45 are loaded.
     */
    private void loadMoreIfNeeded() {
        if (isNewGroupPage && participants != null && participants.size() > 0
                && loadedCount > 0 && !isLoadingMore && loadedCount < totalItemCount) {
            isLoadingMore = true;
            pageIndex++;
            loadMore(true);
        }
    }

    /**
     * Puts the pending objects in place of equal rows so their selection state shows. Entries stay
     * in pendingSelections after a match.
     */
    private void refreshGroupModels() {
        if (!pendingSelections.isEmpty()) {
            for (CustomerModel pending : pendingSelections) {
                int index = groupItems.indexOf(pending);
                if (index >= 0) {
                    groupItems.set(index, pending);
                    groupAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * true adds a new footer for a fresh page, and false rewrites the existing footer, as a retry
     * does. Either way the presenter is asked for pageIndex, so a retry repeats the same page.
     */
    private void loadMore(boolean isPagination) {
        if (isPagination) {
            addLoadMoreItem();
        } else {
            setFooterItem("load_more");
        }

        contactsPresenter.loadMoreContacts(!isBlockedContact, pageIndex);
    }

    /**
     * isMainList is checked first. A page that is neither main nor group gets blockedItems.
     */
    @Override
    public List<Object> getItems() {
        if (isMainList) {
            return contactItems;
        } else if (isNewGroupPage) {
            return groupItems;
        }
        return blockedItems;
    }

    /**
     * Empties the list of the current page type and shows the no-contacts view, or the blocked
     * wording on the blocked page.
     */
    private void clearAndNotify() {
        if (isFragmentActive()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    RecyclerViewAdapter adapter;
                    List<Object> list;

                    if (isBlockedContact(ContactsListFragment.this)) {
                        blockedItems.clear();
                        adapter = getBlockedAdapter(ContactsListFragment.this);
                        list = blockedItems;
                    } else if (isNewGroupPage(ContactsListFragment.this) || (getParticipants(ContactsListFragment.this) != null && getParticipants(ContactsListFragment.this).size() != 0)) {
                        groupItems.clear();
                        adapter = getGroupAdapter(ContactsListFragment.this);
                        list = groupItems;
                    } else {
                        contactItems.clear();
                        adapter = getContactsAdapter(ContactsListFragment.this);
                        list = contactItems;
                    }

                    adapter.setItems(list);
                    showEmptyStateOf(ContactsListFragment.this,false);
                }
            });
        }
    }

    /**
     * Callbacks check this before using getActivity, since they can arrive after the fragment is
     * detached.
     */
    private boolean isFragmentActive() {
        return isAdded() && getActivity() != null;
    }

    /**
     * true also starts the top placeholders on the main list. false leaves them INVISIBLE or GONE,
     * depending on the online contacts.
     */
    private void setMainShimmer(boolean isEnabled) {
        if (isEnabled) {
            shimmerMainContainer.setVisibility(View.VISIBLE);
            shimmerMainContainer.startShimmer();
        } else {
            shimmerMainContainer.setVisibility(View.GONE);
            shimmerMainContainer.stopShimmer();
        }
        updateTopShimmer(isEnabled);
    }

    /**
     * Placeholders for the top of the screen belong only to the main list. INVISIBLE keeps their
     * space when online contacts exist, while GONE collapses it.
     */
    private void updateTopShimmer(boolean isEnabled) {
        if (isEnabled && isMainList) {
            shimmerTopContainer.setVisibility(View.VISIBLE);
            shimmerOnlineContainer.setVisibility(View.VISIBLE);
            shimmerHeaderContainer.setVisibility(View.VISIBLE);

            shimmerTopContainer.startShimmer();
            shimmerOnlineContainer.startShimmer();
            shimmerHeaderContainer.startShimmer();
        } else if ((onlineContacts.size() != 0) && isMainList) {
            shimmerTopContainer.setVisibility(View.INVISIBLE);
            shimmerOnlineContainer.setVisibility(View.INVISIBLE);
            shimmerHeaderContainer.setVisibility(View.INVISIBLE);

            shimmerTopContainer.stopShimmer();
            shimmerOnlineContainer.stopShimmer();
            shimmerHeaderContainer.stopShimmer();
        } else {
            shimmerTopContainer.setVisibility(View.GONE);
            shimmerOnlineContainer.setVisibility(View.GONE);
            shimmerHeaderContainer.setVisibility(View.GONE);

            shimmerTopContainer.stopShimmer();
            shimmerOnlineContainer.stopShimmer();
            shimmerHeaderContainer.stopShimmer();
        }
    }

    /**
     * Blocked lists take their total from loadBlockedCount. Other lists start with the last known
     * shared total, so paging works before the count reply arrives.
     */
    private void fetchContacts() {
        if (isBlockedContact) {
            contactsPresenter.loadBlockedCount();
        } else {
            if(totalContactCount != 0) {
                totalItemCount = totalContactCount;
            }
            contactsPresenter.loadContactCount();
        }
    }

    /**
     * These helpers take the fragment as param and read or write its fields for the anonymous
     * callbacks. Those that wrap a method only forward the call.
     */
    private void setPageIndex(ContactsListFragment param, int pageIndex) {
        param.pageIndex = pageIndex;
    }
    private int getPageIndex() {
        return pageIndex;
    }
    private boolean isMainList() {
        return isMainList;
    }
    private void setListSizeOf(ContactsListFragment param, int listSize) {
        param.listSize = listSize;
    }
    private static int getListSize(ContactsListFragment param) {
        return param.listSize;
    }

    private static List getParticipants(ContactsListFragment param) {
        return param.participants;
    }

    private static int getParticipantCount(ContactsListFragment param) {
        return param.participantCount;
    }

    private static Context getFragmentContext(ContactsListFragment param) {
        return param.fragmentContext;
    }

    /**
     * Posted to the UI thread, because callers include presenter callbacks.
     */
    private void showRecyclerList() {
        if (isFragmentActive()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mRecyclerView.setVisibility(View.VISIBLE);
                    errorView.setVisibility(View.GONE);
                }
            });
        }
    }

    private void setLoadingMoreOf(ContactsListFragment param, boolean isLoadingMore) {
        param.isLoadingMore = isLoadingMore;
    }
    private boolean isLoadingMoreOf(ContactsListFragment param) {
        return param.isLoadingMore;
    }

    private static RecyclerViewAdapter getSearchAdapter(ContactsListFragment param) {
        return param.searchAdapter;
    }

    private static RecyclerViewAdapter getContactsAdapter(ContactsListFragment param) {
        return param.contactsAdapter;
    }

    private static ContactsListPresenter getPresenter(ContactsListFragment param) {
        return param.contactsPresenter;
    }

    private int getTotalItemCount(ContactsListFragment param) {
        return param.totalItemCount;
    }

    private static ContactSelectionListener getSelectListener(ContactsListFragment param) {
        return param.selectListener;
    }

    /**
     * Post-increment: returns the count before adding one. The callers ignore the value.
     */
    private static int incrementTotalItemCount(ContactsListFragment param) {
        return param.totalItemCount++;
    }

    private static RecyclerViewAdapter getGroupAdapter(ContactsListFragment param) {
        return param.groupAdapter;
    }

    private static RecyclerViewAdapter getBlockedAdapter(ContactsListFragment param) {
        return param.blockedAdapter;
    }

    private static boolean isNewGroupPage(ContactsListFragment param) {
        return param.isNewGroupPage;
    }

    private static boolean isDataLoaded(ContactsListFragment param) {
        return param.isDataLoaded;
    }

    private static boolean isBlockedContact(ContactsListFragment param) {
        return param.isBlockedContact;
    }

    private static void addItemsOf(ContactsListFragment param, List<CustomerModel> customerModelList, boolean updateUi) {
        param.addItems(customerModelList,updateUi);
    }

    private static void replaceFooterOf(ContactsListFragment param, String s) {
        param.setFooterItem(s);
    }

    private static void updateTopShimmerOf(ContactsListFragment param, boolean isEnabled) {
        param.updateTopShimmer(isEnabled);
    }

    private static void setLoadingStateOf(ContactsListFragment param, boolean isLoading) {
        param.setMainShimmer(isLoading);
    }

    private static void removeFooterFor(ContactsListFragment param) {
        param.removeFooter();
    }

    private static void setRefreshStateOf(ContactsListFragment param, boolean refreshing, boolean visible) {
        param.setRefreshState(refreshing,visible);
    }

    /**
     * updateUi is passed on as isSearchQuery: true gives the no-search-results wording and false
     * the no-contacts wording. The blocked page takes precedence over both.
     */
    private static void showEmptyStateOf(ContactsListFragment param, boolean updateUi) {
        param.showError(updateUi);
    }

    private static void saveContactsCacheOf(ContactsListFragment param) {
        param.saveContactsCache();
    }

    private static void updateEmptyStateOf(ContactsListFragment param) {
        param.updateEmptyState();
    }

    private static void showListView(ContactsListFragment param) {
        param.showRecyclerList();
    }

    private static void updateGroupModelOf(ContactsListFragment param, CustomerModel customerModel) {
        param.updateGroupSelection(customerModel);
    }

    private static void notifyItemsOf(ContactsListFragment param, List<Object> items) {
        param.onListChanged(items);
    }

    /**
     * Hides the list, shimmer and progress bar, shows the error view, and picks the message in
     * this order: blocked contacts, then search, then no contacts.
     */
    private void showError(boolean isSearchQuery) {
        if (isFragmentActive()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    errorView.setVisibility(View.VISIBLE);
                    mRecyclerView.setVisibility(View.GONE);
                    setLoadingStateOf(ContactsListFragment.this,false);
                    pbUpdate.setVisibility(View.GONE);

                    if (isBlockedContact(ContactsListFragment.this)) {
                        tvErrorMessage.setText(getFragmentContext(ContactsListFragment.this)
                                .getResources().getString(R.string.pm_no_blocked_contacts));
                    } else if (isSearchQuery) {
                        ivError.setImageResource(R.drawable.pm_ic_no_search_result);
                        tvErrorMessage.setText(getFragmentContext(ContactsListFragment.this)
                                .getResources().getString(R.string.pm_no_data_msg));
                    } else {
                        tvErrorMessage.setText(getFragmentContext(ContactsListFragment.this)
                                .getResources().getString(R.string.pm_no_contacts));
                    }
                }
            });
        }
    }

    /**
     * Serves footer retries. Offline taps do nothing and leave the retry footer in place.
     */
    private void loadIfConnected() {
        if (CommonUtils.isNetworkAvailable(fragmentContext)) {
            loadMore(false);
        }
    }
}
