/*
 * Binds CallActivity's six view fields to the inflated layout. The constructor looks up each id
 * and assigns it, and fails if a required view is missing or has the wrong type. unbind() sets the
 * same six fields back to null.
 */
package com.elrato.messenger.voiceVideoCall.pip;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.elrato.messenger.R;
import com.elrato.messenger.ui.CircularImageView;

/**
 * Binding call activity components
 */

public class CallActivity_ViewBinding implements Unbinder {
    public CallActivity activity;

    @UiThread
    public CallActivity_ViewBinding(CallActivity activity, View view) {
        this.activity = activity;
        activity.callOptionsView = Utils.findRequiredView(view, R.id.callOptionsView,
                "field 'callOptionsView'");
        activity.callPickCancelView = Utils.findRequiredView(view, R.id.callPickOrCancelView,
                "field 'callPickCancelView'");
        activity.ivUserImage = Utils.findRequiredViewAsType(view, R.id.user_image_view,
                "field 'ivUserImage'", CircularImageView.class);
        activity.ivMinimize = Utils.findRequiredViewAsType(view, R.id.minimize,
                "field 'ivMinimize'", ImageView.class);
        activity.tvUserName = Utils.findRequiredViewAsType(view, R.id.user_name_view,
                "field 'tvUserName'", TextView.class);
        activity.tvCallStatus = Utils.findRequiredViewAsType(view, R.id.status,
                "field 'tvCallStatus'", Chronometer.class);
    }

    @CallSuper
    @Override
    public void unbind() {
        CallActivity target = activity;
        // activity is cleared first, so a second unbind() throws instead of quietly doing nothing.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        activity = null;
        target.callOptionsView = null;
        target.callPickCancelView = null;
        target.ivUserImage = null;
        target.ivMinimize = null;
        target.tvUserName = null;
        target.tvCallStatus = null;
    }
}
