/*
 * Binds the call screen's views from a source view hierarchy into a VideoService's fields and
 * routes clicks on nine controls to its handler methods. The constructor looks up each required
 * view by id and casts it to the field's type. For each clickable control it also keeps the view
 * in a field here and attaches a debouncing click listener. unbind reverses this: it nulls the
 * target's fields, detaches every listener and drops the stored views. A binding can be released
 * once only, because a second unbind call throws.
 */
package com.elrato.messenger.voiceVideoCall.pip;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Chronometer;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.elrato.messenger.R;
import com.elrato.messenger.ui.CircularImageView;

@SuppressWarnings("all")
public class VideoService_ViewBinding implements Unbinder {
  /**
   * The service whose fields are filled in; unbind sets it to null, and that null is how a second
   * unbind call is detected.
   */
  public VideoService target;

  /**
   * This and the following View fields keep each clickable view so unbind can remove its listener,
   * because the matching target fields are nulled before the listeners are cleared.
   */
  public View remoteVideoContainerView;

  public View minimizeView;

  public View callMuteView;

  public View cameraFlipView;

  public View enableVideoView;

  public View callCancelView;

  public View callHangUpView;

  public View speakerView;

  public View callPickUpView;

  @UiThread
  public VideoService_ViewBinding(final VideoService target, View source) {
    this.target = target;

    // Scratch reference reused for each view that needs both a field and a click handler, so the
    // same view can be cast, stored and given a listener.
    View view;
    // findRequiredView fails when the id is absent from source, and the description string names
    // the field in that error.
    target.mainView = Utils.findRequiredView(source, R.id.activity_call_main, "field 'mainView'");
    target.callOptionsView = Utils.findRequiredView(source, R.id.callOptionsView, "field 'callOptionsView'");
    target.callPickCancelView = Utils.findRequiredView(source, R.id.callPickOrCancelView, "field 'callPickCancelView'");
    target.flLocalVideoView = Utils.findRequiredViewAsType(source, R.id.local_video_view_container, "field 'flLocalVideoView'", FrameLayout.class);
    // The description names both the field and the handler, since this one view backs both.
    view = Utils.findRequiredView(source, R.id.remote_video_view_container, "field 'flRemoteVideoView' and method 'onRemoteVideoScreenClicked'");
    // castView checks that the found view is a FrameLayout and reports the description if it is
    // not.
    target.flRemoteVideoView = Utils.castView(view, R.id.remote_video_view_container, "field 'flRemoteVideoView'", FrameLayout.class);
    remoteVideoContainerView = view;
    // A debouncing listener ignores rapid repeat clicks, so a quick double tap reaches the
    // service's handler once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onRemoteVideoScreenClicked();
      }
    });
    // Plain field bindings like this one get no listener and so need no stored view for unbind.
    target.ivUserImage = Utils.findRequiredViewAsType(source, R.id.user_image_view, "field 'ivUserImage'", CircularImageView.class);
    view = Utils.findRequiredView(source, R.id.minimize, "field 'ivMinimize' and method 'onMinimizeClicked'");
    target.ivMinimize = Utils.castView(view, R.id.minimize, "field 'ivMinimize'", ImageView.class);
    minimizeView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onMinimizeClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.callMute, "field 'ivMuteUnMute' and method 'onMicroPhoneOnOffClicked'");
    target.ivMuteUnMute = Utils.castView(view, R.id.callMute, "field 'ivMuteUnMute'", ImageView.class);
    callMuteView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onMicroPhoneOnOffClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.cameraFlip, "field 'ivCameraFlip' and method 'onCameraFlipClicked'");
    target.ivCameraFlip = Utils.castView(view, R.id.cameraFlip, "field 'ivCameraFlip'", ImageView.class);
    cameraFlipView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onCameraFlipClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.enableVideo, "field 'ivVideoEnableDisable' and method 'onVideoEnableDisable'");
    target.ivVideoEnableDisable = Utils.castView(view, R.id.enableVideo, "field 'ivVideoEnableDisable'", ImageView.class);
    enableVideoView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onVideoEnableDisable();
      }
    });
    view = Utils.findRequiredView(source, R.id.callCancel, "field 'ivCancelCall' and method 'onCallCancelClicked'");
    target.ivCancelCall = Utils.castView(view, R.id.callCancel, "field 'ivCancelCall'", ImageView.class);
    callCancelView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onCallCancelClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.callHangUp, "field 'ivCallHangUp' and method 'onCallHangupClicked'");
    target.ivCallHangUp = Utils.castView(view, R.id.callHangUp, "field 'ivCallHangUp'", ImageView.class);
    callHangUpView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onCallHangupClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.speaker, "field 'ivSpeaker' and method 'onSpeakerOnOffClick'");
    target.ivSpeaker = Utils.castView(view, R.id.speaker, "field 'ivSpeaker'", ImageView.class);
    speakerView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onSpeakerOnOffClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.callPickUp, "field 'ivCallPickUp' and method 'onCallPickClicked'");
    target.ivCallPickUp = Utils.castView(view, R.id.callPickUp, "field 'ivCallPickUp'", ImageView.class);
    callPickUpView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onCallPickClicked();
      }
    });
    target.tvUserName = Utils.findRequiredViewAsType(source, R.id.user_name_view, "field 'tvUserName'", TextView.class);
    target.helperText = Utils.findRequiredViewAsType(source, R.id.helper_text, "field 'helperText'", TextView.class);
    // The status view is bound as a Chronometer, so the service can run a call timer in it.
    target.tvCallStatus = Utils.findRequiredViewAsType(source, R.id.status, "field 'tvCallStatus'", Chronometer.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    // Copies the target to a local first, because the field is cleared next and the rest of the
    // method still needs the service.
    VideoService target = this.target;
    // Guards against a repeated unbind, which would otherwise dereference the already-nulled
    // stored views below.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Clearing the field before any other work marks this binding as released even if a later step
    // fails.
    this.target = null;

    target.mainView = null;
    target.callOptionsView = null;
    target.callPickCancelView = null;
    target.flLocalVideoView = null;
    target.flRemoteVideoView = null;
    target.ivUserImage = null;
    target.ivMinimize = null;
    target.ivMuteUnMute = null;
    target.ivCameraFlip = null;
    target.ivVideoEnableDisable = null;
    target.ivCancelCall = null;
    target.ivCallHangUp = null;
    target.ivSpeaker = null;
    target.ivCallPickUp = null;
    target.tvUserName = null;
    target.helperText = null;
    target.tvCallStatus = null;

    // Listeners are removed before the references are dropped, because each anonymous listener
    // captures the service, and the views could otherwise keep it reachable.
    remoteVideoContainerView.setOnClickListener(null);
    remoteVideoContainerView = null;
    minimizeView.setOnClickListener(null);
    minimizeView = null;
    callMuteView.setOnClickListener(null);
    callMuteView = null;
    cameraFlipView.setOnClickListener(null);
    cameraFlipView = null;
    enableVideoView.setOnClickListener(null);
    enableVideoView = null;
    callCancelView.setOnClickListener(null);
    callCancelView = null;
    callHangUpView.setOnClickListener(null);
    callHangUpView = null;
    speakerView.setOnClickListener(null);
    speakerView = null;
    callPickUpView.setOnClickListener(null);
    callPickUpView = null;
  }
}
