/*
 * Binds the row views of SearchListAdapter.ItemViewHolder and releases them. The constructor finds
 * each required view by id inside the row and assigns it, cast to the needed type, to the matching
 * holder field. unbind nulls those fields. The holder reference is set on construction and cleared
 * by unbind, so a second unbind throws.
 */
package com.elrato.messenger.search;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.elrato.messenger.R;
import com.elrato.messenger.ui.CircularImageView;

public class SearchListAdapter$ItemViewHolder_ViewBinding implements Unbinder {
  public SearchListAdapter.ItemViewHolder holder;

  @UiThread
  public SearchListAdapter$ItemViewHolder_ViewBinding(SearchListAdapter.ItemViewHolder holder, View view) {
    this.holder = holder;

    // The field names do not follow the ids: ivVideoCall is read from status and ivVoiceCall from
    // mute. Each lookup fails with the quoted field name if the id is missing from the row.
    holder.ivVideoCall = Utils.findRequiredViewAsType(view, R.id.status, "field 'ivVideoCall'", ImageView.class);
    holder.ivVoiceCall = Utils.findRequiredViewAsType(view, R.id.mute, "field 'ivVoiceCall'", ImageView.class);
    holder.ivProfile = Utils.findRequiredViewAsType(view, R.id.user_image, "field 'ivProfile'", CircularImageView.class);
    holder.ivOnlineIcon = Utils.findRequiredViewAsType(view, R.id.online_icon, "field 'ivOnlineIcon'", CircularImageView.class);
    holder.tvSearchItemTitle = Utils.findRequiredViewAsType(view, R.id.user_name, "field 'tvSearchItemTitle'", TextView.class);
    holder.tvHeader = Utils.findRequiredViewAsType(view, R.id.header_text, "field 'tvHeader'", TextView.class);
    holder.tvChatMembers = Utils.findRequiredViewAsType(view, R.id.chatMessage, "field 'tvChatMembers'", TextView.class);
    holder.cbSelected = Utils.findRequiredViewAsType(view, R.id.selectUserCheckBox, "field 'cbSelected'", CheckBox.class);
  }

  @CallSuper
  @Override
  public void unbind() {
    SearchListAdapter.ItemViewHolder holder = this.holder;
    // Only the first unbind finds a holder. Any later call throws.
    if (holder == null) {
      throw new IllegalStateException("Bindings already cleared.");
    }
    // Cleared before the fields so that this binding counts as spent even though the holder's
    // fields are nulled afterwards.
    this.holder = null;

    holder.ivVideoCall = null;
    holder.ivVoiceCall = null;
    holder.ivProfile = null;
    holder.ivOnlineIcon = null;
    holder.tvSearchItemTitle = null;
    holder.tvHeader = null;
    holder.tvChatMembers = null;
    holder.cbSelected = null;
  }
}
