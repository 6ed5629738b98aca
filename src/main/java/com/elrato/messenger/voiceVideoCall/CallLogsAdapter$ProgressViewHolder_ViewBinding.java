/*
 * Binds the progress bar and retry text of a load-more row into
 * CallLogsAdapter.ProgressViewHolder, and unbind nulls them again.
 */
package com.elrato.messenger.voiceVideoCall;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.elrato.messenger.R;

public class CallLogsAdapter$ProgressViewHolder_ViewBinding implements Unbinder {
  public CallLogsAdapter.ProgressViewHolder target;

  @UiThread
  public CallLogsAdapter$ProgressViewHolder_ViewBinding(CallLogsAdapter.ProgressViewHolder target, View source) {
    this.target = target;

    // Both lookups throw if the inflated progress layout lacks either id.
    target.progressBar = Utils.findRequiredViewAsType(source, R.id.progressBar, "field 'progressBar'", ProgressBar.class);
    target.tvRetry = Utils.findRequiredViewAsType(source, R.id.load_more_retry, "field 'tvRetry'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    CallLogsAdapter.ProgressViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Clearing target before the fields makes any later unbind call throw above.
    this.target = null;

    target.progressBar = null;
    target.tvRetry = null;
  }
}
