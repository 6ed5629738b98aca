/*
 * One callback carrying the adapter position of the long-pressed row.
 */
package com.elrato.messenger.interfaces;

/**
 * Told when the list row at a position is long-pressed.
 */
public interface ItemLongClickListener {

    void onItemLongClick(int position);
}
