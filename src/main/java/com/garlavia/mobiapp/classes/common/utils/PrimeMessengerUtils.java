/*
 * Bridges the host app and the messenger library's MessengerDatabaseUtils singleton: it reports
 * whether a messenger user exists and performs the messenger login. DashboardResponseListener
 * calls the login only while getCurrentUserId is null, so a failed login is tried again on the
 * next dashboard reply.
 */
package com.garlavia.mobiapp.classes.common.utils;

import android.content.Context;

import com.elrato.messenger.interfaces.OnResponseListener;
import com.elrato.messenger.utils.MessengerDatabaseUtils;
import com.garlavia.mobiapp.R;

import org.json.JSONObject;

/**
 * Connects the host's signed-in user to the messenger.
 */
public class PrimeMessengerUtils {

    /**
     * Null while no messenger user is logged in in this process.
     */
    public static String getCurrentUserId() {
        String userId = MessengerDatabaseUtils.getInstance().getCurrentUserId();
        // An empty id counts as no user, so callers need only a null check.
        return userId == null || userId.isEmpty() ? null : userId;
    }

    /**
     * Configures the messenger from the host's settings (res/values/host_settings.xml) and logs
     * the user in with the email and password of the stored user detail. The context and the
     * settings come first, since the cache, the Firebase app and the MQTT client read them. The
     * MQTT client starts after the login, so that it connects under the user's id.
     */
    public static void loginInMessenger(Context context, String email, JSONObject userDetail) {
        // Final so that the login callback below can reach it.
        final MessengerDatabaseUtils databaseUtils = MessengerDatabaseUtils.getInstance();
        // The application context is handed on, so the messenger keeps no reference to the calling
        // activity.
        Context appContext = context.getApplicationContext();
        databaseUtils.setApplicationContext(appContext);
        MessengerDatabaseUtils.setApiDefaultUrl(context.getString(R.string.messenger_api_url));
        MessengerDatabaseUtils.setApiKey(context.getString(R.string.messenger_api_key));
        MessengerDatabaseUtils.setMQTTServerUrl(context.getString(R.string.messenger_mqtt_url));
        MessengerDatabaseUtils.setGiphyApiKey(context.getString(R.string.messenger_giphy_api_key));
        MessengerDatabaseUtils.setGooglePlacesKey(context.getString(R.string.messenger_google_places_key));
        MessengerDatabaseUtils.setGooglePlacesEnabled(context.getString(R.string.messenger_google_places_key));
        MessengerDatabaseUtils.setFirebaseProjectNumber(context.getString(R.string.messenger_firebase_project_number));
        MessengerDatabaseUtils.setFirebaseApplicationId(context.getString(R.string.messenger_firebase_application_id));
        MessengerDatabaseUtils.setAgoraAppId(context.getString(R.string.messenger_agora_app_id));

        databaseUtils.initializeDatabaseUtils(appContext);
        databaseUtils.prepareDefaultCache();
        // The Firebase app is registered once per process; a second login attempt reuses it.
        if (databaseUtils.getMessengerApp() == null) {
            databaseUtils.initializeMessengerApp(appContext);
        }
        // This listener is the messenger library's OnResponseListener, not the host's interface of
        // the same name.
        databaseUtils.loginWithEmailPassword(email, userDetail.optString("password"), false, new OnResponseListener() {
            @Override
            public void onSuccess(JSONObject response) {
                databaseUtils.initializeMQTTClient();
            }

            // A failed login only skips starting the MQTT client, and nothing is reported to the
            // caller.
            @Override
            public void onError(String error) {
            }
        });
    }
}
