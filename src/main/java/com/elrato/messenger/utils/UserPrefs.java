/*
 * Reads and writes app state in four private SharedPreferences files: one for current user data
 * (id, profile image, FCM token, enabled modules, first-launch and feature-refresh flags), one for
 * a cached date string, a push notification file that this class only clears, and one for
 * voice/video call data. Each call looks up its file by name, so this class holds no state of its
 * own. Writes use apply(), which updates the in-memory copy at once and saves to disk in the
 * background. clearAllUserData empties all four files.
 */
package com.elrato.messenger.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.elrato.messenger.model.CustomerModel;
import com.elrato.messenger.voiceVideoCall.calls.VoiceVideoCallModel;

public class UserPrefs {
    //User Prefs
    public static void setCurrentUserId(Context context, String currentUserId) {
        SharedPreferences prefs = context.getSharedPreferences("messenger_current_user_pref", context.MODE_PRIVATE);

        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("messenger_current_user_id", currentUserId);
        // apply() returns nothing, but a later get on the same file already sees the new value.
        editor.apply();
    }

    public static void setFirstTimeLaunched(Context context, boolean hasFirstTimeLaunched) {
        SharedPreferences prefs = context.getSharedPreferences("messenger_current_user_pref", context.MODE_PRIVATE);

        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("messenger_first_time_app_launched", hasFirstTimeLaunched);
        editor.apply();
    }


    public static String getCurrentUserId(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("messenger_current_user_pref", context.MODE_PRIVATE);
        // null when no id has been stored, or after clearAllUserData.
        return prefs.getString("messenger_current_user_id", null);
    }

    public static void setProfileImage(Context context, String profileImage) {
        SharedPreferences prefs = context.getSharedPreferences("messenger_current_user_pref", context.MODE_PRIVATE);

        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("messenger_current_user_profile_image", profileImage);
        editor.apply();
    }

    public static String getProfileImage(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("messenger_current_user_pref", context.MODE_PRIVATE);
        return prefs.getString("messenger_current_user_profile_image", null);
    }


    public static void setFcmToken(Context context, String fcmToken) {
        SharedPreferences prefs = context.getSharedPreferences("messenger_current_user_pref", context.MODE_PRIVATE);

        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("messenger_current_user_fcm_token", fcmToken);
        editor.apply();
    }

    public static String getFcmToken(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("messenger_current_user_pref", context.MODE_PRIVATE);
        return prefs.getString("messenger_current_user_fcm_token", null);
    }

    public static void setEnabledModules(Context context, String enabledModules) {
        SharedPreferences prefs = context.getSharedPreferences("messenger_current_user_pref", context.MODE_PRIVATE);

        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("messenger_enabled_modules", enabledModules);
        editor.apply();
    }

    public static String getEnabledModules(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("messenger_current_user_pref", context.MODE_PRIVATE);
        // Stored as one opaque string whose format is left to callers; null until set.
        return prefs.getString("messenger_enabled_modules", null);
    }

    public static void setFeatureRefreshPending(Context context, boolean isPending) {
        SharedPreferences prefs = context.getSharedPreferences("messenger_current_user_pref", context.MODE_PRIVATE);

        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("messenger_feature_refresh_pending", isPending);
        editor.apply();
    }

    public static boolean isFeatureRefreshPending(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("messenger_current_user_pref", context.MODE_PRIVATE);
        // false when never set.
        return prefs.getBoolean("messenger_feature_refresh_pending", false);
    }

    //CacheDates
    public static void setCacheDate(Context context, String jsonCacheDate) {
        // The cache date lives in its own file, so clearCacheDate can wipe it without touching
        // user data; the caller supplies the value as a JSON string.
        SharedPreferences prefs = context.getSharedPreferences("messenger_cache_date_pref", context.MODE_PRIVATE);

        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("messenger_cache_date", jsonCacheDate);
        editor.apply();
    }

    /**
     * false both before the first set and after clearAllUserData, because the flag lives in the
     * current user file.
     */
    public static boolean isFirstTimeLaunched(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("messenger_current_user_pref", context.MODE_PRIVATE);
        return prefs.getBoolean("messenger_first_time_app_launched", false);
    }

    public static String getCacheDate(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("messenger_cache_date_pref", context.MODE_PRIVATE);
        return prefs.getString("messenger_cache_date", null);
    }

    public static void clearCacheDate(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("messenger_cache_date_pref", context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // clear() drops every key in this file, not just messenger_cache_date.
        editor.clear();
        editor.apply();
    }

    //Push Notification Prefs
    public static void clearPushNotificationPrefs(Context context) {
        // Nothing in this class writes this file; it is only emptied here and through
        // clearAllUserData.
        SharedPreferences prefs = context.getSharedPreferences("messenger_push_notification_pref", context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.clear();
        editor.apply();
    }

    // delete user data
    public static void clearAllUserData(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("messenger_current_user_pref",
                context.MODE_PRIVATE);

        SharedPreferences.Editor editor = prefs.edit();
        editor.clear();
        editor.apply();

        // After the current user file is cleared, the three other files are emptied too, so no key
        // written by this class survives.
        clearCacheDate(context);
        clearVoiceVideoCallPrefs(context);
        clearPushNotificationPrefs(context);
    }

    //Voice Video Call prefs
    public static void setVoiceVideoCallModel(Context context, VoiceVideoCallModel voiceVideoCallModel) {
        SharedPreferences prefs = context.getSharedPreferences("messenger_voice_video_call_pref", context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // A null model is stored via putString with null, which SharedPreferences treats as
        // removing the key, so the next read returns the placeholder model.
        String jsonString = voiceVideoCallModel != null ? new Gson().toJson(voiceVideoCallModel) : null;
        editor.putString("messenger_voice_video_call_model", jsonString);
        editor.apply();
    }

    public static VoiceVideoCallModel getVoiceVideoCallModel(Context context) {
        Gson gson = new Gson();
        SharedPreferences prefs = context.getSharedPreferences("messenger_voice_video_call_pref", context.MODE_PRIVATE);
        String jsonString = prefs.getString("messenger_voice_video_call_model", null);

        // A missing entry never gives null: with nothing stored, the method builds a placeholder
        // whose customer display name is 'User', so callers can read that name without a null
        // check.
        if (jsonString != null) {
            return gson.fromJson(jsonString, VoiceVideoCallModel.class);
        } else {
            VoiceVideoCallModel voiceVideoCallModel = new VoiceVideoCallModel();
            CustomerModel customerModel = new CustomerModel();
            customerModel.setDisplayName("User");
            voiceVideoCallModel.setCustomer(customerModel);
            return voiceVideoCallModel;
        }
    }

    public static void setMissedCallCount(Context context, int missedCallCount) {
        SharedPreferences prefs = context.getSharedPreferences("messenger_voice_video_call_pref", context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // Kept in the call file, so clearVoiceVideoCallPrefs also resets this count to 0.
        editor.putInt("messenger_voice_video_missed_call", missedCallCount);
        editor.apply();
    }

    public static int getMissedCallCount(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("messenger_voice_video_call_pref", context.MODE_PRIVATE);
        // 0 when never set or after the call file is cleared.
        return prefs.getInt("messenger_voice_video_missed_call", 0);
    }

    public static void clearVoiceVideoCallPrefs(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("messenger_voice_video_call_pref", context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.clear();
        editor.apply();
    }
}
