/*
 * Single-method callback for a chosen chat option, so it can be passed as a lambda.
 */
package com.elrato.messenger.interfaces;

/**
 * Receives the option key picked in a ChatOptionsDialog, with the position the dialog was shown for.
 */
public interface ActionSelectListener {

    void onActionSelected(int position, String action);
}
