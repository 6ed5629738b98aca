/*
 * Wraps one private SharedPreferences file: each setter writes one key through its own editor and
 * apply(), and the getters read it back with a default. DashboardResponseListener fills most keys
 * from the dashboard reply, and the drawer and the messenger login read them back.
 */
package com.garlavia.mobiapp.classes.common.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The host's settings, kept in the SharedPreferences file "mobiapp_pref".
 */
public class PreferencesUtils {

    public static final String PREF_NAME = "mobiapp_pref";
    /**
     * The signed-in user's detail as a JSON string (at least "email" and "password"), written by
     * the host's sign-in.
     */
    public static final String USER_DETAIL = "user_detail";

    /**
     * MODE_PRIVATE keeps the file to this app, and every helper goes through here, so all keys
     * share the file PREF_NAME.
     */
    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    private static void putInt(Context context, String key, int value) {
        // apply() updates the in-memory values at once and writes to disk in the background, so a
        // read right after sees the new value; each call is its own edit, so a series of setters
        // is not one atomic change.
        getPreferences(context).edit().putInt(key, value).apply();
    }

    private static void putString(Context context, String key, String value) {
        getPreferences(context).edit().putString(key, value).apply();
    }

    /**
     * Null while no user has signed in to the host.
     */
    public static String getUserDetail(Context context) {
        // Returns the raw JSON text, which callers parse themselves.
        return getPreferences(context).getString(USER_DETAIL, null);
    }

    /**
     * Called by the host's sign-in with the signed-in user's detail.
     */
    public static void updateUserDetails(Context context, String userDetail) {
        putString(context, USER_DETAIL, userDetail);
    }

    public static void updatePrimeMessengerEnabled(Context context, int enabled) {
        putInt(context, "prime_messenger_enabled", enabled);
    }

    public static boolean isPrimeMessengerEnabled(Context context) {
        // True only for exactly 1: a missing key reads as 0, and any other stored number reads as
        // disabled.
        return getPreferences(context).getInt("prime_messenger_enabled", 0) == 1;
    }

    public static void updateLocationEnabledSetting(Context context, int enabled) {
        putInt(context, "location_enabled", enabled);
    }

    public static void updateGuestUserSettings(Context context, String browseAsGuest) {
        putString(context, "browse_as_guest", browseAsGuest);
    }

    public static void setVideoQualityPref(Context context, int videoQuality) {
        putInt(context, "video_quality", videoQuality);
    }

    public static void setFilterEnabled(Context context, int filterType) {
        putInt(context, "filter_enabled", filterType);
    }

    public static void setOtpEnabledOption(Context context, String loginOption) {
        putString(context, "otp_login_option", loginOption);
    }

    public static void setOtpPluginEnabled(Context context, int enabled) {
        putInt(context, "otp_plugin_enabled", enabled);
    }

    public static void updateNestedCommentEnabled(Context context, int enabled) {
        putInt(context, "nested_comment_enabled", enabled);
    }

    public static void updateSiteContentCoverPhotoEnabled(Context context, int enabled) {
        putInt(context, "site_content_cover_photo_enabled", enabled);
    }

    public static void setEnabledModuleList(Context context, String modules) {
        // Holds the list text in the form DashboardResponseListener strips it to, not a JSON
        // array.
        putString(context, "enabled_modules", modules);
    }

    public static void setDashboardValues(Context context, String dashboard) {
        putString(context, "dashboard_values", dashboard);
    }
}
