// Stand-in for Firebase's RemoteMessage: a push message (the app only passes it on, unread).
package com.google.firebase.messaging;

/**
 * Carries no data, unlike Firebase's.
 */
public class RemoteMessage {
}
