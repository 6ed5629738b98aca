/*
 * Argument-free callback, fired when a list needs its next page fetched.
 */
package com.elrato.messenger.interfaces;

/**
 * Asks for the next page of a list.
 */
public interface OnLoadMoreListener {

    void onLoadMore();
}
