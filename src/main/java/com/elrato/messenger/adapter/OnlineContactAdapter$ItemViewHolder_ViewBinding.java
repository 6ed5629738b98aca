/*
 * Connects an online-contact row's holder to its views. The constructor finds the profile image,
 * the status icon and the name text by id and stores them on the holder, and unbind sets them back
 * to null. A missing or wrongly typed view makes the lookup throw as soon as the holder is built.
 */
package com.elrato.messenger.adapter;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.elrato.messenger.R;
import com.elrato.messenger.ui.CircularImageView;

public class OnlineContactAdapter$ItemViewHolder_ViewBinding implements Unbinder {
  public OnlineContactAdapter.ItemViewHolder target;

  @UiThread
  public OnlineContactAdapter$ItemViewHolder_ViewBinding(OnlineContactAdapter.ItemViewHolder target,
      View source) {
    this.target = target;

    target.ivUserProfile = Utils.findRequiredViewAsType(source, R.id.user_image, "field 'ivUserProfile'", CircularImageView.class);
    target.ivOnlineIcon = Utils.findRequiredViewAsType(source, R.id.online_icon, "field 'ivOnlineIcon'", CircularImageView.class);
    target.tvUserName = Utils.findRequiredViewAsType(source, R.id.owner_name, "field 'tvUserName'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    OnlineContactAdapter.ItemViewHolder target = this.target;
    // A second unbind throws because the first one already cleared target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.ivUserProfile = null;
    target.ivOnlineIcon = null;
    target.tvUserName = null;
  }
}
