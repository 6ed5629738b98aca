/*
 * One callback carrying the adapter position where the unread messages begin.
 */
package com.elrato.messenger.interfaces;

/**
 * Receives the position of the first unread message in a loaded page.
 */
public interface PositionListener {

    void onPosition(int position);
}
