/*
 * Finds each required view of CallListFragment in the inflated source view, assigns it to the
 * fragment's matching field and routes clicks on the retry view to onRetryClick. unbind nulls
 * those fields and removes the click listener, and may run only once per binding.
 */
package com.elrato.messenger.voiceVideoCall;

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
import com.elrato.messenger.R.id;

public class CallListFragment_ViewBinding implements Unbinder {
    /**
     * Non-null from construction until unbind; null marks the bindings as cleared.
     */
    public CallListFragment target;

    /**
     * Kept so that unbind can detach the click listener from the retry view.
     */
    public View viewRetry;

    @UiThread
    public CallListFragment_ViewBinding(final CallListFragment target, View source) {
        this.target = target;

        View view;
        target.mRecyclerView = Utils.findRequiredViewAsType(source, id.recycler_view, "field 'mRecyclerView'", RecyclerView.class);
        target.pbUpdate = Utils.findRequiredViewAsType(source, id.update_progress, "field 'pbUpdate'", ProgressBar.class);
        // Fails with an exception if the id is absent; the message names both the field and the
        // method that need this view.
        view = Utils.findRequiredView(source, id.retry, "field 'tvRetry' and method 'onRetryClick'");
        target.tvRetry = Utils.castView(view, id.retry, "field 'tvRetry'", TextView.class);
        viewRetry = view;
        // The debouncing listener drops rapid repeat taps before calling onRetryClick.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onRetryClick();
            }
        });
        target.swipeRefreshLayout = Utils.findRequiredViewAsType(source, id.swipe_refresh_layout, "field 'swipeRefreshLayout'", SwipeRefreshLayout.class);
        target.noCallLogErrorView = Utils.findRequiredView(source, id.message_layout, "field 'noCallLogErrorView'");
        target.ivError = Utils.findRequiredViewAsType(source, id.error_icon, "field 'ivError'", ImageView.class);
        target.tvErrorMessage = Utils.findRequiredViewAsType(source, id.error_message, "field 'tvErrorMessage'", TextView.class);
        target.shimmerViewContainer = Utils.findRequiredViewAsType(source, id.shimmer_view_container, "field 'shimmerViewContainer'", ShimmerFrameLayout.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        CallListFragment target = this.target;
        // A second unbind throws instead of silently clearing fields that are already null.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mRecyclerView = null;
        target.pbUpdate = null;
        target.tvRetry = null;
        target.swipeRefreshLayout = null;
        target.noCallLogErrorView = null;
        target.ivError = null;
        target.tvErrorMessage = null;
        target.shimmerViewContainer = null;

        // Detaching the listener stops a later tap from calling onRetryClick on the fragment.
        viewRetry.setOnClickListener(null);
        viewRetry = null;

    }
}
