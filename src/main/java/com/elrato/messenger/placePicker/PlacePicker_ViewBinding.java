/*
 * Connects a PlacePicker's view fields to views in its layout, and wires the send-location tap to
 * onSendLocationClick. The constructor looks up each id in the source tree and writes the view
 * into the target's fields; a lookup throws if a required id is absent or has the wrong class.
 * unbind reverses this: it clears the target reference, nulls every bound field and removes the
 * click listener. It may run only once, because a second call throws IllegalStateException.
 */
package com.elrato.messenger.placePicker;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.elrato.messenger.R;
import com.elrato.messenger.ui.search.MaterialSearchView;

public class PlacePicker_ViewBinding implements Unbinder {
  public PlacePicker target;

  /**
   * Kept so that unbind can detach the click listener from the same view it was set on.
   */
  public View viewSendLocation;

  @UiThread
  public PlacePicker_ViewBinding(final PlacePicker target, View source) {
    this.target = target;

    View view;
    target.rootView = Utils.findRequiredView(source, R.id.rootView, "field 'rootView'");
    target.persistentBottomSheet = Utils.findRequiredView(source, R.id.bottomsheet, "field 'persistentBottomSheet'");
    target.toolbarContainer = Utils.findRequiredView(source, R.id.toolbar_container, "field 'toolbarContainer'");
    target.noResultsErrorView = Utils.findRequiredView(source, R.id.message_layout, "field 'noResultsErrorView'");
    target.mapView = Utils.findRequiredView(source, R.id.mapView, "field 'mapView'");
    target.ivError = Utils.findRequiredViewAsType(source, R.id.error_icon, "field 'ivError'", ImageView.class);
    target.tvErrorMessage = Utils.findRequiredViewAsType(source, R.id.error_message, "field 'tvErrorMessage'", TextView.class);
    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    target.searchView = Utils.findRequiredViewAsType(source, R.id.search_view, "field 'searchView'", MaterialSearchView.class);
    target.recyclerView = Utils.findRequiredViewAsType(source, R.id.recycler_view, "field 'recyclerView'", RecyclerView.class);
    target.tvSelectLocation = Utils.findRequiredViewAsType(source, R.id.selectLocation, "field 'tvSelectLocation'", TextView.class);
    // One lookup serves both the field and the click handler, so the description string names both
    // for the error raised when the id is missing.
    view = Utils.findRequiredView(source, R.id.sendLocation, "field 'tvSendLocation' and method 'onSendLocationClick'");
    target.tvSendLocation = Utils.castView(view, R.id.sendLocation, "field 'tvSendLocation'", TextView.class);
    viewSendLocation = view;
    // The debouncing listener suppresses rapid repeat clicks, so a quick double tap triggers
    // onSendLocationClick once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onSendLocationClick();
      }
    });
    target.loadingProgress = Utils.findRequiredViewAsType(source, R.id.loadingProgress, "field 'loadingProgress'", ProgressBar.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    PlacePicker target = this.target;
    // The target is copied to a local and the field is cleared before anything else, so a repeated
    // unbind fails here instead of nulling the fields again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.rootView = null;
    target.persistentBottomSheet = null;
    target.toolbarContainer = null;
    target.noResultsErrorView = null;
    target.mapView = null;
    target.ivError = null;
    target.tvErrorMessage = null;
    target.toolbar = null;
    target.searchView = null;
    target.recyclerView = null;
    target.tvSelectLocation = null;
    target.tvSendLocation = null;
    target.loadingProgress = null;

    viewSendLocation.setOnClickListener(null);
    viewSendLocation = null;
  }
}
