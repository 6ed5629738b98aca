/*
 * Binds the fields of a SearchContactsActivity to the views of its inflated layout and undoes that
 * binding later. The constructor looks up each required view by id, casts it where a specific type
 * is needed, and stores it on the activity. It also sends taps on the send button to the
 * activity's onSendClick. unbind nulls every field and removes that click listener. The `activity`
 * and `sendButton` fields carry state from construction to unbind, so unbind can succeed only once
 * per binding.
 */
package com.elrato.messenger.search;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.facebook.shimmer.ShimmerFrameLayout;
import com.elrato.messenger.R;
import com.elrato.messenger.ui.search.MaterialSearchView;

public class SearchContactsActivity_ViewBinding implements Unbinder {
  /**
   * Refers to the bound activity until unbind runs; null afterwards marks the binding as cleared.
   */
  public SearchContactsActivity activity;

  /**
   * Keeps the send view so unbind can still detach its click listener after the activity's own
   * fields are nulled.
   */
  public View sendButton;

  @UiThread
  public SearchContactsActivity_ViewBinding(SearchContactsActivity activity, View view) {
    this.activity = activity;

    // findRequiredView fails with an error that names the field when the id is absent from the
    // view, so a layout without any of these ids cannot be bound.
    activity.errorView = Utils.findRequiredView(view, R.id.message_layout, "field 'errorView'");
    activity.selectedChatView =
        Utils.findRequiredView(view, R.id.selected_view, "field 'selectedChatView'");
    activity.divider = Utils.findRequiredView(view, R.id.top_divider, "field 'divider'");
    activity.toolbarContainer =
        Utils.findRequiredView(view, R.id.toolbar_container, "field 'toolbarContainer'");
    activity.toolbar = Utils.findRequiredViewAsType(view, R.id.toolbar, "field 'toolbar'",
        Toolbar.class);
    activity.recyclerView =
        Utils.findRequiredViewAsType(view, R.id.recycler_view, "field 'recyclerView'",
            RecyclerView.class);
    activity.swipeRefreshLayout =
        Utils.findRequiredViewAsType(view, R.id.swipe_refresh_layout, "field 'swipeRefreshLayout'",
            SwipeRefreshLayout.class);
    activity.tvError =
        Utils.findRequiredViewAsType(view, R.id.error_message, "field 'tvError'",
            TextView.class);
    activity.ivErrorIcon =
        Utils.findRequiredViewAsType(view, R.id.error_icon, "field 'ivErrorIcon'",
            ImageView.class);
    // The view is looked up once and used both for the ivSentIcon field and as the click target,
    // which is why the error text names both.
    View sendView = Utils.findRequiredView(view, R.id.send_btn, "field 'ivSentIcon' and method 'onSendClick'");

    activity.ivSentIcon =
        Utils.castView(sendView, R.id.send_btn, "field 'ivSentIcon'", ImageView.class);
    sendButton = sendView;
    // The debouncing listener ignores taps that come in quick succession, so a rapid double tap
    // does not call onSendClick twice.
    sendView.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View clicked) {
        activity.onSendClick();
      }
    });
    activity.selectedRecyclerView =
        Utils.findRequiredViewAsType(view, R.id.selected_recycler_view, "field 'selectedRecyclerView'",
            RecyclerView.class);
    activity.shimmerViewContainer =
        Utils.findRequiredViewAsType(view, R.id.shimmer_view_container, "field 'shimmerViewContainer'",
            ShimmerFrameLayout.class);
    activity.searchView = Utils.findRequiredViewAsType(view, R.id.search_view, "field 'searchView'",
            MaterialSearchView.class);
  }

  @CallSuper
  @Override
  public void unbind() {
    // Copied to a local so the fields can still be cleared after this.activity is set to null.
    SearchContactsActivity activity = this.activity;
    // A second unbind on the same binding throws here instead of touching views again.
    if (activity == null) {
      throw new IllegalStateException("Bindings already cleared.");
    }
    this.activity = null;

    activity.errorView = null;
    activity.selectedChatView = null;
    activity.divider = null;
    activity.toolbarContainer = null;
    activity.toolbar = null;
    activity.recyclerView = null;
    activity.swipeRefreshLayout = null;
    activity.tvError = null;
    activity.ivErrorIcon = null;
    activity.ivSentIcon = null;
    activity.selectedRecyclerView = null;
    activity.shimmerViewContainer = null;
    activity.searchView = null;

    // The anonymous listener holds the activity, so removing it stops the button from keeping the
    // activity reachable.
    sendButton.setOnClickListener(null);
    sendButton = null;
  }
}
