/*
 * Connects a GroupDetails screen to its layout: the constructor finds every view in source by id,
 * casts it to the field's type and stores it on target, and gives three views click listeners that
 * call target's handlers. unbind undoes all of it and may run only once per binding; afterwards
 * the target's view fields are null, so the screen must not touch them.
 */
package com.elrato.messenger.groups;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.elrato.messenger.R;
import com.elrato.messenger.ui.CircularImageView;
import com.elrato.messenger.ui.search.MaterialSearchView;

/**
 * Binds the group details views and wires the picture, add-members and change-name clicks. It
 * keeps each clickable view so unbind can remove its listener.
 */
public class GroupDetails_ViewBinding implements Unbinder {
    /**
     * Non-null from construction until unbind; unbind treats null as the sign that the bindings
     * were already cleared.
     */
    public GroupDetails target;

    /**
     * The three clickable views are held here only so unbind can detach their listeners; target's
     * own fields are nulled before that step.
     */
    public View groupImageButton;
    public View addMembersButton;
    public View changeNameButton;

    @UiThread
    public GroupDetails_ViewBinding(final GroupDetails target, View source) {
        this.target = target;

        // findRequiredView throws if the id is missing from source, with this description in the
        // message, so a layout without the view fails at bind time rather than later.
        View view = Utils.findRequiredView(source, R.id.iv_group, "field 'ivGroup' and method 'onGroupImageClick'");
        // The same view serves as both the ivGroup field and the click source; castView fails if
        // it is not a CircularImageView.
        target.ivGroup = Utils.castView(view, R.id.iv_group, "field 'ivGroup'", CircularImageView.class);
        groupImageButton = view;
        // DebouncingOnClickListener drops a click that arrives before the previous one has been
        // handled, so a double tap calls onGroupImageClick once.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onGroupImageClick();
            }
        });
        // findRequiredViewAsType combines the lookup and the cast; each call fails at bind time if
        // the id is absent or the view has another type.
        target.tvTitle = Utils.findRequiredViewAsType(source, R.id.tv_title, "field 'tvTitle'", TextView.class);
        target.tvLastActiveTime = Utils.findRequiredViewAsType(source, R.id.tv_last_active_time, "field 'tvLastActiveTime'", TextView.class);
        // rootView, memberBlock, errorView, toolbarContainer and separatorView are kept as plain
        // View, so no cast is checked for them.
        target.rootView = Utils.findRequiredView(source, R.id.view_layout, "field 'rootView'");
        target.cvGroupDetails = Utils.findRequiredViewAsType(source, R.id.cv_group_details, "field 'cvGroupDetails'", CardView.class);
        target.llAddMembersBlock = Utils.findRequiredViewAsType(source, R.id.ll_add_members_block, "field 'llAddMembersBlock'", LinearLayout.class);
        view = Utils.findRequiredView(source, R.id.iv_add_members_icon, "field 'ivAddMembersIcon' and method 'onAddMembersClick'");
        target.ivAddMembersIcon = Utils.castView(view, R.id.iv_add_members_icon, "field 'ivAddMembersIcon'", ImageView.class);
        addMembersButton = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onAddMembersClick();
            }
        });
        target.recyclerView = Utils.findRequiredViewAsType(source, R.id.rv_member_list, "field 'recyclerView'", RecyclerView.class);
        target.memberBlock = Utils.findRequiredView(source, R.id.member_block, "field 'memberBlock'");
        target.errorView = Utils.findRequiredView(source, R.id.error_view, "field 'errorView'");
        target.ivErrorIcon = Utils.findRequiredViewAsType(source, R.id.iv_error_icon, "field 'ivErrorIcon'", ImageView.class);
        target.tvErrorMessage = Utils.findRequiredViewAsType(source, R.id.tv_error_message, "field 'tvErrorMessage'", TextView.class);
        target.searchView = Utils.findRequiredViewAsType(source, R.id.search_view, "field 'searchView'", MaterialSearchView.class);
        target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
        target.toolbarContainer = Utils.findRequiredView(source, R.id.toolbar_container, "field 'toolbarContainer'");
        target.tvNotGroupMember = Utils.findRequiredViewAsType(source, R.id.tv_not_group_member, "field 'tvNotGroupMember'", TextView.class);
        target.separatorView = Utils.findRequiredView(source, R.id.separator, "field 'separatorView'");
        target.pbLoading = Utils.findRequiredViewAsType(source, R.id.pb_loading, "field 'pbLoading'", ProgressBar.class);
        // The change-name view is bound for its click only; the activity keeps no field for it.
        view = Utils.findRequiredView(source, R.id.tv_change_group_name, "method 'onChangeGroupNameClick'");
        changeNameButton = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onChangeGroupNameClick();
            }
        });
    }

    @Override
    @CallSuper
    public void unbind() {
        // Copied to a local so this.target can be cleared first while the fields below stay
        // reachable.
        GroupDetails target = this.target;
        // A second unbind fails loudly instead of passing silently.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        // Nulling the view fields lets the views be collected even if the screen object outlives
        // its layout.
        target.ivGroup = null;
        target.tvTitle = null;
        target.tvLastActiveTime = null;
        target.rootView = null;
        target.cvGroupDetails = null;
        target.llAddMembersBlock = null;
        target.ivAddMembersIcon = null;
        target.recyclerView = null;
        target.memberBlock = null;
        target.errorView = null;
        target.ivErrorIcon = null;
        target.tvErrorMessage = null;
        target.searchView = null;
        target.toolbar = null;
        target.toolbarContainer = null;
        target.tvNotGroupMember = null;
        target.separatorView = null;
        target.pbLoading = null;

        // Each anonymous listener captures target. Removing them stops the views from holding onto
        // the activity after unbind.
        groupImageButton.setOnClickListener(null);
        groupImageButton = null;
        addMembersButton.setOnClickListener(null);
        addMembersButton = null;
        changeNameButton.setOnClickListener(null);
        changeNameButton = null;
    }
}
