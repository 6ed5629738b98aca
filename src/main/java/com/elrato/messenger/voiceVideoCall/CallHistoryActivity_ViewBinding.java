/*
 * Binds CallHistoryActivity's fields to its layout. The constructor looks up each view by id on
 * the given root and writes it into the target's field; a missing view or a wrong type raises an
 * exception whose message names the field. Four of the views (voice, video, message and retry) are
 * kept here and given debouncing click listeners that call the target's handlers, so quick repeat
 * clicks are dropped. unbind undoes all of this and may run only once.
 */
package com.elrato.messenger.voiceVideoCall;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.facebook.shimmer.ShimmerFrameLayout;
import com.elrato.messenger.R;
import com.elrato.messenger.ui.CircularImageView;

public class CallHistoryActivity_ViewBinding implements Unbinder {
  /**
   * Cleared by unbind, which then serves as the marker that the bindings are already gone.
   */
  public CallHistoryActivity target;

  /**
   * These four views are kept only so unbind can detach their click listeners.
   */
  public View voiceCallView;
  public View videoCallView;
  public View messageView;
  public View retryView;

  @UiThread
  public CallHistoryActivity_ViewBinding(final CallHistoryActivity target, View source) {
    this.target = target;

    // One variable is reused for each view that needs both a field and a click listener.
    View view;
    target.headerView = Utils.findRequiredView(source, R.id.headerView, "field 'headerView'");
    target.callOptionsView = Utils.findRequiredView(source, R.id.call_options, "field 'callOptionsView'");
    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    // The description string appears in the exception message if the id is not found in the
    // layout.
    view = Utils.findRequiredView(source, R.id.voice_call_icon, "field 'ivVoiceCall' and method 'onVoiceCallClick'");
    // castView checks the found view against the expected class before assigning it.
    target.ivVoiceCall = Utils.castView(view, R.id.voice_call_icon, "field 'ivVoiceCall'", AppCompatImageView.class);
    voiceCallView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onVoiceCallClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.video_call_icon, "field 'ivVideoCall' and method 'onVideoCallClick'");
    target.ivVideoCall = Utils.castView(view, R.id.video_call_icon, "field 'ivVideoCall'", AppCompatImageView.class);
    videoCallView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onVideoCallClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.message_icon, "field 'ivMessage' and method 'onMessageClick'");
    target.ivMessage = Utils.castView(view, R.id.message_icon, "field 'ivMessage'", AppCompatImageView.class);
    messageView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onMessageClick();
      }
    });
    target.ivProfile = Utils.findRequiredViewAsType(source, R.id.profile_image, "field 'ivProfile'", CircularImageView.class);
    target.tvTitle = Utils.findRequiredViewAsType(source, R.id.title, "field 'tvTitle'", TextView.class);
    target.tvSubTitle = Utils.findRequiredViewAsType(source, R.id.sub_title, "field 'tvSubTitle'", TextView.class);
    view = Utils.findRequiredView(source, R.id.retry, "field 'tvRetry' and method 'onRetryClick'");
    target.tvRetry = Utils.castView(view, R.id.retry, "field 'tvRetry'", TextView.class);
    retryView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onRetryClick();
      }
    });
    target.mRecyclerView = Utils.findRequiredViewAsType(source, R.id.recycler_view, "field 'mRecyclerView'", RecyclerView.class);
    target.swipeRefreshLayout = Utils.findRequiredViewAsType(source, R.id.swipe_refresh_layout, "field 'swipeRefreshLayout'", SwipeRefreshLayout.class);
    target.pbUpdate = Utils.findRequiredViewAsType(source, R.id.update_progress, "field 'pbUpdate'", ProgressBar.class);
    target.noCallHistoryErrorView = Utils.findRequiredView(source, R.id.message_layout, "field 'noCallHistoryErrorView'");
    target.ivError = Utils.findRequiredViewAsType(source, R.id.error_icon, "field 'ivError'", ImageView.class);
    target.tvErrorMessage = Utils.findRequiredViewAsType(source, R.id.error_message, "field 'tvErrorMessage'", TextView.class);
    target.shimmerViewContainer = Utils.findRequiredViewAsType(source, R.id.shimmer_view_container, "field 'shimmerViewContainer'", ShimmerFrameLayout.class);
  }

  /**
   * A second call throws IllegalStateException because target was set to null the first time.
   */
  @Override
  @CallSuper
  public void unbind() {
    CallHistoryActivity target = this.target;
    if (target == null) {
      throw new IllegalStateException("Bindings already cleared.");
    }
    // Cleared before the fields so that a repeat call fails fast at the check above.
    this.target = null;

    target.headerView = null;
    target.callOptionsView = null;
    target.toolbar = null;
    target.ivVoiceCall = null;
    target.ivVideoCall = null;
    target.ivMessage = null;
    target.ivProfile = null;
    target.tvTitle = null;
    target.tvSubTitle = null;
    target.tvRetry = null;
    target.mRecyclerView = null;
    target.swipeRefreshLayout = null;
    target.pbUpdate = null;
    target.noCallHistoryErrorView = null;
    target.ivError = null;
    target.tvErrorMessage = null;
    target.shimmerViewContainer = null;

    // Each listener is detached before its view reference is dropped, so the view no longer points
    // back to the activity through the anonymous listener.
    voiceCallView.setOnClickListener(null);
    voiceCallView = null;
    videoCallView.setOnClickListener(null);
    videoCallView = null;
    messageView.setOnClickListener(null);
    messageView = null;
    retryView.setOnClickListener(null);
    retryView = null;
  }
}
