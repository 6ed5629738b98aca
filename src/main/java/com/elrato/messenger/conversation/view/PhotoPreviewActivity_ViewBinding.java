/*
 * Connects a PhotoPreviewActivity to the views of its preview layout and later clears them. Every
 * lookup here is required, so binding fails at construction if any of these ids is missing or has
 * the wrong type.
 */
package com.elrato.messenger.conversation.view;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.elrato.messenger.R;
import com.elrato.messenger.ui.CircleProgressBar;
import com.elrato.messenger.ui.TouchImageView;

public class PhotoPreviewActivity_ViewBinding implements Unbinder {
  public PhotoPreviewActivity target;

  @UiThread
  public PhotoPreviewActivity_ViewBinding(PhotoPreviewActivity target, View source) {
    this.target = target;

    // findRequiredView throws if the id is absent, and the quoted field description names the
    // field in that error.
    target.actionButtons = Utils.findRequiredView(source, R.id.buttonsLayout, "field 'actionButtons'");
    target.downloadView = Utils.findRequiredView(source, R.id.downloadView, "field 'downloadView'");
    target.ivVideoPlay = Utils.findRequiredViewAsType(source, R.id.play_button, "field 'ivVideoPlay'", ImageView.class);
    target.ivNavigationBack = Utils.findRequiredViewAsType(source, R.id.navigation_back, "field 'ivNavigationBack'", ImageView.class);
    // The main image must be a TouchImageView; a different widget under this id makes the cast
    // fail.
    target.ivMainImage = Utils.findRequiredViewAsType(source, R.id.image, "field 'ivMainImage'", TouchImageView.class);
    target.tvCancel = Utils.findRequiredViewAsType(source, R.id.cancel_action, "field 'tvCancel'", TextView.class);
    target.tvChoose = Utils.findRequiredViewAsType(source, R.id.choose_button, "field 'tvChoose'", TextView.class);
    target.tvDownload = Utils.findRequiredViewAsType(source, R.id.download, "field 'tvDownload'", TextView.class);
    target.pbDownload = Utils.findRequiredViewAsType(source, R.id.downloadProgress, "field 'pbDownload'", CircleProgressBar.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    PhotoPreviewActivity target = this.target;
    // As in the constructor's contract, only the first unbind succeeds; a repeated call throws
    // because target is already null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.actionButtons = null;
    target.downloadView = null;
    target.ivVideoPlay = null;
    target.ivNavigationBack = null;
    target.ivMainImage = null;
    target.tvCancel = null;
    target.tvChoose = null;
    target.tvDownload = null;
    target.pbDownload = null;
  }
}
