/*
 * Looks up three views in the given root and assigns them to the public fields of a
 * BlockedContactsActivity. A required lookup throws if its id is missing from the layout, and the
 * string argument names the field in that error. unbind clears the target reference and the three
 * fields.
 */
package com.elrato.messenger.settings;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.Toolbar;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.elrato.messenger.R;

public class BlockedContactsActivity_ViewBinding implements Unbinder {
    public BlockedContactsActivity target;

    @UiThread
    public BlockedContactsActivity_ViewBinding(BlockedContactsActivity target, View source) {
        this.target = target;

        target.imageTitleView = Utils.findRequiredView(source, R.id.imageTitleView, "field 'imageTitleView'");
        target.toolBarContainer = Utils.findRequiredView(source, R.id.toolbar_container, "field 'toolBarContainer'");
        target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        BlockedContactsActivity target = this.target;
        // Clearing target first makes a second unbind call throw instead of silently doing
        // nothing.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.imageTitleView = null;
        target.toolBarContainer = null;
        target.toolbar = null;
    }
}
