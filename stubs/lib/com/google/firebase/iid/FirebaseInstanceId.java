// Stand-in for Firebase's FirebaseInstanceId: a token per install and sender, kept in SharedPreferences.
package com.google.firebase.iid;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.firebase.FirebaseApp;

import java.io.IOException;
import java.util.UUID;

public class FirebaseInstanceId {

    private final SharedPreferences tokens;

    private FirebaseInstanceId(FirebaseApp app) {
        tokens = app.getApplicationContext().getSharedPreferences("firebase_instance_id_" + app.getName(), Context.MODE_PRIVATE);
    }

    public static FirebaseInstanceId getInstance(FirebaseApp app) {
        return new FirebaseInstanceId(app);
    }

    /**
     * The same token comes back until it is deleted; a deleted token is replaced by a new one.
     */
    public synchronized String getToken(String authorizedEntity, String scope) throws IOException {
        String key = authorizedEntity + "|" + scope;
        String token = tokens.getString(key, null);
        if (token == null) {
            // A local random UUID, with no network call and no IOException; Firebase fetches the
            // token from its servers.
            token = UUID.randomUUID().toString();
            tokens.edit().putString(key, token).apply();
        }
        return token;
    }

    public synchronized void deleteToken(String authorizedEntity, String scope) throws IOException {
        tokens.edit().remove(authorizedEntity + "|" + scope).apply();
    }
}
