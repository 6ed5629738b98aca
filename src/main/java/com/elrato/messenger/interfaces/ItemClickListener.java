/*
 * One callback carrying the adapter position of the tapped row.
 */
package com.elrato.messenger.interfaces;

/**
 * Told when the list row at a position is tapped.
 */
public interface ItemClickListener {

    void onItemClick(int position);
}
