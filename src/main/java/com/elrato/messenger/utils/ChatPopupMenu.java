/*
 * Shows a popup menu built from a list of action keys and runs the chosen action. showMenu adds
 * one item per key, using the key's list index as the item id and a localized label from
 * getMenuLabel. A click passes that id back to handleMenuItem, which reads the key from the same
 * list. Only "setting" and "blocked_users" start an activity here; every other key closes the menu
 * without doing anything.
 */
package com.elrato.messenger.utils;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.support.v7.widget.PopupMenu;
import android.view.MenuItem;
import android.view.View;

import com.elrato.messenger.R;
import com.elrato.messenger.settings.BlockedContactsActivity;
import com.elrato.messenger.settings.UserSettings;

import java.util.List;

public class ChatPopupMenu {

	/**
	 * Used for resource lookups, for building the popup and for starting activities, so it must be
	 * able to start activities.
	 */
	public Context context;
	
	public ChatPopupMenu(Context context) {
		this.context = context;
	}

	/**
	 * Maps an action key to its localized label. An unknown key is returned unchanged, so it shows
	 * up in the menu as the raw key text.
	 */
	private String getMenuLabel(String action) {
		Resources resources;
		switch (action) {
		case "view_profile": {
			resources = context.getResources();
			return resources.getString(R.string.pm_view_profile);
		}
		case "left_group": {
			resources = context.getResources();
			return resources.getString(R.string.pm_leave_group);
		}
		case "delete_chat": {
			resources = context.getResources();
			return resources.getString(R.string.pm_delete);
		}
		case "clear_chat": {
			resources = context.getResources();
			return resources.getString(R.string.pm_clear);
		}
		case "block": {
			resources = context.getResources();
			return resources.getString(R.string.pm_block);
		}
		case "unblock": {
			resources = context.getResources();
			return resources.getString(R.string.pm_unblock);
		}
		case "setting": {
			resources = context.getResources();
			return resources.getString(R.string.pm_settings);
		}
		case "blocked_users": {
			resources = context.getResources();
			return resources.getString(R.string.pm_blocked_users);
		} 
		}
		return action;
	}

	/**
	 * menuItemId is the index that showMenu gave the item, so the list must be the same, unchanged
	 * list that built the menu. Otherwise get() can pick the wrong action or throw.
	 */
	private void handleMenuItem(int menuItemId, List<String> menu) {
		Intent intent = null;
		final String menuAction = menu.get(menuItemId);
		switch (menuAction) {
		case "setting": {
			intent = new Intent(context, UserSettings.class);
			break;
		}
		case "blocked_users": {
			intent = new Intent(context, BlockedContactsActivity.class);
			break;
		}
		}
		// Keys without an activity leave intent null, and the click does nothing.
		if (intent != null) {
			context.startActivity(intent);
		}
	}

	public void showMenu(View view, final List<String> menu) {
		PopupMenu popup = new PopupMenu(context, view);
		// An empty list gives a popup with no items, but it is still shown.
		if (menu.size() != 0) {
			for (int i=0; i< menu.size(); i++) {
				final String menuAction = menu.get(i);
				// The item id is the list index i, which is what lets the click handler find the
				// action again. For example, with ["setting","block"], "block" gets id 1.
				popup.getMenu().add(0, i, 0, getMenuLabel(menuAction));
			}
		}

		popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				final int menuItemId = item.getItemId();
				handleMenuItem(menuItemId, menu);
				// Returning true marks every click as handled, including keys that do nothing.
				return true;
			}
		});
		popup.setOnDismissListener(new PopupMenu.OnDismissListener() {
			@Override
			public void onDismiss(PopupMenu menu) {
			}
		});
		popup.show();
	}
}
