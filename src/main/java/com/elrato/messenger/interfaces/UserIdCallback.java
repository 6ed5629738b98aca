/*
 * Called once for each user id found, not once for each list.
 */
package com.elrato.messenger.interfaces;

/**
 * Receives the id of each user found in a loaded list, so its presence topic can be subscribed.
 */
public interface UserIdCallback {

    void onUserId(String userId);
}
