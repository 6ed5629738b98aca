/*
 * Connects a UserProfile to its layout. It assigns thirteen views to the activity's public fields
 * and attaches click listeners to six of them. Each listener calls the matching handler on the
 * activity, and the clickable views are also kept in this object's own fields. unbind nulls every
 * activity field, then uses those kept references to remove the listeners. Lookups throw if an id
 * is missing or a view has the wrong type, with the string naming the field and method in the
 * message. After the first unbind, a second one throws.
 */
package com.elrato.messenger.settings;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.elrato.messenger.R;
import com.elrato.messenger.ui.CircularImageView;

public class UserProfile_ViewBinding implements Unbinder {
    public UserProfile target;

    /**
     * Kept apart from the activity's fields because unbind nulls those first and still needs these
     * views to detach their listeners.
     */
    public View viewProfileButton;
    public View sendMessageButton;
    public View voiceCallButton;
    public View videoCallButton;
    public View profileImageButton;
    public View backButton;

    @UiThread
    public UserProfile_ViewBinding(UserProfile target, View source) {
        this.target = target;

        // One lookup serves both a field and a click handler, hence the combined description used
        // in the missing-view error.
        View view = Utils.findRequiredView(source, R.id.view_profile, "field 'profileView' and method 'onViewProfileClick'");
        target.profileView = view;
        viewProfileButton = view;
        // ButterKnife's debouncing listener ignores a click that arrives before clicks are
        // re-enabled on the main thread, so a rapid double tap runs the handler once.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                // Uses the constructor parameter, not this.target, so the call still reaches the
                // activity until unbind removes the listener.
                target.onViewProfileClick();
            }
        });
        view = Utils.findRequiredView(source, R.id.send_message, "field 'messageView' and method 'onSendMessageClick'");
        target.messageView = view;
        sendMessageButton = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onSendMessageClick();
            }
        });
        view = Utils.findRequiredView(source, R.id.voice_call_view, "field 'voiceCallView' and method 'onVoiceCallClick'");
        target.voiceCallView = view;
        voiceCallButton = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onVoiceCallClick();
            }
        });
        view = Utils.findRequiredView(source, R.id.video_call_view, "field 'videoCallView' and method 'onVideoCallClick'");
        target.videoCallView = view;
        videoCallButton = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onVideoCallClick();
            }
        });
        view = Utils.findRequiredView(source, R.id.user_image_view, "field 'ivUserImage' and method 'onProfileImageClick'");
        // castView checks the view found above is a CircularImageView and throws otherwise. The
        // found view is kept uncast for the listener and its later removal.
        target.ivUserImage = Utils.castView(view, R.id.user_image_view, "field 'ivUserImage'", CircularImageView.class);
        profileImageButton = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onProfileImageClick();
            }
        });
        // These icons have no click handler, so lookup and type check happen in one step and no
        // reference is kept here.
        target.ivViewProfile = Utils.findRequiredViewAsType(source, R.id.image_view_profile, "field 'ivViewProfile'", ImageView.class);
        target.ivSendMessage = Utils.findRequiredViewAsType(source, R.id.image_view_message, "field 'ivSendMessage'", ImageView.class);
        target.ivVoiceCall = Utils.findRequiredViewAsType(source, R.id.voice_call_icon, "field 'ivVoiceCall'", ImageView.class);
        target.ivVideoCall = Utils.findRequiredViewAsType(source, R.id.video_call_icon, "field 'ivVideoCall'", ImageView.class);
        view = Utils.findRequiredView(source, R.id.btnBack, "field 'ivBack' and method 'onBackButtonClick'");
        target.ivBack = Utils.castView(view, R.id.btnBack, "field 'ivBack'", ImageView.class);
        backButton = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onBackButtonClick();
            }
        });
        target.tvUserName = Utils.findRequiredViewAsType(source, R.id.user_name_view, "field 'tvUserName'", TextView.class);
        target.tvUserStatus = Utils.findRequiredViewAsType(source, R.id.user_status, "field 'tvUserStatus'", TextView.class);
        target.pbLoading = Utils.findRequiredViewAsType(source, R.id.progressBar, "field 'pbLoading'", ProgressBar.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        UserProfile target = this.target;
        // Clearing target before any other work makes a repeated unbind fail at once with this
        // exception.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.profileView = null;
        target.messageView = null;
        target.voiceCallView = null;
        target.videoCallView = null;
        target.ivUserImage = null;
        target.ivViewProfile = null;
        target.ivSendMessage = null;
        target.ivVoiceCall = null;
        target.ivVideoCall = null;
        target.ivBack = null;
        target.tvUserName = null;
        target.tvUserStatus = null;
        target.pbLoading = null;

        // Listeners are removed after the activity fields are nulled, through this binding's own
        // references, and then those references are dropped too.
        viewProfileButton.setOnClickListener(null);
        viewProfileButton = null;
        sendMessageButton.setOnClickListener(null);
        sendMessageButton = null;
        voiceCallButton.setOnClickListener(null);
        voiceCallButton = null;
        videoCallButton.setOnClickListener(null);
        videoCallButton = null;
        profileImageButton.setOnClickListener(null);
        profileImageButton = null;
        backButton.setOnClickListener(null);
        backButton = null;
    }
}
