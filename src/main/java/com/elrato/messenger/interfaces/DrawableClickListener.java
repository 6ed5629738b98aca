/*
 * Declares the two drawable sides as an enum, and one callback that receives the tapped side.
 */
package com.elrato.messenger.interfaces;

/**
 * Told when the left or right compound drawable of a text field is tapped.
 */
public interface DrawableClickListener {

    enum DrawablePosition {LEFT, RIGHT}

    void onDrawableClick(DrawablePosition target);
}
