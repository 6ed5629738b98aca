/*
 * Connects a mention row holder's six view fields to views found by id in the row layout, and
 * nulls them on unbind. The constructor must run first. unbind releases the holder's references to
 * the views, and calling it a second time throws because the target is already gone.
 */
package com.elrato.messenger.spyGlass;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.elrato.messenger.R;
import com.elrato.messenger.ui.CircularImageView;

public class PersonMentionAdapter$ItemViewHolder_ViewBinding implements Unbinder {
  public PersonMentionAdapter.ItemViewHolder target;

  @UiThread
  public PersonMentionAdapter$ItemViewHolder_ViewBinding(PersonMentionAdapter.ItemViewHolder target,
      View source) {
    this.target = target;

    // userInfoView and separator are fetched as plain View with no class check. The other four
    // fields are cast to their declared class and fail if their id points to a view of another
    // type.
    target.userInfoView = Utils.findRequiredView(source, R.id.user_info, "field 'userInfoView'");
    target.separator = Utils.findRequiredView(source, R.id.separator, "field 'separator'");
    target.ivUser = Utils.findRequiredViewAsType(source, R.id.user_image, "field 'ivUser'", CircularImageView.class);
    target.tvTitle = Utils.findRequiredViewAsType(source, R.id.user_name, "field 'tvTitle'", TextView.class);
    target.tvMsg = Utils.findRequiredViewAsType(source, R.id.chatMessage, "field 'tvMsg'", TextView.class);
    target.tvTime = Utils.findRequiredViewAsType(source, R.id.conversationTime, "field 'tvTime'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    PersonMentionAdapter.ItemViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // The target is cleared before its fields, so the null check above rejects any repeated
    // unbind.
    this.target = null;

    target.userInfoView = null;
    target.separator = null;
    target.ivUser = null;
    target.tvTitle = null;
    target.tvMsg = null;
    target.tvTime = null;
  }
}
