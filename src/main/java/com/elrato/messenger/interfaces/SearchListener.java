/*
 * An argument-free callback; the panel passes no query, only the tap itself.
 */
package com.elrato.messenger.interfaces;

/**
 * Told when the search icon of the sticker and GIF panel is tapped.
 */
public interface SearchListener {

    void onSearchClicked();
}
