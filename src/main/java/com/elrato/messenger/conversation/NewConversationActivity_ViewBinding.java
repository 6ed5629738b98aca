/*
 * Connects NewConversationActivity's @BindView fields to views found by id under a source view,
 * and clears them on unbind. The constructor must run before the activity reads those fields, and
 * unbind may run only once.
 */
package com.elrato.messenger.conversation;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.elrato.messenger.R;
import com.elrato.messenger.ui.CircularImageView;
import com.elrato.messenger.ui.CustomEditText;
import com.elrato.messenger.ui.search.MaterialSearchView;

public class NewConversationActivity_ViewBinding implements Unbinder {
  /**
   * Held between construction and unbind; null marks the bindings as cleared.
   */
  private NewConversationActivity target;

  @UiThread
  public NewConversationActivity_ViewBinding(NewConversationActivity target, View source) {
    this.target = target;

    // The lookup throws, naming the field, if the id is missing; the AsType variant also checks
    // the view's class.
    target.rootView = Utils.findRequiredView(source, R.id.activity_new_conversation, "field 'rootView'");
    target.toolbarContainer = Utils.findRequiredView(source, R.id.toolbar_container, "field 'toolbarContainer'");
    target.imageTitleView = Utils.findRequiredView(source, R.id.imageTitleView, "field 'imageTitleView'");
    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    target.etGroupTitle = Utils.findRequiredViewAsType(source, R.id.groupTitle, "field 'etGroupTitle'", CustomEditText.class);
    target.recyclerView = Utils.findRequiredViewAsType(source, R.id.recycler_view, "field 'recyclerView'", RecyclerView.class);
    target.ivGroupIcon = Utils.findRequiredViewAsType(source, R.id.group_image, "field 'ivGroupIcon'", CircularImageView.class);
    target.ivUpload = Utils.findRequiredViewAsType(source, R.id.upload_image, "field 'ivUpload'", ImageView.class);
    target.searchView = Utils.findRequiredViewAsType(source, R.id.search_view, "field 'searchView'", MaterialSearchView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    NewConversationActivity target = this.target;
    // A second unbind throws instead of passing silently.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Each field is nulled so the activity no longer holds its views.
    target.rootView = null;
    target.toolbarContainer = null;
    target.imageTitleView = null;
    target.toolbar = null;
    target.etGroupTitle = null;
    target.recyclerView = null;
    target.ivGroupIcon = null;
    target.ivUpload = null;
    target.searchView = null;
  }
}
