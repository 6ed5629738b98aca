/*
 * Links MessengerActivity's @BindView fields to the views under a given root and clears them
 * again. The constructor looks up each id in source and assigns it to the matching public field of
 * target. It fails with the field name in the message when an id is missing or the view has the
 * wrong type. unbind sets every field and the stored target to null, and a second call throws
 * IllegalStateException, so each binding may be unbound at most once.
 */
package com.elrato.messenger;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.elrato.messenger.ui.CircularImageView;
import com.elrato.messenger.ui.CustomViewPager;
import com.elrato.messenger.ui.bottomNavigationBar.BottomNavigationBar;
import com.elrato.messenger.ui.fab.CustomFloatingActionButton;
import com.elrato.messenger.ui.fab.FloatingActionMenu;

public class MessengerActivity_ViewBinding implements Unbinder {
	public MessengerActivity target;
	
	@UiThread
	public MessengerActivity_ViewBinding(MessengerActivity target, View source) {
		this.target = target;
		
		// findRequiredView is used here without a type check because headerView is a plain View.
		target.headerView = Utils.findRequiredView(source, R.id.searchViewLayout, "field 'headerView'");
		target.tvHome = Utils.findRequiredViewAsType(source, R.id.home_button, "field 'tvHome'", TextView.class);
		target.ivUserProfile = Utils.findRequiredViewAsType(source, R.id.userProfile, "field 'ivUserProfile'", CircularImageView.class);
		target.fabNewChat = Utils.findRequiredViewAsType(source, R.id.newChat, "field 'fabNewChat'", CustomFloatingActionButton.class);
		target.fabNewGroup = Utils.findRequiredViewAsType(source, R.id.createGroup, "field 'fabNewGroup'", CustomFloatingActionButton.class);
		target.fabMakeCall = Utils.findRequiredViewAsType(source, R.id.call, "field 'fabMakeCall'", CustomFloatingActionButton.class);
		target.fabMenu = Utils.findRequiredViewAsType(source, R.id.fab_menu, "field 'fabMenu'", FloatingActionMenu.class);
		target.mBottomNavigationView = Utils.findRequiredViewAsType(source, R.id.bottom_navigation, "field 'mBottomNavigationView'", BottomNavigationBar.class);
		target.viewPager = Utils.findRequiredViewAsType(source, R.id.view_pager, "field 'viewPager'", CustomViewPager.class);
	}
	
	@Override
	@CallSuper
	public void unbind() {
		MessengerActivity target = this.target;
		// A null target marks a binding that has already been unbound.
		if (target == null)
			throw new IllegalStateException("Bindings already cleared.");
		this.target = null;
		
		target.headerView = null;
		target.tvHome = null;
		target.ivUserProfile = null;
		target.fabNewChat = null;
		target.fabNewGroup = null;
		target.fabMakeCall = null;
		target.fabMenu = null;
		target.mBottomNavigationView = null;
		target.viewPager = null;
	}
}
