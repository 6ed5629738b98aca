/*
 * Connects an attachment row's holder to its views. The constructor looks up the icon and title
 * views by id inside the row and stores them on the holder, and unbind clears them again. Each
 * lookup throws if the view is missing or has another type, so a row layout without both ids fails
 * when the holder is created.
 */
package com.elrato.messenger.adapter;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.elrato.messenger.R;

public class AttachmentRecyclerViewAdapter$AttachmentRecyclerViewHolder_ViewBinding implements Unbinder {
  public AttachmentRecyclerViewAdapter.AttachmentRecyclerViewHolder target;

  @UiThread
  public AttachmentRecyclerViewAdapter$AttachmentRecyclerViewHolder_ViewBinding(
      AttachmentRecyclerViewAdapter.AttachmentRecyclerViewHolder target, View source) {
    this.target = target;

    target.ivAttachment = Utils.findRequiredViewAsType(source, R.id.attachment_icon, "field 'ivAttachment'", ImageView.class);
    target.tvTitle = Utils.findRequiredViewAsType(source, R.id.title, "field 'tvTitle'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    AttachmentRecyclerViewAdapter.AttachmentRecyclerViewHolder target = this.target;
    // A second unbind is rejected, because the first call already set target to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.ivAttachment = null;
    target.tvTitle = null;
  }
}
