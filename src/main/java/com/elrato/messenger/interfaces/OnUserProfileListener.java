/*
 * One callback carrying the user id whose profile the host should open.
 */
package com.elrato.messenger.interfaces;

/**
 * Asks the host to open the profile of a user.
 */
public interface OnUserProfileListener {

    void redirectToUser(String userId);
}
