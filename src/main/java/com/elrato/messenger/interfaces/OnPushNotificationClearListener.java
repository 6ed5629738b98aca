/*
 * Argument-free callback that the host implements to remove the messenger's notifications.
 */
package com.elrato.messenger.interfaces;

/**
 * Asks the host to clear the messenger's push notifications.
 */
public interface OnPushNotificationClearListener {

    void clearPushNotifications();
}
