/*
 * Shows the user's recent calls as a paged, pull-to-refresh list: cached calls are shown first,
 * then the presenter loads fresh pages and calls back through the RecentCallsView methods. Each
 * callback changes the shared items list, which the adapter also holds, then notifies the adapter
 * and re-saves the CallThread entries to the per-user cache. While paging, items ends with a
 * String footer, "load_more" or "retry_request", that the adapter draws as a loading or retry row.
 * MessengerManager message and connection events go to the presenter. onCreateView must run before
 * any callback, because it creates items, the adapter and the presenter.
 */
package com.elrato.messenger.voiceVideoCall;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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
import com.elrato.messenger.Constants;
import com.elrato.messenger.MessengerManager;
import com.elrato.messenger.cache.CacheCallback;
import com.elrato.messenger.cache.CacheManager;
import com.elrato.messenger.cache.Result;
import com.elrato.messenger.interfaces.ActionSelectListener;
import com.elrato.messenger.interfaces.ConnectionListener;
import com.elrato.messenger.interfaces.MessageListener;
import com.elrato.messenger.interfaces.ItemClickListener;
import com.elrato.messenger.interfaces.ItemLongClickListener;
import com.elrato.messenger.interfaces.RetryListener;
import com.elrato.messenger.utils.ChatOptionsDialog;
import com.elrato.messenger.utils.CommonUtils;
import com.elrato.messenger.utils.Logcat;
import com.elrato.messenger.utils.MessengerDatabaseUtils;
import com.elrato.messenger.utils.PermissionHelper;
import com.elrato.messenger.utils.UserPrefs;
import com.elrato.messenger.voiceVideoCall.presenter.CallChannelContract;
import com.elrato.messenger.voiceVideoCall.presenter.CallChannelPresenter;
import com.elrato.messenger.voiceVideoCall.calls.CallThread;
import com.elrato.messenger.voiceVideoCall.views.RecentCallsView;
import com.garlavia.mobiapp.R;
import com.elrato.messenger.R2;

import java.util.ArrayList;
import java.util.List;

public class CallListFragment extends Fragment implements MessageListener, ConnectionListener,ActionSelectListener,RecentCallsView {

    /**
     * Holds CallThread rows plus at most one trailing String footer; the adapter reads this same
     * list instance, so any change here must be followed by an adapter notify.
     */
    public List<Object> items;
    @BindView(R2.id.recycler_view)
    public RecyclerView mRecyclerView;
    @BindView(R2.id.error_message)
    public TextView tvErrorMessage;
    @BindView(R2.id.error_icon)
    public ImageView ivError;
    @BindView(R2.id.message_layout)
    public View noCallLogErrorView;
    @BindView(R2.id.swipe_refresh_layout)
    public SwipeRefreshLayout swipeRefreshLayout;
    @BindView(R2.id.shimmer_view_container)
    public ShimmerFrameLayout shimmerViewContainer;
    @BindView(R.id.update_progress)
    public ProgressBar pbUpdate;
    @BindView(R.id.retry)
    public TextView tvRetry;
    /**
     * Set when a footer page request starts and cleared only in removeLoadMoreItem, so the scroll
     * listener asks for one page at a time.
     */
    public boolean isLoadingMore = false;
    /**
     * Once the presenter has delivered a list, a late cache result is dropped, so older cached
     * calls cannot replace fresh ones.
     */
    public boolean isInitialLoaded = false;
    /**
     * True only when the last page returned was full; every error, empty or stop path sets it
     * false.
     */
    public boolean hasMore = false;
    public CallLogsAdapter adapter;
    public MessengerManager messengerManager;
    public ChatOptionsDialog optionsDialog;

    public CacheManager cacheManager;
    public String currentUserId;
    public Context context;
    public CallChannelContract presenter;
    public PermissionHelper confirmDialog;

    public static CallListFragment newInstance(Bundle b) {
        CallListFragment fragment = new CallListFragment();
        fragment.setArguments(b);
        return fragment;
    }

    @Override
    public void onConnecting() {
        try {
            presenter.subscribe();
            if (isActivityReady() && tvRetry.getVisibility() == View.VISIBLE) {
                tvRetry.setText(context.getResources().getString(R.string.pm_connecting) + "...");
                tvRetry.setBackgroundResource(R.color.pm_connected);
                refresh(true);
                if (items.size() == 0) showShimmer(true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onMessageArrived(String topic, String message) {
        presenter.onMessage(topic, message);
    }

    /**
     * Replaces the whole list with the first page; for example, 30 calls set hasMore to true, so
     * reaching row 29 asks for page two, while 12 calls end paging. It also hides the shimmer, the
     * update spinner and the refresh indicator.
     */
    @Override
    public void setCalls(final List<CallThread> list) {
        // a full page of 30 means more calls may follow
        hasMore = list.size() == 30;
        hideEmptyView();
        isInitialLoaded = true;
        if (isActivityReady()) getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The adapter's list changes on the UI thread only.
                items.clear();
                items.addAll(list);
                showShimmer(false);
                pbUpdate.setVisibility(View.GONE);
                setRefreshing(false, false);
                adapter.notifyDataSetChanged();
                saveCallLogs();
            }
        });
    }

    /**
     * Puts the call at the top; removing it first keeps a thread that is already listed from
     * showing twice. The list change runs on the UI thread, but the missed-call logic below runs
     * right away on the calling thread.
     */
    @Override
    public void addCall(final CallThread callThread) {
        if (isActivityReady()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    items.remove(callThread);
                    items.add(0, callThread);
                    adapter.notifyDataSetChanged();
                    hideEmptyView();
                    saveCallLogs();
                }
            });
            // state "3" is a missed call
            if (!isMenuVisible()) {
                // While this list is not the visible menu page, the stored count is pushed back,
                // for example 2 stored plus a missed call gives 3, and any other state pushes 2
                // unchanged.
                int missedCallCount = UserPrefs.getMissedCallCount(this.context);
                int count = callThread.getLastState().equals("3") ? missedCallCount + 1 : missedCallCount;
                MessengerDatabaseUtils.getInstance().onMissedCallUpdate(count);
            } else if (callThread.getLastState().equals("3")) {
                presenter.release();
            }
        }
    }

    /**
     * The list slot is replaced at once on the calling thread, and only the notify is posted to
     * the view. The position must be a valid index.
     */
    @Override
    public void updateCall(final int position, final CallThread callThread) {
        items.set(position, callThread);
        mRecyclerView.post(new Runnable() {
            @Override
            public void run() {
                adapter.notifyItemChanged(position);
            }
        });
        saveCallLogs();
    }

    /**
     * The action string is not read, so every option from the dialog leads to the delete
     * confirmation. The thread is captured now, and the presenter gets both its position and its
     * thread id.
     */
    @Override
    public void onActionSelected(final int position, String action) {
        final CallThread callThread = (CallThread) items.get(position);
        confirmDialog.confirmDeleteCalls(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                presenter.deleteCall(position, callThread.getThreadId());
            }
        });
    }

    /**
     * The footer is removed before the new page is appended, so the footer must be the last
     * element when this runs.
     */
    @Override
    public void addCalls(final List<CallThread> calls) {
        if (isActivityReady()) getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                removeLoadMoreItem();
                hasMore = calls.size() == 30;
                items.addAll(calls);
                adapter.notifyDataSetChanged();
                saveCallLogs();
            }
        });
    }

    @Override
    public MessengerManager getMessengerManager() {
        return messengerManager;
    }

    /**
     * Turns the footer into the "retry_request" row; tapping it reaches the adapter's
     * RetryListener, which calls handleLoadMore(false).
     */
    @Override
    public void showPageError(final String error) {
        if (isActivityReady()) getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setFooterText("retry_request");
            }
        });
    }

    /**
     * Failure of a full load: the banner becomes a clickable tap-to-retry bar, paging stops, and
     * forceShow keeps the banner visible.
     */
    @Override
    public void showError(final String error) {
        if (isActivityReady()) getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                pbUpdate.setVisibility(View.GONE);
                showShimmer(false);
                tvRetry.setBackgroundResource(R.color.pm_black_translucent);
                tvRetry.setText(context.getResources().getString(R.string.pm_tap_retry));
                tvRetry.bringToFront();
                tvRetry.setClickable(true);
                hasMore = false;
                setRefreshing(false, true);
            }
        });
    }

    @Override
    public void reloadCalls() {
        refresh(false);
    }

    @Override
    public void showNoCalls() {
        // hasMore is cleared before the posted clear, so the scroll listener cannot start paging
        // on an emptied list.
        hasMore = false;
        showEmptyState();
    }

    @Override
    public void stopPaging() {
        // Ends paging after the footer has been shown, by removing it without appending data.
        if (isActivityReady()) getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                removeLoadMoreItem();
                hasMore = false;
            }
        });
    }

    @Override
    public void notifyCallsChanged() {
        if (isActivityReady()) getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                adapter.notifyDataSetChanged();
                saveCallLogs();
            }
        });
    }

    @Override
    public List<Object> getItems() {
        return items;
    }

    /**
     * Runs again when the fragment is re-attached; it scrolls to the top only if views are already
     * bound.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        if (mRecyclerView != null) mRecyclerView.smoothScrollToPosition(0);
    }

    /**
     * Order matters: items exists before the adapter, the adapter is set before the cache load,
     * whose callback notifies it, and the presenter is built before loadCalls and subscribe. The
     * shimmer shows until the cache or the presenter answers.
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        context = getActivity();
        View view = inflater.inflate(R.layout.pm_recycler_view, null);
        ButterKnife.bind(this, view);
        items = new ArrayList<>();

        MessengerDatabaseUtils databaseUtils = MessengerDatabaseUtils.getInstance();
        cacheManager = databaseUtils.getCacheManagerInstance();
        currentUserId = databaseUtils.getCurrentUserId();

        messengerManager = MessengerManager.getInstance(context);
        messengerManager.addMessageListener(this);
        messengerManager.addConnectionListener(this);
        optionsDialog = new ChatOptionsDialog(context);
        optionsDialog.setListener(this);
        optionsDialog.setTitle(context.getResources().getString(R.string.pm_call));
        confirmDialog = new PermissionHelper(context, true);
        setupRecyclerView();
        adapter = new CallLogsAdapter(context, items, new ItemClickListener() {
            @Override
            public void onItemClick(int position) {
                if (position < items.size()) {
                    CallThread callLogModel = (CallThread) items.get(position);
                    Intent intent = new Intent(context, CallHistoryActivity.class);
                    intent.putExtra("call_log_model", callLogModel);
                    Logcat.d(CallListFragment.class, "getCallsHistoryArray: " + callLogModel.getCallsJson());
                    startActivity(intent);
                }
            }
        }, new ItemLongClickListener() {
            @Override
            public void onItemLongClick(int position) {
                optionsDialog.showOptions(position, Constants.RECENT_CALL_OPTIONS);
            }
        }, new RetryListener() {
            @Override
            public void onRetry(int position) {
                // Only with a network does a retry reuse the existing footer slot, turning it back
                // into a loading row.
                if (CommonUtils.isNetworkAvailable(context)) handleLoadMore(false);
            }
        });

        mRecyclerView.setAdapter(adapter);
        presenter = new CallChannelPresenter(this);
        loadCachedCallLogs();
        showShimmer(true);
        presenter.loadCalls();
        presenter.subscribe();
        setupScrollListener();
        return view;
    }

    /**
     * Called as this page becomes visible or hidden; context is null until the view is created, so
     * early calls are skipped. The presenter is released only when becoming visible with a nonzero
     * missed count.
     */
    @Override
    public void setMenuVisibility(boolean menuVisible) {
        super.setMenuVisibility(menuVisible);
        if (context != null && menuVisible && UserPrefs.getMissedCallCount(context) != 0) presenter.release();
    }

    private void showShimmer(boolean isShow) {
        if (isShow) {
            shimmerViewContainer.setVisibility(View.VISIBLE);
            shimmerViewContainer.startShimmer();
        } else {
            shimmerViewContainer.setVisibility(View.GONE);
            shimmerViewContainer.stopShimmer();
        }
    }

    /**
     * forceShow alone decides whether the retry banner is visible. The swipe layout is enabled
     * only while refreshing, so the pull gesture stays off otherwise; the change is posted so that
     * it runs after layout.
     */
    private void setRefreshing(final boolean isRefresh, final boolean forceShow) {
        tvRetry.setVisibility(forceShow ? View.VISIBLE : View.GONE);
        swipeRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                swipeRefreshLayout.setRefreshing(isRefresh);
                swipeRefreshLayout.setEnabled(isRefresh);
            }
        });
    }

    /**
     * Does nothing when offline. The banner is made unclickable to block repeat taps while this
     * load runs, and stays visible only when called from onConnecting.
     */
    private void refresh(boolean isFromConnecting) {
        if (CommonUtils.isNetworkAvailable(context)) {
            tvRetry.setClickable(false);
            setRefreshing(true, isFromConnecting);
            presenter.loadCalls();
        }
    }

    /**
     * Overwrites the last element, so a footer must already be at the end of the list.
     */
    private void setFooterText(final String text) {
        items.set(items.size() - 1, text);
        adapter.notifyItemChanged(items.size() - 1);
    }

    /**
     * Turning off change animations keeps notifyItemChanged from cross-fading rows. A one-span
     * GridLayoutManager is a LinearLayoutManager subclass, which the cast in the scroll listener
     * depends on.
     */
    private void setupRecyclerView() {
        mRecyclerView.setHasFixedSize(true);
        RecyclerView.ItemAnimator animator = mRecyclerView.getItemAnimator();
        if (animator instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) animator).setSupportsChangeAnimations(false);
        }
        GridLayoutManager glm = new GridLayoutManager(context, 1);
        mRecyclerView.setLayoutManager(glm);
        tvRetry.setText(context.getResources().getString(R.string.pm_tap_retry));
        swipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary);
        setRefreshing(false, false);
        ivError.setImageResource(R.drawable.pm_ic_no_call_log);
        tvErrorMessage.setText(context.getResources().getString(R.string.pm_no_call_logs));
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
                LinearLayoutManager layoutManager = (LinearLayoutManager) mRecyclerView.getLayoutManager();
                int lastVisibleItem = layoutManager.findLastVisibleItemPosition();
                if (items.size() > 0 && hasMore && !isLoadingMore && lastVisibleItem == items.size() - 1) {
                    Logcat.d(CallListFragment.class, "Scroll Condition True");
                    isLoadingMore = true;
                    handleLoadMore(true);
                }
            }
        });
    }

    /**
     * Only CallThread rows are kept, so footers are never cached. They are wrapped in one
     * CallThread container under a key per user; when no calls remain, nothing is written.
     */
    private void saveCallLogs() {
        int size = this.items.size();
        List<CallThread> logModels = new ArrayList<>();
        for (int i = 0; i < size; i++) {
            if (items.get(i) instanceof CallThread)
                logModels.add((CallThread) items.get(i));
        }
        if (logModels.size() > 0) {
            CallThread callThreadList = new CallThread(logModels);
            String key = "call_logs_cache" + currentUserId;
            cacheManager.putAsync(key, callThreadList, CallThread.class, null);
        }
    }

    /**
     * Reads the cached container; an empty cache or a list already delivered by the presenter
     * leaves the screen as it is. Otherwise the cached rows replace the shimmer, and the update
     * spinner marks that a fresh load is pending unless the retry banner is visible.
     */
    private void loadCachedCallLogs() {
        try {
            String cacheKey = "call_logs_cache" + currentUserId;
            cacheManager.getAsync(cacheKey, CallThread.class, new CacheCallback<CallThread>() {
                @Override
                public void onResult(Result<CallThread> result) {
                    if (result.getCachedObject() != null) {
                        List<CallThread> callLogModels = result.getCachedObject().getThreads();
                        if (callLogModels == null || callLogModels.size() <= 0 || isInitialLoaded) return;
                        showShimmer(false);
                        pbUpdate.bringToFront();
                        pbUpdate.setVisibility(tvRetry.getVisibility() != View.GONE ? View.GONE : View.VISIBLE);
                        items.clear();
                        items.addAll(callLogModels);
                        adapter.notifyDataSetChanged();
                    }
                }

                @Override
                public void onError(Exception exception) {

                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @OnClick(R.id.retry)
    public void onRetryClick() {
        refresh(false);
    }

    /**
     * Guards every UI post from callbacks that can come after the fragment has left its activity.
     */
    private boolean isActivityReady() {
        return isAdded() && getActivity() != null;
    }

    /**
     * true comes from scrolling and appends a new footer. false comes from the retry row and
     * reuses the existing footer, whose index, items.size() - 1, equals the number of calls before
     * it.
     */
    private void handleLoadMore(boolean isLoadMore) {
        if (isLoadMore) appendLoadMoreItem();
        else {
            setFooterText("load_more");
            presenter.loadPage(items.size() - 1);
        }
    }

    /**
     * Posted because RecyclerView does not allow adapter changes inside a scroll callback. The
     * offset is read after the add, so with 30 calls it is 30.
     */
    private void appendLoadMoreItem() {
        mRecyclerView.post(new Runnable() {
            @Override
            public void run() {
                items.add("load_more");
                adapter.notifyItemInserted(items.size() - 1);
                presenter.loadPage(items.size() - 1);
            }
        });
    }

    /**
     * Removes the last element whatever its type. After removal, items.size() equals the old
     * footer index; for example, 31 elements go down to 30, and 30 is notified. It also re-enables
     * scroll paging.
     */
    private void removeLoadMoreItem() {
        isLoadingMore = false;
        items.remove(items.size() - 1);
        adapter.notifyItemRemoved(items.size());
    }

    /**
     * Clears every row and shows the no-call-log view; saveCallLogs then finds no calls and writes
     * nothing.
     */
    private void showEmptyState() {
        if (isActivityReady()) getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                pbUpdate.setVisibility(View.GONE);
                noCallLogErrorView.setVisibility(View.VISIBLE);
                showShimmer(false);
                items.clear();
                adapter.notifyDataSetChanged();
                saveCallLogs();
            }
        });
    }

    /**
     * Only hides the empty view; showing it again happens only in showEmptyState.
     */
    private void hideEmptyView() {
        if (isActivityReady()) getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                noCallLogErrorView.setVisibility(View.GONE);
            }
        });
    }
}
