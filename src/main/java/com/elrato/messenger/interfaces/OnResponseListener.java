/*
 * Two callbacks for a REST call: the body as a JSONObject on success, or else an error string.
 */
package com.elrato.messenger.interfaces;

import org.json.JSONObject;

/**
 * Result of a REST request: the parsed body, or an error message.
 */
public interface OnResponseListener {

    void onSuccess(JSONObject response);

    void onError(String error);
}
