/*
 * Wires a settings row holder's three view fields to views found by id in the row, and clears them
 * again on unbind. The constructor fills the target's fields and keeps the target. unbind must
 * come after the constructor and only once, because a second call finds no target and throws.
 */
package com.elrato.messenger.settings.adapter;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.elrato.messenger.R;

public class SettingsListAdapter$ItemViewHolder_ViewBinding implements Unbinder {
  public SettingsListAdapter.ItemViewHolder target;

  @UiThread
  public SettingsListAdapter$ItemViewHolder_ViewBinding(SettingsListAdapter.ItemViewHolder target,
      View source) {
    this.target = target;

    // Each required lookup throws with the field name in its message if the id is missing from the
    // row or the view found is of another class.
    target.tvSettingTitle = Utils.findRequiredViewAsType(source, R.id.setting_title, "field 'tvSettingTitle'", TextView.class);
    target.tvSettingValue = Utils.findRequiredViewAsType(source, R.id.setting_value, "field 'tvSettingValue'", TextView.class);
    target.scNotification = Utils.findRequiredViewAsType(source, R.id.notification_setting_switch, "field 'scNotification'", SwitchCompat.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    SettingsListAdapter.ItemViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // The stored reference is dropped before the fields are nulled, so the null check above
    // catches any repeated unbind.
    this.target = null;

    target.tvSettingTitle = null;
    target.tvSettingValue = null;
    target.scNotification = null;
  }
}
