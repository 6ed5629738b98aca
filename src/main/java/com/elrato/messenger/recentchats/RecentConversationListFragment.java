/*
 * Shows the signed-in user's recent conversations in a paged RecyclerView and keeps that list in
 * step with a presenter, the messenger socket and a per-user cache. onCreateView builds the shared
 * conversations list, hands it to the adapter, shows any cached copy and asks the presenter for
 * fresh data. The presenter then calls back through the RecentChatsView methods, which change the
 * list on the UI thread and write it back to the cache. The list holds Conversation objects plus a
 * trailing String footer ("load_more" or "retry_request") while a further page is fetched. The
 * loadingMore, hasMoreData and dataLoaded flags gate paging and decide whether a late cache read
 * may still replace the list.
 */
package com.elrato.messenger.recentchats;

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
import com.elrato.messenger.Constants;
import com.elrato.messenger.MessengerManager;
import com.elrato.messenger.adapter.RecyclerViewAdapter;
import com.elrato.messenger.cache.CacheCallback;
import com.elrato.messenger.cache.CacheManager;
import com.elrato.messenger.cache.Result;
import com.elrato.messenger.conversation.ConversationUtils;
import com.elrato.messenger.interfaces.ActionSelectListener;
import com.elrato.messenger.interfaces.ConnectionListener;
import com.elrato.messenger.interfaces.MessageListener;
import com.elrato.messenger.interfaces.ItemClickListener;
import com.elrato.messenger.interfaces.ItemLongClickListener;
import com.elrato.messenger.interfaces.RetryListener;
import com.elrato.messenger.model.Conversation;
import com.elrato.messenger.recentchats.presenter.RecentChatsPresenter;
import com.elrato.messenger.recentchats.presenter.RecentChatsPresenterImpl;
import com.elrato.messenger.recentchats.view.RecentChatsView;
import com.elrato.messenger.utils.ChatOptionsDialog;
import com.elrato.messenger.utils.CommonUtils;
import com.elrato.messenger.utils.Logcat;
import com.elrato.messenger.utils.MessengerDatabaseUtils;
import com.elrato.messenger.utils.PermissionHelper;
import com.garlavia.mobiapp.R;

import java.util.ArrayList;
import java.util.List;

public class RecentConversationListFragment extends Fragment implements RecentChatsView, MessageListener, ConnectionListener, ActionSelectListener {


    @BindView(R.id.recycler_view)
    public RecyclerView mRecyclerView;
    @BindView(R.id.update_progress)
    public ProgressBar pbUpdate;
    @BindView(R.id.retry)
    public TextView tvRetry;
    @BindView(R.id.swipe_refresh_layout)
    public SwipeRefreshLayout swipeRefreshLayout;
    @BindView(R.id.message_layout)
    public View noChatErrorView;
    @BindView(R.id.error_icon)
    public ImageView ivError;
    @BindView(R.id.error_message)
    public TextView tvErrorMessage;
    @BindView(R.id.shimmer_view_container)
    public ShimmerFrameLayout shimmerViewContainer;
    public CacheManager cacheManager;
    public String currentUserId;
    public Context context;
    /**
     * loadingMore is set when a page request starts and cleared only by removeFooter. hasMoreData
     * is true only after a page of exactly 30. dataLoaded turns true on the first setChats and
     * from then on stops loadCache from replacing the list.
     */
    public boolean loadingMore = false,dataLoaded=false,hasMoreData=false;
    /**
     * Shared by reference with the adapter, so every change here must be followed by a notify
     * call; entries are Conversation objects or String footer values.
     */
    public List<Object> conversations;
    public RecyclerViewAdapter adapter;
    public RecentChatsPresenter presenter;
    public MessengerManager messenger;
    public ChatOptionsDialog optionsDialog;
    public PermissionHelper actionHandler;


    /**
     * Use this factory so the bundle is kept as the fragment's arguments and survives re-creation
     * by the framework.
     */
    public static RecentConversationListFragment newInstance(Bundle bundle) {
        RecentConversationListFragment chatListFragment = new RecentConversationListFragment();
        chatListFragment.setArguments(bundle);
        return chatListFragment;
    }


    /**
     * Precondition: the entry at position is a Conversation and not a footer string, or the cast
     * throws.
     */
    private void startConversation(int position) {
        Conversation conversation = (Conversation) conversations.get(position);
        ConversationUtils.startConversationActivity(context, conversation);
    }

    /**
     * Overwrites the last entry, so a footer must already be at the end; this switches it between
     * "load_more" and "retry_request" without changing the list size.
     */
    private void replaceFooter(String type) {

        conversations.set(conversations.size() - 1, type);
        adapter.notifyItemChanged(conversations.size() - 1);
    }

    /**
     * With isPagination a new footer is appended and the request is posted. Otherwise the existing
     * footer is switched back to "load_more" and the same offset is requested again. The offset is
     * size - 1 because the footer is counted: 30 chats plus a footer give size 31 and offset 30.
     */
    private void requestMore(boolean isPagination) {

        if (isPagination)
            addLoadMoreFooter();
        else {
            replaceFooter("load_more");
            presenter.loadChatsFrom(conversations.size() - 1);
        }
    }

    /**
     * The retry strip changes at once, but the refresh state is posted so it applies after layout.
     * setEnabled follows refresh, so the pull gesture is enabled only while a refresh runs.
     */
    private void setRefreshState(final boolean refresh, boolean showRetry) {
        tvRetry.setVisibility(showRetry?View.VISIBLE:View.GONE);
        swipeRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                swipeRefreshLayout.setRefreshing(refresh);
                swipeRefreshLayout.setEnabled(refresh);
            }
        });
    }

    /**
     * Picks the option list for a long-pressed row. Active groups and muted one-to-one chats
     * choose by isPinned between the _UNMUTE and _MUTE lists. A one-to-one chat that is not muted
     * does the same only when it has more than one member and is not deleted. Every other case
     * gets GROUP_CHAT_OPTIONS. The dialog reports the choice through onActionSelected with the
     * same position.
     */
    private void showOptions(int position) {

        Conversation conversation = (Conversation) conversations.get(position);
        List<String> options;
        if (conversation.isGroup() && conversation.isAllActive()) {
            if (conversation.isPinned())
                options = Constants.GROUP_CHAT_WITH_UNMUTE_OPTIONS;
            else
                options = Constants.GROUP_CHAT_WITH_MUTE_OPTIONS;
            optionsDialog.showOptions(position, options);
        } else if (! conversation.isGroup()) {
            if (conversation.isMuted()) {
                if (conversation.isPinned())
                    options = Constants.ONE_TO_ONE_CHAT_BLOCKED_WITH_UNMUTE;
                else
                    options = Constants.ONE_TO_ONE_CHAT_BLOCKED_WITH_MUTE;
                optionsDialog.showOptions(position, options);
            } else {
                if(conversation.getMembers().size()>1&&!conversation.isDeleted()) {
                    if (conversation.isPinned())
                        options = Constants.ONE_TO_ONE_CHAT_WITH_UNMUTE;
                    else
                        options = Constants.ONE_TO_ONE_CHAT_WITH_MUTE;
                    optionsDialog.showOptions(position, options);
                }
                else{
                    options = Constants.GROUP_CHAT_OPTIONS;
                    optionsDialog.showOptions(position, options);
                }
            }
        } else {
            options = Constants.GROUP_CHAT_OPTIONS;
            optionsDialog.showOptions(position, options);

        }
    }

    /**
     * Runs each time the messenger connects, and events are re-subscribed every time. When the
     * retry strip is showing, it is relabelled and a reload starts, with the shimmer placeholder
     * only if nothing is listed yet. Exceptions are printed and swallowed, so an error here does
     * not propagate to the messenger.
     */
    @Override
    public void onConnecting() {
        try {

            presenter.subscribeEvents();
            if (isAttached() && tvRetry.getVisibility() == View.VISIBLE) {
                tvRetry.setText(context.getResources().getString(com.elrato.messenger.R.string.pm_connecting)+"...");
                tvRetry.setBackgroundResource(com.elrato.messenger.R.color.pm_connected);
                refresh(true);
                if (conversations.size() == 0)
                    setShimmerVisible(true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Visibility and the shimmer animation are switched together so a hidden placeholder does not
     * keep animating.
     */
    private void setShimmerVisible(boolean visible) {

        if (visible) {
            shimmerViewContainer.setVisibility(View.VISIBLE);
            shimmerViewContainer.startShimmer();
        } else {
            shimmerViewContainer.setVisibility(View.GONE);
            shimmerViewContainer.stopShimmer();
        }
    }

    /**
     * Starts the next page when the last list index becomes visible. loadingMore blocks repeat
     * requests while scrolling continues, and hasMoreData stops requests after a short page or an
     * error.
     */
    private void attachScrollListener() {
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // The cast holds because setupViews installs a GridLayoutManager, which extends
                // LinearLayoutManager.
                LinearLayoutManager linearLayoutManager = (LinearLayoutManager) mRecyclerView.getLayoutManager();
                int last = linearLayoutManager.findLastVisibleItemPosition();

                // Example: with 30 chats, scrolling until index 29 is visible fires once. The
                // footer then makes the size 31, and loadingMore stays true until removeFooter
                // clears it.
                if (conversations.size() > 0 && hasMoreData && !loadingMore && last == conversations.size() - 1) {

                    Logcat.d(RecentConversationListFragment.class, "Scroll Condition True");

                    loadingMore = true;
                    requestMore(true);
                }
            }
        });
    }

    /**
     * Change animations are switched off so the frequent notifyItemChanged calls do not cross-fade
     * rows. A one-column grid lays out as a vertical list. Refresh starts idle with the retry
     * strip hidden, and the empty-state icon and text are set once here.
     */
    private void setupViews() {
        mRecyclerView.setHasFixedSize(true);

        RecyclerView.ItemAnimator itemAnimator = mRecyclerView.getItemAnimator();
        if (itemAnimator instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) itemAnimator).setSupportsChangeAnimations(false);
        }

        GridLayoutManager layoutManager = new GridLayoutManager(context, 1);
        mRecyclerView.setLayoutManager(layoutManager);
        tvRetry.setText(context.getResources().getString(com.elrato.messenger.R.string.pm_tap_retry));
        swipeRefreshLayout.setColorSchemeResources(com.elrato.messenger.R.color.themeButtonColor);
        setRefreshState(false, false);
        ivError.setImageResource(com.elrato.messenger.R.drawable.pm_ic_no_recent_chat);
        tvErrorMessage.setText(context.getResources().getString(com.elrato.messenger.R.string.pm_no_recent_chats));
    }

    /**
     * A tap on the retry strip reloads; passing false hides the strip while the request runs.
     */
    @OnClick(R.id.retry)
    public void onRetryClick() {
        refresh(false);
    }

    /**
     * Does nothing without a network, so the strip stays clickable. Otherwise the strip is made
     * unclickable until showError re-enables it, and the first page is requested.
     */
    private void refresh(boolean showRetry) {
        if(CommonUtils.isNetworkAvailable(context)){
            tvRetry.setClickable(false);
            setRefreshState(true, showRetry);
            presenter.loadChats();
        }
    }

    /**
     * Footer strings are dropped, and the conversations are stored wrapped in one container
     * Conversation under a key per user. An empty list writes nothing, so the previous cache entry
     * remains. Errors are printed and ignored so a cache failure does not break the list update
     * that called it.
     */
    private void saveCache() {
        try {
            List<Conversation> conversationList = new ArrayList<>();
            for (Object ob : conversations) {
                if (ob instanceof Conversation) {
                    conversationList.add((Conversation) ob);
                }
            }

            if (conversationList.size() > 0) {
                Conversation container = new Conversation(conversationList);
                cacheManager.putAsync("recent_chat_cache" + currentUserId, container, Conversation.class, null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The callback applies the cached list only if it is non-empty and no server result has
     * arrived (dataLoaded false), so a slow cache read cannot overwrite fresh data. The small
     * progress bar then shows that an update is pending, unless the retry strip is visible. Cache
     * errors are ignored, and the shimmer stays until server data or an error arrives.
     */
    private void loadCache() {
        try {
            cacheManager.getAsync("recent_chat_cache" + currentUserId, Conversation.class, new CacheCallback<Conversation>() {
                @Override
                public void onResult(Result<Conversation> result) {
                    if (result.getCachedObject() != null) {
                        List<Conversation> values = result.getCachedObject().getSubConversations();
                        if (values != null && values.size() > 0 &&!dataLoaded) {
                            setShimmerVisible(false);
                            pbUpdate.bringToFront();
                            pbUpdate.setVisibility(tvRetry.getVisibility() == View.GONE ? View.VISIBLE : View.GONE);
                            conversations.clear();
                            conversations.addAll(values);
                            adapter.notifyDataSetChanged();
                        }
                    }
                }

                @Override
                public void onError(Exception e) {

                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same as isAdded() && getActivity() != null; callbacks check it before touching the activity
     * or the views.
     */
    private boolean isAttached() {
        return ! (!isAdded() || getActivity() == null);
    }

    /**
     * Posted to the RecyclerView so the adapter is not changed inside the onScrolled call that
     * triggered it. The offset is read after the footer is added, so it equals the number of items
     * before the footer.
     */
    private void addLoadMoreFooter() {
        mRecyclerView.post(new Runnable() {
            @Override
            public void run() {
                conversations.add("load_more");
                adapter.notifyItemInserted(conversations.size() - 1);
                presenter.loadChatsFrom(conversations.size() - 1);
            }
        });
    }

    /**
     * Assumes the last entry is the footer. After removal the size equals the footer's old index,
     * hence notifyItemRemoved(size): with 31 entries the footer at index 30 goes and the size
     * becomes 30. Clearing loadingMore lets scrolling request again.
     */
    private void removeFooter() {
        loadingMore = false;
        conversations.remove(conversations.size() - 1);
        adapter.notifyItemRemoved(conversations.size());
    }

    /**
     * Clears the list and shows the no-chats view; saveCache then writes nothing because the list
     * is empty.
     */
    private void showEmptyState() {

        if (isAttached()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    pbUpdate.setVisibility(View.GONE);
                    noChatErrorView.setVisibility(View.VISIBLE);
                    setShimmerVisible(false);
                    conversations.clear();
                    adapter.notifyDataSetChanged();
                    saveCache();
                }
            });
        }
    }

    private void hideNoChats() {

        if (isAttached()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    noChatErrorView.setVisibility(View.GONE);
                }
            });
        }
    }


    /**
     * The list entry changes at once on the calling thread, while the adapter notification is
     * posted to the view's queue.
     */
    @Override
    public void replaceChatAt(final int position, Conversation conversation) {
        conversations.set(position, conversation);
        mRecyclerView.post(new Runnable() {
            @Override
            public void run() {
                adapter.notifyItemChanged(position);
            }
        });
        saveCache();
    }

    /**
     * Puts the screen into a failed state: hides progress and shimmer, shows a clickable retry
     * strip and stops paging by clearing hasMoreData.
     */
    @Override
    public void showError(String error) {
        if (isAttached()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    pbUpdate.setVisibility(View.GONE);
                    setShimmerVisible(false);
                    tvRetry.setBackgroundResource(com.elrato.messenger.R.color.pm_black_translucent);
                    tvRetry.setText(context.getResources().getString(com.elrato.messenger.R.string.pm_tap_retry));
                    tvRetry.bringToFront();
                    tvRetry.setClickable(true);
                    hasMoreData = false;
                    setRefreshState(false, true);
                }
            });
        }
    }

    /**
     * A page of exactly 30 means more may follow, while 12 would set hasMoreData false. dataLoaded
     * is set on the caller's thread before the list change is posted, so a cache callback that
     * runs after this point is ignored.
     */
    @Override
    public void setChats(List<Conversation> chatList) {
        hasMoreData = (chatList.size() == 30);
        hideNoChats();
        dataLoaded = true;
        if (isAttached()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The list is replaced on the UI thread that lays it out.
                    conversations.clear();
                    conversations.addAll(chatList);
                    setShimmerVisible(false);
                    pbUpdate.setVisibility(View.GONE);
                    setRefreshState(false,false);
                    adapter.notifyDataSetChanged();
                    saveCache();
                }
            });
        }
    }

    /**
     * The footer is removed first so the new page follows the last real conversation; hasMoreData
     * again depends on a full page of 30.
     */
    @Override
    public void appendChats(final List<Conversation> chats) {
        if (isAttached()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    removeFooter();
                    hasMoreData = chats.size() == 30;
                    conversations.addAll(chats);
                    adapter.notifyDataSetChanged();
                    saveCache();
                }
            });
        }
    }

    /**
     * A conversation that already has an equal entry in the list is ignored; a new one goes to the
     * top.
     */
    @Override
    public void addChat(Conversation conversation) {
        if (isAttached()&&!conversations.contains(conversation)) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    conversations.add(0, conversation);
                    hideNoChats();
                    adapter.notifyDataSetChanged();
                    saveCache();
                }
            });
        }
    }

    /**
     * Moves the conversation to the top by removing its equal entry and inserting it at index 0;
     * if none was present, it is simply added.
     */
    @Override
    public void updateChat(final Conversation conversation) {
        if (isAttached()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    conversations.remove(conversation);
                    conversations.add(0, conversation);
                    adapter.notifyDataSetChanged();
                    hideNoChats();
                    saveCache();
                }
            });
        }
    }

    /**
     * Turns the load-more footer into a retry row. loadingMore stays true, so scrolling does not
     * start another page, and the adapter's retry callback re-requests through requestMore(false).
     */
    @Override
    public void showUpdateError(String message) {
        if (isAttached()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    replaceFooter("retry_request");
                }
            });
        }
    }

    /**
     * Returns the live list, footer included, so the presenter reads the same entries the adapter
     * shows.
     */
    @Override
    public List<Object> getChats() {
        return conversations;
    }

    /**
     * When the last conversation goes, the empty state is shown; saveCache then writes nothing
     * because the list is empty.
     */
    @Override
    public void removeChat(final Conversation conversation) {

        if (isAttached()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    conversations.remove(conversation);
                    adapter.notifyDataSetChanged();
                    if (conversations.size() == 0)
                        showEmptyState();
                    saveCache();
                }
            });
        }
    }

    /**
     * Stops paging before showing the empty view.
     */
    @Override
    public void showNoChats() {
        hasMoreData = false;
        showEmptyState();
    }

    /**
     * Ends paging: removing the footer also clears loadingMore, and clearing hasMoreData means
     * scrolling to the end requests nothing more.
     */
    @Override
    public void showNoMoreChats() {
        if (isAttached()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    removeFooter();
                    hasMoreData = false;
                }
            });
        }
    }

    @Override
    public MessengerManager getSocket() {
        return messenger;
    }

    /**
     * Redraws every row and re-saves the cache; the list itself is not changed here.
     */
    @Override
    public void notifyChatsChanged() {
        if (isAttached()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    adapter.notifyDataSetChanged();
                    saveCache();
                }
            });
        }
    }

    /**
     * The position is the one passed to showOptions, so it must still point at the same
     * conversation when the choice arrives.
     */
    @Override
    public void onActionSelected(final int position, String option) {
        final Conversation conversation = (Conversation) conversations.get(position);
        actionHandler.performChatAction(option, conversation, null);
    }

    /**
     * Forwards every socket event to the presenter unchanged.
     */
    @Override
    public void onMessageArrived(String event, String data) {
        presenter.onSocketEvent(event, data);
    }

    /**
     * On a re-attach where the view already exists, the list scrolls back to the top; on the first
     * attach mRecyclerView is still null.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        if(mRecyclerView!=null)
        mRecyclerView.smoothScrollToPosition(0);
    }

    /**
     * Order matters here. The list is created before the adapter that shares it, the dialog and
     * helpers exist before the adapter's callbacks can use them, and the presenter exists before
     * loadChats. The cache is read and the shimmer shown before the server request, so cached rows
     * can appear first.
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        context = getActivity();
        // Inflated with a null root, so the layout's own root layout_ attributes are not applied
        // from a container.
        View view = inflater.inflate(com.elrato.messenger.R.layout.pm_recycler_view, null);
        ButterKnife.bind(this, view);
        conversations = new ArrayList<>();
        MessengerDatabaseUtils databaseUtils = MessengerDatabaseUtils.getInstance();
        cacheManager = databaseUtils.getCacheManagerInstance();
        currentUserId = databaseUtils.getCurrentUserId();
        messenger = MessengerManager.getInstance(context);
        messenger.addConnectionListener(this);
        messenger.addMessageListener(this);
        optionsDialog = new ChatOptionsDialog(context);
        optionsDialog.setListener(this);
        optionsDialog.setTitle(context.getResources().getString(com.elrato.messenger.R.string.pm_conversation));
        actionHandler = new PermissionHelper(context, true);
        setupViews();
        // Item clicks ignore negative positions, because RecyclerView reports -1 for a row without
        // a current position. Retry taps do nothing while offline.
        adapter = new RecyclerViewAdapter(context, conversations, new ItemClickListener() {
            @Override
            public void onItemClick(int position) {
                if (position >= 0) {
                    startConversation(position);
                }
            }
        }, new ItemLongClickListener() {
            @Override
            public void onItemLongClick(int position) {
                showOptions(position);
            }
        }, new RetryListener() {
            @Override
            public void onRetry(int position) {
                if (CommonUtils.isNetworkAvailable(context))
                    requestMore(false);
            }
        });
        mRecyclerView.setAdapter(adapter);
        presenter = new RecentChatsPresenterImpl(this);
        loadCache();
        setShimmerVisible(true);
        presenter.loadChats();
        presenter.subscribeEvents();
        attachScrollListener();
        return view;
    }

    /**
     * Unregisters the listeners added in onCreateView so the messenger stops calling this fragment
     * once its view is gone.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        messenger.removeConnectionListener(this);
        messenger.removeMessageListener(this);
    }



}
