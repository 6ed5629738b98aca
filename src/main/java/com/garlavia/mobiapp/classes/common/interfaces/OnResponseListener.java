/*
 * Callback for a host request's outcome: onTaskCompleted may throw JSONException while reading the
 * reply, and errors carry an isRetryOption flag.
 */
package com.garlavia.mobiapp.classes.common.interfaces;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Result of a host request, delivered on the main thread: the JSON reply, or an error message.
 */
public interface OnResponseListener {

    void onTaskCompleted(JSONObject jsonObject) throws JSONException;

    void onErrorInExecutingTask(String message, boolean isRetryOption);
}
