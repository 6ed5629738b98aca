/*
 * Connects UserSettings' view fields to views in a layout and routes taps on the retry view to
 * onRetryClick. The constructor looks up each view by id and fails if one is missing or has the
 * wrong type. unbind clears those fields and removes the listener again.
 */
package com.elrato.messenger.settings;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.elrato.messenger.R;

public class UserSettings_ViewBinding implements Unbinder {
  public UserSettings target;

  /**
   * Kept so unbind can remove the click listener set on it.
   */
  public View retryView;

  @UiThread
  public UserSettings_ViewBinding(UserSettings target, View view) {
    this.target = target;

    target.toolbar = Utils.findRequiredViewAsType(view, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    target.mRecyclerView = Utils.findRequiredViewAsType(view, R.id.recycler_view, "field 'mRecyclerView'", RecyclerView.class);
    target.progressBar = Utils.findRequiredViewAsType(view, R.id.progressBar, "field 'progressBar'", ProgressBar.class);
    target.pbUpdate = Utils.findRequiredViewAsType(view, R.id.update_progress, "field 'pbUpdate'", ProgressBar.class);
    View retry = Utils.findRequiredView(view, R.id.retry, "field 'tvRetry' and method 'onRetryClick'");
    target.tvRetry = Utils.castView(retry, R.id.retry, "field 'tvRetry'", TextView.class);
    retryView = retry;
    // The debouncing listener drops a second tap that arrives before the first is handled, so a
    // quick double tap calls onRetryClick once.
    retry.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onRetryClick();
      }
    });
    target.swipeRefreshLayout = Utils.findRequiredViewAsType(view, R.id.swipe_refresh_layout, "field 'swipeRefreshLayout'", SwipeRefreshLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    UserSettings target = this.target;
    // A second call throws, because the first call already set target to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.toolbar = null;
    target.mRecyclerView = null;
    target.progressBar = null;
    target.pbUpdate = null;
    target.tvRetry = null;
    target.swipeRefreshLayout = null;

    retryView.setOnClickListener(null);
    retryView = null;
  }
}
