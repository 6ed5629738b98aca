/*
 * Wires the views of one call-log row into the fields of CallLogsAdapter.ItemViewHolder, then
 * clears them again. The constructor looks up each id in the row view and casts it to the field's
 * type. unbind drops the holder reference and nulls every field the constructor set, so it can run
 * only once per binding.
 */
package com.elrato.messenger.voiceVideoCall;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.elrato.messenger.R;
import com.elrato.messenger.ui.BadgeLayout;
import com.elrato.messenger.ui.CircularImageView;

public class CallLogsAdapter$ItemViewHolder_ViewBinding implements Unbinder {
  /**
   * The holder being filled. It is set by the constructor and cleared by unbind, so null here
   * means unbind has already run.
   */
  public CallLogsAdapter.ItemViewHolder target;

  @UiThread
  public CallLogsAdapter$ItemViewHolder_ViewBinding(CallLogsAdapter.ItemViewHolder target, View source) {
    this.target = target;

    // findRequiredViewAsType throws if the id is not in the row or the view is not of the given
    // class. The quoted field name appears in that error.
    target.ivCallTypeIcon = Utils.findRequiredViewAsType(source, R.id.icon, "field 'ivCallTypeIcon'", ImageView.class);
    target.ivProfile = Utils.findRequiredViewAsType(source, R.id.user_image, "field 'ivProfile'", CircularImageView.class);
    target.ivOnlineIcon = Utils.findRequiredViewAsType(source, R.id.online_icon, "field 'ivOnlineIcon'", CircularImageView.class);
    target.tvHeader = Utils.findRequiredViewAsType(source, R.id.header_text, "field 'tvHeader'", TextView.class);
    target.tvTitle = Utils.findRequiredViewAsType(source, R.id.user_name, "field 'tvTitle'", TextView.class);
    // The chatMessage view goes to tvCallStatus and the callStatus view goes to tvCallType, the
    // same pairing the @BindView ids in the adapter declare.
    target.tvCallStatus = Utils.findRequiredViewAsType(source, R.id.chatMessage, "field 'tvCallStatus'", TextView.class);
    target.tvCallType = Utils.findRequiredViewAsType(source, R.id.callStatus, "field 'tvCallType'", TextView.class);
    target.tvCallTime = Utils.findRequiredViewAsType(source, R.id.conversationTime, "field 'tvCallTime'", TextView.class);
    target.badgeView = Utils.findRequiredViewAsType(source, R.id.unReadMessageCount, "field 'badgeView'", BadgeLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    CallLogsAdapter.ItemViewHolder target = this.target;
    // A second call finds target null and throws instead of silently doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.ivCallTypeIcon = null;
    target.ivProfile = null;
    target.ivOnlineIcon = null;
    target.tvHeader = null;
    target.tvTitle = null;
    target.tvCallStatus = null;
    target.tvCallType = null;
    target.tvCallTime = null;
    target.badgeView = null;
  }
}
