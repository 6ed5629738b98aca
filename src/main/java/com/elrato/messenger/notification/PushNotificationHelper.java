package com.elrato.messenger.notification;

/**
 * Push notification helper that MessengerDatabaseUtils creates on start-up and after login. The
 * code calls none of its members, so it has only the constructor.
 */
public class PushNotificationHelper {
}
