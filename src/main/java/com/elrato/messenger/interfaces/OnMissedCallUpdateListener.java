/*
 * One callback carrying the current count of missed calls not yet seen.
 */
package com.elrato.messenger.interfaces;

/**
 * Receives the number of unread missed calls.
 */
public interface OnMissedCallUpdateListener {

    void updateMissedCallCount(int count);
}
