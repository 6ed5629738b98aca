/*
 * Shows the current user's group conversations in a two-column grid. The grid is filled first from
 * a per-user cache, then from ChatListPresenter, and kept current from socket messages passed on
 * to that presenter. The presenter calls back through the RecentChatsView methods, which change
 * the static items list on the UI thread and then store the conversations again through saveCache.
 * Besides Conversation rows, items holds a trailing string footer while a page is loading or has
 * failed. The loadingMore and hasMorePages flags decide when scrolling asks for the next page.
 * onCreateView must bind the views before setupViews uses them, and the listeners it registers are
 * removed in onDestroyView.
 */
package com.elrato.messenger.groups;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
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
import com.elrato.messenger.R;
import com.elrato.messenger.adapter.RecyclerViewAdapter;
import com.elrato.messenger.cache.CacheCallback;
import com.elrato.messenger.cache.CacheManager;
import com.elrato.messenger.cache.Result;
import com.elrato.messenger.conversation.ConversationUtils;
import com.elrato.messenger.groups.socket.ChatListContract;
import com.elrato.messenger.groups.socket.ChatListPresenter;
import com.elrato.messenger.interfaces.ConnectionListener;
import com.elrato.messenger.interfaces.MessageListener;
import com.elrato.messenger.interfaces.ItemClickListener;
import com.elrato.messenger.interfaces.RetryListener;
import com.elrato.messenger.model.Conversation;
import com.elrato.messenger.recentchats.view.RecentChatsView;
import com.elrato.messenger.ui.SpaceItemDecoration;
import com.elrato.messenger.utils.CommonUtils;
import com.elrato.messenger.utils.Logcat;
import com.elrato.messenger.utils.MessengerDatabaseUtils;

import java.util.ArrayList;
import java.util.List;

public class GroupsListFragment extends Fragment
        implements RecentChatsView, MessageListener, ConnectionListener {

    @BindView(R.id.recycler_view)
    public RecyclerView mRecyclerView;
    @BindView(R.id.retry)
    public TextView tvRetry;
    @BindView(R.id.update_progress)
    public ProgressBar pbUpdate;
    @BindView(R.id.swipe_refresh_layout)
    public SwipeRefreshLayout swipeRefreshLayout;
    @BindView(R.id.message_layout)
    public View noChatErrorView;
    @BindView(R.id.shimmer_recycler_view)
    public RecyclerView shimmerRecyclerView;
    @BindView(R.id.error_icon)
    public ImageView ivError;
    @BindView(R.id.error_message)
    public TextView tvErrorMessage;
    @BindView(R.id.shimmer_group_container)
    public ShimmerFrameLayout shimmerViewContainer;

    public Context context;
    public MessengerManager messengerManager;
    public String userId;
    public RecyclerViewAdapter adapter;
    public ChatListContract presenter;
    /**
     * Set to true by the scroll listener when it requests a page, and cleared only in
     * removeFooterItem, so no second request starts while one is still pending.
     */
    public boolean loadingMore = false;
    /**
     * Becomes true once setChats has delivered fresh data; after that, a cache result that arrives
     * late is ignored by loadCache.
     */
    public boolean dataLoaded = false;
    /**
     * Only true when the last page held exactly 30 groups; the scroll listener checks it before
     * paging.
     */
    public boolean hasMorePages = false;
    public List<Object> shimmerItems = new ArrayList<>();
    public CacheManager cacheManager;

    /**
     * Static, so every instance of this fragment shares it; onCreateView replaces it with a new
     * list before the adapter is built, and getChats hands this same list to the presenter.
     */
    public static List<Object> items = new ArrayList<>();

    public static GroupsListFragment newInstance(Bundle bundle) {
        GroupsListFragment fragment = new GroupsListFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        if (mRecyclerView !=null){
            mRecyclerView.smoothScrollToPosition(0);
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Binding has to come before setupViews, because that method touches the bound views right
        // away.
        context = getActivity();
        MessengerDatabaseUtils dbUtils = MessengerDatabaseUtils.getInstance();
        View rootView = inflater.inflate(R.layout.pm_recycler_view, null);
        ButterKnife.bind(this, rootView);
        setupViews();
        // A fresh list is assigned before the adapter is created, so the adapter and every later
        // callback work on the same list object.
        items = new ArrayList<>();
        userId = dbUtils.getCurrentUserId();
        cacheManager = dbUtils.getCacheManagerInstance();
        messengerManager = MessengerManager.getInstance(context);
        messengerManager.addMessageListener(this);
        messengerManager.addConnectionListener(this);
        adapter = new RecyclerViewAdapter(context,
                items,
                true,
                new ItemClickListener() {
                    @Override
                    public void onItemClick(int pos) {
                        // Assumes the tapped row is a Conversation; footer strings would fail this
                        // cast.
                        Conversation group = (Conversation) items.get(pos);
                        ConversationUtils.startConversationActivityForGroupChat(contextOf(GroupsListFragment.this), group);
                    }
                },
                new RetryListener() {
                    @Override
                    public void onRetry(int pos) {
                        // Retrying a page goes through handleLoadMore(false), which reuses the
                        // existing footer instead of adding a second one.
                        if (CommonUtils.isNetworkAvailable(contextOf(GroupsListFragment.this))) {
                            triggerLoadMore(GroupsListFragment.this, false);
                        }
                    }
                });
        mRecyclerView.setAdapter(adapter);
        RecyclerViewAdapter shimmerAdapter = new RecyclerViewAdapter(context, shimmerItems);
        shimmerRecyclerView.setAdapter(shimmerAdapter);
        presenter = new ChatListPresenter(this);
        // The cache is read first so that stored rows can replace the shimmer while loadChats is
        // still waiting for the network.
        loadCache();
        toggleShimmer(true);
        presenter.loadChats();
        presenter.subscribeToEvents();
        setupScrollListener();
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        messengerManager.removeMessageListener(this);
        messengerManager.removeConnectionListener(this);
    }

    private boolean isActive() {
        return isAdded() && getActivity() != null;
    }

    private void setupViews() {
        // Turning off change animations stops notifyItemChanged in replaceChatAt and
        // replaceLastItem from cross-fading the row.
        mRecyclerView.setHasFixedSize(true);
        RecyclerView.ItemAnimator animator = mRecyclerView.getItemAnimator();
        if (animator instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) animator).setSupportsChangeAnimations(false);
        }
        GridLayoutManager gridLayoutManager = new GridLayoutManager(context, 2);
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int pos) {
                // view type 7 rows take the full width of the grid
                return (adapterOf(GroupsListFragment.this).getItemViewType(pos) == RecyclerViewAdapter.FOOTER) ? 2 : 1;
            }
        });
        mRecyclerView.setLayoutManager(gridLayoutManager);
        SpaceItemDecoration itemDecoration = new SpaceItemDecoration(8);
        mRecyclerView.addItemDecoration(itemDecoration);
        tvRetry.setText(context.getResources().getString(R.string.pm_tap_retry));
        swipeRefreshLayout.setColorSchemeResources(R.color.themeButtonColor);
        updateRefreshState(false, false);
        ivError.setImageResource(R.drawable.pm_ic_no_group);
        tvErrorMessage.setText(context.getResources().getString(R.string.pm_no_group));
        shimmerRecyclerView.setHasFixedSize(true);
        RecyclerView.ItemAnimator shimmerAnimator = shimmerRecyclerView.getItemAnimator();
        if (shimmerAnimator instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) shimmerAnimator).setSupportsChangeAnimations(false);
        }
        GridLayoutManager gridLayoutManagerShimmer = new GridLayoutManager(context, 2);
        shimmerRecyclerView.setLayoutManager(gridLayoutManagerShimmer);
        SpaceItemDecoration shimmerDecoration = new SpaceItemDecoration(8);
        shimmerRecyclerView.addItemDecoration(shimmerDecoration);
        // Eight placeholder rows fill the shimmer grid; their content is only the string marker.
        shimmerItems.add("shimmer_item");
        shimmerItems.add("shimmer_item");
        shimmerItems.add("shimmer_item");
        shimmerItems.add("shimmer_item");
        shimmerItems.add("shimmer_item");
        shimmerItems.add("shimmer_item");
        shimmerItems.add("shimmer_item");
        shimmerItems.add("shimmer_item");
    }

    /**
     * The retry banner changes at once, but the refresh state is posted, so it is applied after
     * the layout has been attached. Enabled follows visible, so the pull gesture only works while
     * a refresh is already showing.
     */
    private void updateRefreshState(final boolean visible, boolean isShowRetry) {
        tvRetry.setVisibility(isShowRetry ? View.VISIBLE : View.GONE);
        swipeRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                swipeRefreshLayout.setRefreshing(visible);
                swipeRefreshLayout.setEnabled(visible);
            }
        });
    }

    private void setupScrollListener() {
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // The cast holds because GridLayoutManager extends LinearLayoutManager.
                LinearLayoutManager linearLayoutManager = (LinearLayoutManager) mRecyclerView.getLayoutManager();
                int lastVisiblePos = linearLayoutManager.findLastVisibleItemPosition();
                // Paging starts only when rows exist, more pages are expected, no page is pending
                // and the last row is visible. Example: with 30 rows, reaching position 29
                // triggers the request.
                if (items.size() > 0
                        && hasMore(GroupsListFragment.this)
                        && !isLoadingMore(GroupsListFragment.this)
                        && lastVisiblePos == items.size() - 1) {
                    Logcat.d(GroupsListFragment.class, "Scroll Condition True");
                    // The flag is set before the request, so further scroll events do not queue
                    // more pages.
                    setLoadingMore(GroupsListFragment.this, true);
                    triggerLoadMore(GroupsListFragment.this, true);
                }
            }
        });
    }

    /**
     * Does nothing without a network. Otherwise the retry banner stops taking taps until showError
     * makes it clickable again, and the spinner runs while loadChats refetches.
     */
    private void retryLoad(boolean showRetry) {
        if (CommonUtils.isNetworkAvailable(context)) {
            tvRetry.setClickable(false);
            updateRefreshState(true, showRetry);
            presenter.loadChats();
        }
    }

    /**
     * Only Conversation rows are kept, so footer strings never reach the cache. They are wrapped
     * in one Conversation under a per-user key. An empty list writes nothing, so the stored entry
     * keeps its earlier contents.
     */
    private void saveCache() {
        try {
            List<Conversation> chats = new ArrayList<>();
            for (Object item : items) {
                if (item instanceof Conversation) {
                    chats.add((Conversation) item);
                }
            }
            if (chats.size() > 0) {
                Conversation conversation = new Conversation(chats);
                cacheManager.putAsync("group_chat_cache" + userId, conversation, Conversation.class, null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void loadCache() {
        try {
            cacheManager.getAsync("group_chat_cache" + userId, Conversation.class, new CacheCallback<Conversation>() {
                @Override
                public void onResult(Result<Conversation> result) {
                    // A cache hit is applied only if setChats has not already delivered data. In
                    // that case the shimmer is replaced by the cached rows, and the update spinner
                    // shows unless the retry banner is visible.
                    if (result.getCachedObject() != null) {
                        List<Conversation> cachedChats = result.getCachedObject().getSubConversations();
                        if (cachedChats != null && cachedChats.size() > 0 && !isDataLoaded(GroupsListFragment.this)) {
                            setShimmerVisible(GroupsListFragment.this, false);
                            pbUpdate.bringToFront();
                            pbUpdate.setVisibility(tvRetry.getVisibility() == View.GONE ? View.VISIBLE : View.GONE);
                            items.clear();
                            items.addAll(cachedChats);
                            adapterOf(GroupsListFragment.this).notifyDataSetChanged();
                        }
                    }
                }

                // A cache failure is ignored; the network load started in onCreateView still fills
                // the list.
                @Override
                public void onError(Exception exception) {

                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * With loadMore true, a new "load_more" footer is added after the last row. With false, the
     * existing last row (a failed-request footer) is turned back into "load_more". In both cases
     * the page offset is items.size() - 1, the count of rows before the footer. Example: 30 groups
     * plus footer give 31 items, so the offset is 30.
     */
    private void handleLoadMore(boolean loadMore) {
        if (loadMore) {
            postLoadMore();
        } else {
            replaceLastItem("load_more");
            presenter.loadChatsPage(items.size() - 1);
        }
    }

    private void postLoadMore() {
        // Posting to the RecyclerView defers the insert until the current scroll callback has
        // finished, because the insert cannot be made during that callback.
        mRecyclerView.post(new Runnable() {
            @Override
            public void run() {
                items.add("load_more");
                adapterOf(GroupsListFragment.this).notifyItemInserted(items.size() - 1);
                presenterOf(GroupsListFragment.this).loadChatsPage(items.size() - 1);
            }
        });
    }

    /**
     * Assumes the last item is the footer. After the removal the list size equals the removed
     * index. Example: 31 items become 30, so position 30 is reported as removed. Clearing
     * loadingMore here lets the next scroll trigger paging again.
     */
    private void removeFooterItem() {
        loadingMore = false;
        items.remove(items.size() - 1);
        adapter.notifyItemRemoved(items.size());
    }

    /**
     * Throws on an empty list; callers use it only while a footer is the last row.
     */
    private void replaceLastItem(String str) {
        items.set(items.size() - 1, str);
        adapter.notifyItemChanged(items.size() - 1);
    }

    private void toggleShimmer(boolean visibility) {
        if (visibility) {
            shimmerViewContainer.setVisibility(View.VISIBLE);
            shimmerViewContainer.startShimmer();
        } else {
            shimmerViewContainer.setVisibility(View.GONE);
            shimmerViewContainer.stopShimmer();
        }
    }

    private void showEmptyState() {
        // Skipped when the fragment is detached, since there is no activity to post to. Otherwise
        // it stops the shimmer and the update spinner, empties the list and shows the no-groups
        // message.
        if (isActive()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setShimmerVisible(GroupsListFragment.this, false);
                    pbUpdate.setVisibility(View.GONE);
                    items.clear();
                    adapterOf(GroupsListFragment.this).setItems(items);
                    noChatErrorView.setVisibility(View.VISIBLE);
                    items.clear();
                    adapterOf(GroupsListFragment.this).notifyDataSetChanged();
                }
            });
        }
    }

    private void hideEmptyState() {
        if (isActive()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    noChatErrorView.setVisibility(View.GONE);
                }
            });
        }
    }

    @OnClick(R.id.retry)
    public void onRetryClick() {
        retryLoad(false);
    }

    @Override
    public MessengerManager getSocket() {
        return messengerManager;
    }

    /**
     * Called when the socket connects again; it always re-subscribes to events. If the retry
     * banner was showing, the banner switches to a connecting message, a reload starts with the
     * banner kept visible, and the shimmer returns when the list is empty.
     */
    @Override
    public void onConnecting() {
        try {
            presenter.subscribeToEvents();
            if (isActive() && tvRetry.getVisibility() == View.VISIBLE) {
                tvRetry.setText(context.getResources().getString(R.string.pm_connecting) + "...");
                tvRetry.setBackgroundResource(R.color.pm_connected);
                retryLoad(true);
                if (items.size() == 0) {
                    toggleShimmer(true);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setChats(List<Conversation> groups) {
        // a full page of 30 means more pages may follow
        hasMorePages = groups.size() == 30;
        // Set before the UI work so that a cache callback arriving afterwards cannot overwrite the
        // fresh rows.
        dataLoaded = true;
        hideEmptyState();
        if (isActive()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Replaces everything, including cached rows and any footer, on the UI thread
                    // that lays the list out.
                    items.clear();
                    items.addAll(groups);
                    setShimmerVisible(GroupsListFragment.this, false);
                    adapterOf(GroupsListFragment.this).notifyDataSetChanged();
                    pbUpdate.setVisibility(View.GONE);
                    setRefreshState(GroupsListFragment.this, false, false);
                    persistItems(GroupsListFragment.this);
                }
            });
        }
    }

    @Override
    public void notifyChatsChanged() {
        if (isActive()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    adapterOf(GroupsListFragment.this).notifyDataSetChanged();
                }
            });
        }
    }

    @Override
    public void showNoChats() {
        hasMorePages = false;
        showEmptyState();
    }

    @Override
    public void addChat(Conversation group) {
        // Only groups that are not already listed (compared with equals) are added, and each new
        // one goes to the top.
        if (group.isGroup() && !items.contains(group)) {
            hideEmptyState();
            if (isActive()) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        items.add(0, group);
                        adapterOf(GroupsListFragment.this).notifyDataSetChanged();
                    }
                });
            }
        }
    }

    @Override
    public void replaceChatAt(final int index, Conversation group) {
        // The list is changed directly on the calling thread, while only the adapter notice is
        // posted to the RecyclerView.
        items.set(index, group);
        mRecyclerView.post(new Runnable() {
            @Override
            public void run() {
                adapterOf(GroupsListFragment.this).notifyItemChanged(index);
            }
        });
        saveCache();
    }

    @Override
    public void updateChat(final Conversation group) {
        if (isActive()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Removing and then reinserting moves an existing group to the top; a group
                    // that was not listed is simply added at the top.
                    items.remove(group);
                    items.add(0, group);
                    adapterOf(GroupsListFragment.this).notifyDataSetChanged();
                    hideNoChatError(GroupsListFragment.this);
                    persistItems(GroupsListFragment.this);
                }
            });
        }
    }

    @Override
    public void removeChat(final Conversation group) {
        if (isActive()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    items.remove(group);
                    adapterOf(GroupsListFragment.this).notifyDataSetChanged();
                    // Removing the last group shows the no-groups message instead of an empty
                    // grid.
                    if (items.size() == 0) {
                        showNoChatError(GroupsListFragment.this);
                    }
                    persistItems(GroupsListFragment.this);
                }
            });
        }
    }

    @Override
    public List<Object> getChats() {
        return items;
    }

    @Override
    public void appendChats(final List<Conversation> groups) {
        if (isActive()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The footer is removed before the new rows are added, so they follow the
                    // earlier groups and the footer does not stay in the middle. A full page of 30
                    // keeps paging on.
                    removeFooter(GroupsListFragment.this);
                    setHasMore(GroupsListFragment.this, groups.size() == 30);
                    items.addAll(groups);
                    adapterOf(GroupsListFragment.this).notifyDataSetChanged();
                    persistItems(GroupsListFragment.this);
                }
            });
        }
    }

    @Override
    public void showError(String error) {
        if (isActive()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A failed full load stops paging, makes the retry banner clickable and shows
                    // it, and stops the refresh spinner.
                    setHasMore(GroupsListFragment.this, false);
                    pbUpdate.setVisibility(View.GONE);
                    setShimmerVisible(GroupsListFragment.this, false);
                    tvRetry.setBackgroundResource(R.color.pm_black_translucent);
                    tvRetry.setText(contextOf(GroupsListFragment.this).getResources().getString(R.string.pm_tap_retry));
                    tvRetry.bringToFront();
                    tvRetry.setClickable(true);
                    setRefreshState(GroupsListFragment.this, false, true);
                }
            });
        }
    }

    @Override
    public void showNoMoreChats() {
        if (isActive()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Removing the footer also clears loadingMore, and paging stays off until a
                    // later full page turns it on again.
                    removeFooter(GroupsListFragment.this);
                    setHasMore(GroupsListFragment.this, false);
                }
            });
        }
    }

    @Override
    public void showUpdateError(String message) {
        if (isActive()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The footer becomes "retry_request"; the adapter's RetryListener later calls
                    // handleLoadMore(false), which turns it back into "load_more" and asks again
                    // for the same offset.
                    setFooterItem(GroupsListFragment.this, "retry_request");
                }
            });
        }
    }

    @Override
    public void onMessageArrived(String topic, String message) {
        // Every socket message goes to the presenter, which decides whether to call addChat,
        // updateChat, removeChat or replaceChatAt.
        presenter.handleEvent(topic, message);
    }

    /**
     * These static helpers let the anonymous listeners and Runnables above reach this fragment's
     * private state through an explicit fragment reference.
     */
    public static Context contextOf(final GroupsListFragment fragment) {
        return fragment.context;
    }

    public static RecyclerViewAdapter adapterOf(final GroupsListFragment fragment) {
        return fragment.adapter;
    }

    public static void triggerLoadMore(final GroupsListFragment fragment, boolean loadMore) {
        fragment.handleLoadMore(loadMore);
    }

    public static void setFooterItem(final GroupsListFragment fragment, String str) {
        fragment.replaceLastItem(str);
    }

    public static ChatListContract presenterOf(final GroupsListFragment fragment) {
        return fragment.presenter;
    }

    public static boolean setHasMore(final GroupsListFragment fragment, boolean hasMore) {
        return fragment.hasMorePages = hasMore;
    }

    public static void removeFooter(final GroupsListFragment fragment) {
        fragment.removeFooterItem();
    }

    public static void showNoChatError(final GroupsListFragment fragment) {
        fragment.showEmptyState();
    }

    public static void hideNoChatError(final GroupsListFragment fragment) {
        fragment.hideEmptyState();
    }

    public static void persistItems(final GroupsListFragment fragment) {
        fragment.saveCache();
    }

    public static void setRefreshState(final GroupsListFragment fragment, boolean refreshing, boolean showRetry) {
        fragment.updateRefreshState(refreshing, showRetry);
    }

    public static void setShimmerVisible(final GroupsListFragment fragment, boolean visibility) {
        fragment.toggleShimmer(visibility);
    }

    public static boolean hasMore(final GroupsListFragment fragment) {
        return fragment.hasMorePages;
    }

    public static boolean isLoadingMore(final GroupsListFragment fragment) {
        return fragment.loadingMore;
    }

    public static boolean setLoadingMore(final GroupsListFragment fragment, boolean loadingMore) {
        return fragment.loadingMore = loadingMore;
    }

    public static boolean isDataLoaded(final GroupsListFragment fragment) {
        return fragment.dataLoaded;
    }

}
