/*
 * Wires a contacts-list fragment to its layout. The constructor looks up each required view in the
 * source view by id, stores it in the matching field of the target, and attaches a click listener
 * to the retry view that forwards to onRetryClick. unbind reverses this by nulling every field it
 * set and detaching that listener. Binding happens once per instance, and unbind may run only
 * once.
 */
package com.elrato.messenger.contacts;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.facebook.shimmer.ShimmerFrameLayout;
import com.elrato.messenger.R;

public class ContactsListFragment_ViewBinding implements Unbinder {
  /**
   * Set by the constructor and nulled by unbind; unbind treats null as meaning the bindings are
   * already cleared.
   */
  public ContactsListFragment target;

  /**
   * Kept only so unbind can detach the click listener it installed.
   */
  public View retryView;

  @UiThread
  public ContactsListFragment_ViewBinding(final ContactsListFragment target, View source) {
    this.target = target;

    View view;
    // Each required lookup fails with an exception naming the field if the id is absent, so a
    // layout without these ids stops binding here.
    target.errorView = Utils.findRequiredView(source, R.id.message_layout, "field 'errorView'");
    target.mRecyclerView = Utils.findRequiredViewAsType(source, R.id.recycler_view, "field 'mRecyclerView'", RecyclerView.class);
    target.pbUpdate = Utils.findRequiredViewAsType(source, R.id.update_progress, "field 'pbUpdate'", ProgressBar.class);
    // The retry view is found once as a plain View and then cast, so the field and the click
    // listener share the same instance.
    view = Utils.findRequiredView(source, R.id.retry, "field 'tvRetry' and method 'onRetryClick'");
    target.tvRetry = Utils.castView(view, R.id.retry, "field 'tvRetry'", TextView.class);
    retryView = view;
    // The listener filters out rapid repeated clicks before calling doClick.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onRetryClick();
      }
    });
    target.swipeRefreshLayout = Utils.findRequiredViewAsType(source, R.id.swipe_refresh_layout, "field 'swipeRefreshLayout'", SwipeRefreshLayout.class);
    target.ivError = Utils.findRequiredViewAsType(source, R.id.error_icon, "field 'ivError'", ImageView.class);
    target.tvErrorMessage = Utils.findRequiredViewAsType(source, R.id.error_message, "field 'tvErrorMessage'", TextView.class);
    target.shimmerTopContainer = Utils.findRequiredViewAsType(source, R.id.shimmer_top_container, "field 'shimmerTopContainer'", ShimmerFrameLayout.class);
    target.shimmerOnlineContainer = Utils.findRequiredViewAsType(source, R.id.shimmer_online_view_container, "field 'shimmerOnlineContainer'", ShimmerFrameLayout.class);
    target.shimmerHeaderContainer = Utils.findRequiredViewAsType(source, R.id.shimmer_header_container, "field 'shimmerHeaderContainer'", ShimmerFrameLayout.class);
    target.shimmerMainContainer = Utils.findRequiredViewAsType(source, R.id.shimmer_view_container, "field 'shimmerMainContainer'", ShimmerFrameLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    ContactsListFragment target = this.target;
    // A second call to unbind throws instead of silently doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.errorView = null;
    target.mRecyclerView = null;
    target.pbUpdate = null;
    target.tvRetry = null;
    target.swipeRefreshLayout = null;
    target.ivError = null;
    target.tvErrorMessage = null;
    target.shimmerTopContainer = null;
    target.shimmerOnlineContainer = null;
    target.shimmerHeaderContainer = null;
    target.shimmerMainContainer = null;

    // The anonymous listener captures the target, so clearing it stops the retry view from keeping
    // the fragment reachable.
    retryView.setOnClickListener(null);
    retryView = null;
  }
}
