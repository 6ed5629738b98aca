/*
 * Fills a PlacesRecyclerViewHolder's icon, title and description fields from its item view. On
 * unbind it clears those fields and the target, so unbinding twice throws IllegalStateException.
 */
package com.elrato.messenger.placePicker;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.elrato.messenger.R;

public class PlacesAdapter$PlacesRecyclerViewHolder_ViewBinding implements Unbinder {
  public PlacesAdapter.PlacesRecyclerViewHolder target;

  @UiThread
  public PlacesAdapter$PlacesRecyclerViewHolder_ViewBinding(PlacesAdapter.PlacesRecyclerViewHolder target,
      View source) {
    this.target = target;

    // Each lookup throws if the id is absent or the view is not of the given class. The quoted
    // field name goes into that error message.
    target.ivIcon = Utils.findRequiredViewAsType(source, R.id.profileIcon, "field 'ivIcon'", ImageView.class);
    target.tvTitle = Utils.findRequiredViewAsType(source, R.id.title, "field 'tvTitle'", TextView.class);
    target.tvDescription = Utils.findRequiredViewAsType(source, R.id.description, "field 'tvDescription'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    PlacesAdapter.PlacesRecyclerViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.ivIcon = null;
    target.tvTitle = null;
    target.tvDescription = null;
  }
}
