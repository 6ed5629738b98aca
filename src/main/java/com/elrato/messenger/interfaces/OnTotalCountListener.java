/*
 * One callback carrying an integer count fetched from the server.
 */
package com.elrato.messenger.interfaces;

/**
 * Receives a count loaded from the server.
 */
public interface OnTotalCountListener {

    void onTotalCount(int count);
}
