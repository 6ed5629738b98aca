/*
 * Moves an AppBarLayout up and down in step with nested vertical scrolling inside a
 * CoordinatorLayout. Each layout pass records the bar's height. Scroll callbacks then shift the
 * bar at once between translation 0 and that height, based on the direction of the consumed
 * scroll. The three overrides only cast the child and forward to public helper methods.
 */
package com.elrato.messenger.stickersGif;

import android.support.annotation.NonNull;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.view.ViewCompat;
import android.view.View;

public class BottomAppBarBehavior extends CoordinatorLayout.Behavior {

    /**
     * Bar height in pixels, refreshed on every layout pass and used as the offset that showAppBar
     * translates to.
     */
    public int headerHeight;

    /**
     * The behavior must be attached to an AppBarLayout, since the cast here and in the other
     * overrides throws ClassCastException otherwise.
     */
    @Override
    public boolean onLayoutChild(CoordinatorLayout parent, View child, int layoutDirection) {
        return layoutAppBar(parent, (AppBarLayout) child, layoutDirection);
    }

    @Override
    public void onNestedScroll(@NonNull CoordinatorLayout coordinatorLayout, @NonNull View child,
            @NonNull View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int type) {
        handleNestedScroll(coordinatorLayout, (AppBarLayout) child, target, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, type);
    }

    @Override
    public boolean onStartNestedScroll(@NonNull CoordinatorLayout coordinatorLayout, @NonNull View child,
            @NonNull View directTargetChild, @NonNull View target, int axes, int type) {
        return acceptNestedScroll(coordinatorLayout, (AppBarLayout) child, directTargetChild, target, axes, type);
    }

    /**
     * Puts the bar back at its laid-out position with zero duration, so it jumps instead of
     * animating. Any view Animation is cleared first.
     */
    private void hideAppBar(AppBarLayout appBarLayout) {
        appBarLayout.clearAnimation();
        appBarLayout.animate().translationY(0).setDuration(0);
    }

    /**
     * Offsets the bar by its own height, for example 56 px down for a 56 px bar, again with no
     * animation.
     */
    private void showAppBar(AppBarLayout appBarLayout) {
        appBarLayout.clearAnimation();
        appBarLayout.animate().translationY(headerHeight).setDuration(0);
    }

    /**
     * Only the sign of dyConsumed matters: positive calls showAppBar, negative calls hideAppBar,
     * and zero leaves the bar where it is.
     */
    public void handleNestedScroll(@NonNull CoordinatorLayout coordinatorLayout, @NonNull AppBarLayout child,
                                      @NonNull View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int type) {
        if (dyConsumed > 0) {
            showAppBar(child);
        } else if (dyConsumed < 0) {
            hideAppBar(child);
        }
    }

    public boolean layoutAppBar(CoordinatorLayout parent, AppBarLayout child, int layoutDirection) {
        // The height is read once the bar is laid out; before that it is 0.
        boolean handled = super.onLayoutChild(parent, child, layoutDirection);
        headerHeight = child.getHeight();
        return handled;
    }

    /**
     * Requires exactly the vertical axis, so a gesture reporting vertical and horizontal together
     * fails the test and gets no nested scroll calls.
     */
    public boolean acceptNestedScroll(@NonNull CoordinatorLayout coordinatorLayout, @NonNull AppBarLayout child, @NonNull View directTargetChild, @NonNull View target, int axes, int type) {
        return axes == ViewCompat.SCROLL_AXIS_VERTICAL;
    }

}
