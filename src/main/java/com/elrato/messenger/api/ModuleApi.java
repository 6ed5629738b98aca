/*
 * Fetches the module list from the AWS base URL, stores the identifiers of enabled modules through
 * UserPrefs and then hands the raw response to the listener. Failures are retried up to three
 * times per instance before the error is passed on.
 */
package com.elrato.messenger.api;

import android.content.Context;

import com.elrato.messenger.interfaces.OnResponseListener;
import com.elrato.messenger.utils.MessengerApiClient;
import com.elrato.messenger.utils.MessengerDatabaseUtils;
import com.elrato.messenger.utils.UserPrefs;

import org.json.JSONArray;
import org.json.JSONObject;

public class ModuleApi {
    /**
     * Read once at construction from MessengerDatabaseUtils.
     */
    public String awsApiUrl;
    public Context context;

    public ModuleApi(Context context) {
        this.context = context;

        awsApiUrl = MessengerDatabaseUtils.getAwsAPIUrl();
    }

    public void loadModules(final OnResponseListener listener) {
        MessengerApiClient apiClient = new MessengerApiClient(context);
        apiClient.get(awsApiUrl + "modules",
                new OnResponseListener() {

                    @Override
                    public void onSuccess(JSONObject response) {

                        // With a null listener the response is not parsed and nothing is stored.
                        if (listener != null) {
                            StringBuilder enabledModules = new StringBuilder();

                            if (response != null && response.length() > 0) {
                                JSONArray jsonArray = response.optJSONArray("response");

                                for (int i = 0; jsonArray != null && i < jsonArray.length(); i++) {
                                    JSONObject jsonObject = jsonArray.optJSONObject(i);

                                    if (jsonObject.optBoolean("enabled")) {
                                        // Each enabled identifier is prefixed with ", ", so
                                        // enabled modules a then b are stored as ", a, b", with a
                                        // leading separator.
                                        enabledModules.append(", ");
                                        enabledModules.append(jsonObject.optString("identifier"));
                                    }

                                    // Written once per array element with the text built so far,
                                    // so the last write holds every enabled identifier; with an
                                    // empty or missing array, setEnabledModules is not called.
                                    UserPrefs.setEnabledModules(context,
                                            enabledModules.toString());
                                }
                            }
                            listener.onSuccess(response);
                        }
                    }

                    @Override
                    public void onError(String errorMessage) {
                        if (listener != null) {
                            // The counter rises before the retry is issued; retryCount is shared
                            // across calls and never reset, so a later loadModules on the same
                            // instance gets only the retries that are left.
                            if (retryCount < 3) {
                                retryCount++;
                                loadModules(listener);

                            } else {
                                listener.onError(errorMessage);
                            }
                        }
                    }
                });
    }

    public int retryCount = 0;
}
