/*
 * Shows the call history with one contact, passed in through the intent as a CallThread, under a
 * header with the contact's picture, name, status and voice, video and message buttons. onCreate
 * builds the views and a UserChannelPresenter, then asks it to load calls and subscribe. The
 * presenter answers through the CallScreenView callbacks (setCalls, setCustomer, setCallControls,
 * showNoCalls, hideNoCalls) and reads the live list through getItems. Messages and connection
 * events from MessengerManager are passed on to the presenter. The list is shared with
 * CallLogsAdapter and may end with a "load_more" string row that marks a page being fetched.
 */
package com.elrato.messenger.voiceVideoCall;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.facebook.shimmer.ShimmerFrameLayout;
import com.elrato.messenger.MessengerManager;
import com.elrato.messenger.R;
import com.elrato.messenger.conversation.ConversationUtils;
import com.elrato.messenger.interfaces.ConnectionListener;
import com.elrato.messenger.interfaces.MessageListener;
import com.elrato.messenger.interfaces.ItemClickListener;
import com.elrato.messenger.interfaces.RetryListener;
import com.elrato.messenger.model.CustomerModel;
import com.elrato.messenger.ui.CircularImageView;
import com.elrato.messenger.utils.CommonUtils;
import com.elrato.messenger.utils.GlideImageLoader;
import com.elrato.messenger.utils.Logcat;
import com.elrato.messenger.utils.MessengerDatabaseUtils;
import com.elrato.messenger.voiceVideoCall.presenter.UserChannelContract;
import com.elrato.messenger.voiceVideoCall.presenter.UserChannelPresenter;
import com.elrato.messenger.voiceVideoCall.calls.CallLog;
import com.elrato.messenger.voiceVideoCall.calls.CallThread;
import com.elrato.messenger.voiceVideoCall.views.CallScreenView;

import java.util.ArrayList;
import java.util.List;

public class CallHistoryActivity extends AppCompatActivity implements
  MessageListener, ConnectionListener, CallScreenView {

  @BindView(R.id.update_progress)
  public ProgressBar pbUpdate;
  @BindView(R.id.message_icon)
  public AppCompatImageView ivMessage;
  @BindView(R.id.toolbar)
  public Toolbar toolbar;
  @BindView(R.id.sub_title)
  public TextView tvSubTitle;
  @BindView(R.id.headerView)
  public View headerView;
  @BindView(R.id.swipe_refresh_layout)
  public SwipeRefreshLayout swipeRefreshLayout;
  @BindView(R.id.retry)
  public TextView tvRetry;
  @BindView(R.id.profile_image)
  public CircularImageView ivProfile;
  @BindView(R.id.title)
  public TextView tvTitle;
  @BindView(R.id.voice_call_icon)
  public AppCompatImageView ivVoiceCall;
  @BindView(R.id.video_call_icon)
  public AppCompatImageView ivVideoCall;
  @BindView(R.id.call_options)
  public View callOptionsView;
  @BindView(R.id.recycler_view)
  public RecyclerView mRecyclerView;
  @BindView(R.id.error_icon)
  public ImageView ivError;
  @BindView(R.id.error_message)
  public TextView tvErrorMessage;
  @BindView(R.id.message_layout)
  public View noCallHistoryErrorView;
  @BindView(R.id.shimmer_view_container)
  public ShimmerFrameLayout shimmerViewContainer;

  /**
   * Set to the activity itself in onCreate, before any other setup that reads it.
   */
  public Context context;
  public GlideImageLoader imageLoader;
  /**
   * Read from the intent in onCreate; setCustomer swaps its customer, and the header, buttons and
   * presenter all read it.
   */
  public CallThread callLogModel;
  public MessengerDatabaseUtils databaseUtils;
  /**
   * Holds CallLog entries plus at most a trailing "load_more" marker string; the adapter renders
   * this same list object, so each change here needs a matching notify call.
   */
  public List<Object> callLogs;
  public CallLogsAdapter adapter;
  public MessengerManager messengerManager;
  public UserChannelContract presenter;

  /**
   * Blocks the scroll listener from starting a second page load while one is marked as running.
   */
  public boolean isLoadingMore = false;
  /**
   * Set true only when setCalls receives a full page; showNoCalls clears it.
   */
  public boolean hasMore = false;
  /**
   * False when the sender has blocked; starts from isBlockedBySender and is later changed by
   * setCallControls when byOtherUser is false.
   */
  public boolean showCallButtons = true;
  public boolean blockedByReceiver = false;

  /**
   * Expects a non-empty list; it overwrites the trailing row in place, so the count stays the same
   * and only that row is rebound.
   */
  private void replaceLastItem(final String item) {
    this.callLogs.set(this.callLogs.size() - 1, item);
    this.adapter.notifyItemChanged(this.callLogs.size() - 1);
  }

  private void toggleShimmer(final boolean show) {
    if (show) {
      shimmerViewContainer.setVisibility(View.VISIBLE);
      shimmerViewContainer.startShimmer();
    } else {
      shimmerViewContainer.setVisibility(View.GONE);
      shimmerViewContainer.stopShimmer();
    }
  }

  private void showProfileImage(final String imageURL) {
    // Null, empty and the literal text "null" all count as no image.
    final boolean imageReceived = imageURL != null && !imageURL.isEmpty() && !imageURL.equals("null");
    if (imageReceived) {
      ivProfile.clearInitials();
      imageLoader.loadPersonImage(imageURL, ivProfile);
    } else {
      // The initials come from the title text, so updateProfileTitleText sets the name before
      // calling this.
      ivProfile.setInitials(tvTitle.getText().toString(), callLogModel.getColorOrAccent(context));
    }
  }

  private void retryLoad(boolean forced) {
    // Offline this does nothing, leaving the retry bar and spinner as they were.
    if (CommonUtils.isNetworkAvailable(context)) {
      tvRetry.setClickable(false);
      setRefreshing(true, forced);
      presenter.loadCalls();
    }
  }

  private void setRefreshing(final boolean refreshing, final boolean forced) {
    // The retry bar's visibility follows forced, not refreshing, so a forced reload keeps the bar
    // on screen.
    tvRetry.setVisibility(forced ? View.VISIBLE : View.GONE);
    tvRetry.setTag("retry_request");
    // Posted so the change lands after the layout's pending work; the swipe gesture is enabled
    // only while refreshing.
    swipeRefreshLayout.post(new Runnable() {
      @Override
      public void run() {
        swipeRefreshLayout.setRefreshing(refreshing);
        swipeRefreshLayout.setEnabled(refreshing);
      }
    });
  }

  private void updateLoadMore(final boolean showLoader) {
    if (showLoader) {
      showLoadMoreItem();
    } else {
      // Retry path: the last row becomes the marker again and the page is asked for from the
      // marker's index, which equals the number of real entries; with 30 calls plus the marker,
      // size is 31 and loadPage(30) is called.
      replaceLastItem("load_more");
      presenter.loadPage((callLogs.size() - 1));
    }
  }

  private void updateTitleLayout(final boolean centerTitle) {
    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) tvTitle.getLayoutParams();
    // Passing 0 removes the CENTER_VERTICAL rule, so false lets the title sit above a visible
    // subtitle.
    params.addRule(RelativeLayout.CENTER_VERTICAL, centerTitle ? RelativeLayout.TRUE : 0);
    tvTitle.setLayoutParams(params);
    tvSubTitle.setVisibility(centerTitle ? View.GONE : View.VISIBLE);
  }

  /**
   * The call buttons are hidden when showCallButtons is false or blockedByReceiver is true. Only the
   * online and last-seen paths return early with a subtitle. Every other path clears the subtitle
   * and centres the title, overriding the first updateTitleLayout call.
   */
  private void updateCallButtons(final boolean hideButtons) {
    updateTitleLayout(hideButtons);
    if (!showCallButtons || blockedByReceiver) {
      ivVoiceCall.setVisibility(View.GONE);
      ivVideoCall.setVisibility(View.GONE);
      ivMessage.setVisibility(View.GONE);
    } else {
      ivVoiceCall.setVisibility(View.VISIBLE);
      ivVideoCall.setVisibility(View.VISIBLE);
      ivMessage.setVisibility(View.VISIBLE);
      if (callLogModel.getCustomer().isOnline()) {
        String onlineText = context.getResources().getString(R.string.pm_online);
        // Lowercases only the first character, so "Online" becomes "online"; it needs a non-empty
        // string.
        onlineText = Character.toLowerCase(onlineText.charAt(0)) + onlineText.substring(1);
        tvSubTitle.setText(onlineText);
        return;
      } else {
          if (callLogModel.getCustomer().getLastSeen() != null) {
            tvSubTitle.setText(callLogModel.getCustomer().getLastSeen());
            return;
          }
      }
    }
    tvSubTitle.setText("");
    updateTitleLayout(true);
  }

  private void setupToolbar() {
    toolbar.setVisibility(View.VISIBLE);
    setSupportActionBar(toolbar);
    if (getSupportActionBar() != null) {
      getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }
    headerView.setVisibility(View.VISIBLE);
    callOptionsView.setVisibility(View.VISIBLE);
    tvSubTitle.setSelected(true);
    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) ivProfile.getLayoutParams();
    TypedValue typedValue = new TypedValue();
    // When the theme defines actionBarSize, the profile image becomes 75% of it; for example 168
    // px gives 126 px square.
    if (getTheme().resolveAttribute(android.R.attr.actionBarSize, typedValue, true)) {
      int actionBarSize = TypedValue.complexToDimensionPixelSize(typedValue.data, getResources().getDisplayMetrics());
      params.width = params.height = (int) (actionBarSize * .75);
    }
    ivVoiceCall.setColorFilter(ContextCompat.getColor(context, R.color.textColorPrimary), android.graphics.PorterDuff.Mode.SRC_ATOP);
    ivVideoCall.setColorFilter(ContextCompat.getColor(context, R.color.textColorPrimary), android.graphics.PorterDuff.Mode.SRC_ATOP);
    ivMessage.setColorFilter(ContextCompat.getColor(context, R.color.textColorPrimary), android.graphics.PorterDuff.Mode.SRC_ATOP);
    mRecyclerView.setHasFixedSize(true);
    RecyclerView.ItemAnimator itemAnimator = mRecyclerView.getItemAnimator();
    // Change animations are turned off so that replacing the marker row through notifyItemChanged
    // rebinds it without a cross-fade.
    if (itemAnimator instanceof SimpleItemAnimator) {
      ((SimpleItemAnimator) itemAnimator).setSupportsChangeAnimations(false);
    }
    // One span makes the grid a single column; GridLayoutManager extends LinearLayoutManager,
    // which the scroll listener's cast depends on.
    GridLayoutManager gridLayoutManager = new GridLayoutManager(context, 1);
    mRecyclerView.setLayoutManager(gridLayoutManager);
    tvRetry.setText(context.getResources().getString(R.string.pm_tap_retry));
    tvRetry.setTag("retry_request");
    swipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary);
    // Starts idle: retry bar hidden, refresh indicator off and swipe disabled.
    setRefreshing(false, false);
    ivError.setImageResource(R.drawable.pm_ic_no_call_history);
    tvErrorMessage.setText(context.getResources().getString(R.string.pm_no_call_history));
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
        LinearLayoutManager linearLayoutManager = (LinearLayoutManager) mRecyclerView.getLayoutManager();
        int lastVisibleItem = linearLayoutManager.findLastVisibleItemPosition();
        // Fires once the final row is visible, the list is non-empty, a full page came last and no
        // load is running; with 30 rows, lastVisibleItem 29 triggers it.
        if (callLogs.size() > 0 && hasMore && !isLoadingMore && lastVisibleItem == callLogs.size() - 1) {
          Logcat.d(CallHistoryActivity.class, "Scroll Condition True");
          isLoadingMore = true;
          updateLoadMore(true);
        }
      }
    });
  }

  private void showLoadMoreItem() {
    // Posted so the list changes after the current scroll callback has returned; the marker's
    // index, the count of entries before it, is the offset sent to loadPage.
    mRecyclerView.post(new Runnable() {
      @Override
      public void run() {
        callLogs.add("load_more");
        adapter.notifyItemInserted(callLogs.size() - 1);
        presenter.loadPage((callLogs.size() - 1));
      }
    });
  }

  private void showEmptyState() {
    if (!isFinishing()) {
      runOnUiThread(new Runnable() {
        @Override
        public void run() {
          pbUpdate.setVisibility(View.GONE);
          noCallHistoryErrorView.setVisibility(View.VISIBLE);
          toggleShimmer(false);
          // The list is cleared together with the notify on the UI thread, so the adapter never
          // draws stale rows under the empty view.
          callLogs.clear();
          adapter.notifyDataSetChanged();
        }
      });
    }
  }

  private void hideNoCallHistoryView() {
    if (!isFinishing()) {
      runOnUiThread(new Runnable() {
        @Override
        public void run() {
          noCallHistoryErrorView.setVisibility(View.GONE);
        }
      });
    }
  }

  private void updateProfileTitleText() {
    tvTitle.setText(callLogModel.getCustomer().getDisplayName());
    showProfileImage(callLogModel.getCustomer().getProfileImageUrl());
  }

  @Override
  public void onConnecting() {
    // The presenter subscribes again on every connecting event. A reload follows only while the
    // retry bar is visible. Any exception is printed and dropped.
    try {
      presenter.subscribe();
      if (!isFinishing() && tvRetry.getVisibility() == View.VISIBLE) {
        tvRetry.setText(context.getResources().getString(R.string.pm_connecting) + "...");
        tvRetry.setBackgroundResource(R.color.pm_connected);
        tvRetry.setTag("retry_request");
        retryLoad(true);
        if (callLogs.size() == 0) {
          toggleShimmer(true);
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  @Override
  public void setCustomer(final CustomerModel customer) {
    if (!isFinishing()) {
      runOnUiThread(new Runnable() {
        @Override
        public void run() {
          callLogModel.setCustomer(customer);
          updateProfileTitleText();
          updateCallButtons(!showCallButtons);
        }
      });
    }
  }

  @Override
  public void onMessageArrived(String topic, String message) {
    presenter.onMessage(topic, message);
  }

  @Override
  public void setCalls(final List<CallLog> callMessages) {
    // A full page of 30 entries means more may follow.
    hasMore = callMessages.size() == 30;
    hideNoCallHistoryView();
    callLogs.clear();
    callLogs.addAll(callMessages);
    if (!isFinishing()) {
      runOnUiThread(new Runnable() {
        @Override
        public void run() {
          toggleShimmer(false);
          pbUpdate.setVisibility(View.GONE);
          // Also hides the retry bar and turns the refresh indicator off.
          setRefreshing(false, false);
          adapter.notifyDataSetChanged();
        }
      });
    }
  }

  @Override
  public void setCallControls(boolean byOtherUser, boolean blocked) {
    if (byOtherUser) {
      this.blockedByReceiver = blocked;
    } else {
      showCallButtons = !blocked;
    }
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        showProfileImage(callLogModel.getCustomer().getProfileImageUrl());
        updateCallButtons(!showCallButtons);
      }
    });
  }

  @Override
  public Context getContext() {
    return context;
  }

  @Override
  public MessengerManager getMessengerManager() {
    return messengerManager;
  }

  @Override
  public CallThread getCurrentCall() {
    return callLogModel;
  }

  @Override
  public List<Object> getItems() {
    return callLogs;
  }

  @Override
  public void showNoCalls() {
    // Clearing hasMore first stops the scroll listener from asking for more pages once the history
    // is empty.
    hasMore = false;
    showEmptyState();
  }

  @Override
  public void hideNoCalls() {
    if (!isFinishing()) {
      runOnUiThread(new Runnable() {
        @Override
        public void run() {
          hideNoCallHistoryView();
          adapter.notifyDataSetChanged();
        }
      });
    }
  }

  /**
   * Listener removal is on this path and on onDestroy. The toolbar's up button also reaches it
   * through onOptionsItemSelected.
   */
  @Override
  public void onBackPressed() {
    super.onBackPressed();
    if (messengerManager != null) {
      messengerManager.removeConnectionListener(this);
      messengerManager.removeMessageListener(this);
    }
    CommonUtils.hideCurrentKeyboard(context);
  }

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.pm_recycler_view);
    ButterKnife.bind(this);
    this.context = this;
    callLogs = new ArrayList<>();
    databaseUtils = MessengerDatabaseUtils.getInstance();
    messengerManager = MessengerManager.getInstance(context);
    // Listeners registered here are removed on back press and in onDestroy.
    messengerManager.addConnectionListener(this);
    messengerManager.addMessageListener(this);
    imageLoader = new GlideImageLoader(context);
    setupToolbar();
    adapter = new CallLogsAdapter(context, true, callLogs, new ItemClickListener() {
      // Tapping a call row does nothing.
      @Override
      public void onItemClick(int position) {

      }
    }, new RetryListener() {
      @Override
      public void onRetry(int position) {
        // Offline, the retry tap is ignored and the marker row stays as it is.
        if (CommonUtils.isNetworkAvailable(context)) {
          updateLoadMore(false);
        }
      }
    });
    mRecyclerView.setAdapter(adapter);
    presenter = new UserChannelPresenter(this);
    callLogModel = this.getIntent().getParcelableExtra("call_log_model");
    showCallButtons = !callLogModel.isBlockedBySender();
    blockedByReceiver = callLogModel.isBlockedByReceiver();
    toggleShimmer(true);
    presenter.loadCalls();
    presenter.subscribe();
    setupScrollListener();
    // Zero for both resources means the activity opens with no transition animation.
    overridePendingTransition(0, 0);
    updateProfileTitleText();
    updateCallButtons(!showCallButtons);
  }

  @OnClick(R.id.message_icon)
  public void onMessageClick() {
    ConversationUtils.startConversationActivity(context, callLogModel.getCustomer());
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    CommonUtils.hideCurrentKeyboard(context);
    // The up arrow takes the same path as the back key, including listener removal, before the
    // superclass handles the item.
    if (item.getItemId() == android.R.id.home) {
      onBackPressed();
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  @Override
  public void onDestroy() {
    // Removing the listeners stops MessengerManager from calling into a destroyed activity.
    super.onDestroy();
    if (messengerManager != null) {
      messengerManager.removeConnectionListener(this);
      messengerManager.removeMessageListener(this);
    }
  }

  @OnClick(R.id.retry)
  public void onRetryClick() {
    retryLoad(false);
  }

  @OnClick(R.id.video_call_icon)
  public void onVideoCallClick() {
    // The call type is passed as the string "video" or "voice" together with the current customer.
    databaseUtils.startVoiceVideoCallActivity("video", callLogModel.getCustomer());
  }

  @OnClick(R.id.voice_call_icon)
  public void onVoiceCallClick() {
    databaseUtils.startVoiceVideoCallActivity("voice", callLogModel.getCustomer());
  }
}
