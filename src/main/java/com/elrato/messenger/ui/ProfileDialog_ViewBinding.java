/*
 * Binds ProfileDialog's views from a source view and sends clicks on the picture, message icon and
 * info icon to the dialog's handlers; unbind undoes all of it. The constructor looks up each
 * required view by id and stores it on the dialog. It also keeps the three clickable views in its
 * own fields so that unbind can clear their listeners. Bindings can be cleared once only.
 */
package com.elrato.messenger.ui;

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

public class ProfileDialog_ViewBinding implements Unbinder {
    public ProfileDialog target;

    @UiThread
    public ProfileDialog_ViewBinding(ProfileDialog target, View source) {
        this.target = target;

        View view;
        // findRequiredView throws when the id is missing from the source; the text names the field
        // and method for that error message.
        view = Utils.findRequiredView(source, R.id.profile_image, "field 'ivPreview' and method 'onProfileImageClick'");
        target.ivPreview = Utils.castView(view, R.id.profile_image, "field 'ivPreview'", ImageView.class);
        profileImageView = view;
        // A debouncing listener drops rapid repeat clicks, so a double tap starts only one
        // activity.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onProfileImageClick();
            }
        });
        target.ivPlaceHolder = Utils.findRequiredViewAsType(source, R.id.placeholder, "field 'ivPlaceHolder'", ImageView.class);
        view = Utils.findRequiredView(source, R.id.message_icon, "field 'ivMessage' and method 'onMessageClick'");
        target.ivMessage = Utils.castView(view, R.id.message_icon, "field 'ivMessage'", ImageView.class);
        messageIconView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onMessageClick();
            }
        });
        view = Utils.findRequiredView(source, R.id.info_icon, "field 'ivInfo' and method 'onInfoClick'");
        target.ivInfo = Utils.castView(view, R.id.info_icon, "field 'ivInfo'", ImageView.class);
        infoIconView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onInfoClick();
            }
        });
        target.tvTitle = Utils.findRequiredViewAsType(source, R.id.title, "field 'tvTitle'", TextView.class);
        target.pbPreview = Utils.findRequiredViewAsType(source, R.id.progressBar, "field 'pbPreview'", ProgressBar.class);
    }

    @CallSuper
    @Override
    public void unbind() {
        ProfileDialog target = this.target;
        // Clearing target first makes a second unbind throw instead of touching views that were
        // already released.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;


        target.ivPreview = null;
        target.ivPlaceHolder = null;
        target.ivMessage = null;
        target.ivInfo = null;
        target.tvTitle = null;
        target.pbPreview = null;

        // Removing the listeners stops the views from keeping the dialog reachable through their
        // click callbacks.
        profileImageView.setOnClickListener(null);
        profileImageView = null;
        messageIconView.setOnClickListener(null);
        messageIconView = null;
        infoIconView.setOnClickListener(null);
        infoIconView = null;
    }

    /**
     * The clickable views, kept only so unbind can detach their listeners.
     */
    public View profileImageView;
    public View messageIconView;
    public View infoIconView;
}
