/*
 * Holds two static, process-wide maps keyed by string that any thread may read and write;
 * ConcurrentHashMap rejects null keys and values.
 */
package com.elrato.messenger.cache;

import android.app.Notification;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AppCaches {

	public static final Map<String, Object> objectCache = new ConcurrentHashMap<>();

	public static final Map<String, Notification> notificationCache = new ConcurrentHashMap<>();

}
