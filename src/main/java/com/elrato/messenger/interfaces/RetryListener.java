/*
 * One callback carrying the adapter position of the tapped retry row.
 */
package com.elrato.messenger.interfaces;

/**
 * Told when the retry row at a position is tapped.
 */
public interface RetryListener {

    void onRetry(int position);
}
